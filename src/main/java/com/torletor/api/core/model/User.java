/*
 * Represents one user account whose flags are stored as "y"/"n" strings and whose department, role
 * and organization are resolved by id through CertManager. All four change methods follow one
 * event sequence: SystemEvent.fire for the BEFORE_USER_ event, then the field change, then the
 * USER_MODEL_ event, then the final USER_ event. A false return from either of the first two
 * events stops the method there. moveTo and update remove the user from CertManager before editing
 * fields and call loadUser with the current deptId afterwards. getAllDeptId and getAllDeptIds walk
 * the Dept parent chain from the user's own department up to the root.
 */
package com.torletor.api.core.model;

import com.drariria.ui.core.utils.Param;
import com.drariria.util.Password;
import com.drariria.util.event.SystemEvent;
import com.drariria.workbench.usertype.UserType;
import com.evdedex.core.KingleSystem;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	private String userId;
	private String deptId;
	private String orgId;
	private String roleId;
	private String portalId;
	private String passwd;
	private String realName;
	private String inActive;
	private String userName;
	private String subAdmin;
	private String firstLogin;
	private String isMaster;
	private String email;
	private String phone;
	private String celler;
	private String phoneHome;
	private String msn;
	private UserType type;
	
	private User[] friends;

	public User(String userId, String deptId, String orgId, String roleId, String portalId, String passwd, String realName,
			String inActive, String isDeveloper, String userName, String subAdmin, String firstLogin, String isMaster,
			String email, String phone, String celler, String phoneHome, String msn, UserType userType) {
		this.userId = userId;
		this.deptId = deptId;
		this.orgId = orgId;
		this.roleId = roleId;
		this.portalId = portalId;
		this.passwd = passwd;
		this.realName = realName;
		this.inActive = inActive;
		this.userName = userName;
		this.subAdmin = subAdmin;
		this.firstLogin = firstLogin;
		this.isMaster = isMaster;
		this.email = email;
		this.phone = phone;
		this.celler = celler;
		this.phoneHome = phoneHome;
		this.msn = msn;
		this.type = userType;
	}
	
	public void setFriends(User[] friends){
		this.friends = friends;
	}
	public User[] getFriends(){
		return friends;
	}

	public static User getUser(String userId) {
		return CertManager.getUser(userId);
	}

	public String getCeller() {
		return celler;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstLogin() {
		return firstLogin;
	}

	/**
	 * True only for the exact string "y"; a null inActive throws NullPointerException. update
	 * stores "n" when the parameter is absent.
	 */
	public boolean isActive() {
		return inActive.equals("y");
	}

	/**
	 * Depends only on the user type's numeric value being 5.
	 */
	public boolean isDeveloper() {
		if (type.getValue() == 5)
			return true;
		else
			return false;

	}

	public boolean isMaster() {
		return isMaster.equals("y");
	}

	public String getMsn() {
		return msn;
	}

	public String getOrgId() {
		return orgId;
	}

	/**
	 * getOrganization
	 * 
	 * @return Organization
	 */
	public Organization getOrganization() {
		// The user's own orgId is tried first; otherwise the department's orgId is used, which
		// throws NullPointerException if getDept returns null.
		Organization o = CertManager.getOrganization(orgId);
		if (o != null){ return o; }
		o = CertManager.getOrganization(getDept().getOrgId());
		return o;
		
	}

	/**
	 * verify
	 * 
	 * @param password
	 *            String
	 * @return boolean
	 */
	public boolean verify(String password) {
		// Exact string comparison against the stored value; after updatePassword that value is the
		// output of Password.createPassword, not the raw input.
		return this.passwd.equals(password);
	}

	public String getPassword() {
		return passwd;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhoneHome() {
		return phoneHome;
	}

	public String getPortalId() {
		// An empty portalId is reported as "0"; a null portalId throws NullPointerException.
		if (portalId.equals("")) {
			return "0";
		} else {
			return portalId;
		}
	}

	public String getRealName() {
		return realName;
	}

	public String getRoleId() {
		return roleId;
	}

	public boolean isSubAdmin() {
		return subAdmin.equals("y") ? true : false;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getDeptId() {
		return deptId;
	}

	public Dept getDept() {
		return CertManager.getDept(deptId);
	}

	/**
	 * Builds a quoted, comma-separated chain from the user's department to the root, e.g. D3 under
	 * D2 under root D1 gives "'D3','D2','D1'".
	 */
	public String getAllDeptId() {
		Dept d = Dept.getDept(deptId);
		StringBuffer allParentDept = new StringBuffer();
		allParentDept.append("'").append(d.getDeptId()).append("'");
		while (!d.isRoot()) {
			allParentDept.append(",");
			d = d.getParent();
			allParentDept.append("'").append(d.getDeptId()).append("'");
		}
		return allParentDept.toString();
	}

	/**
	 * Same chain as getAllDeptId, unquoted, with the user's own department at index 0 and the root
	 * last.
	 */
	public String[] getAllDeptIds() {
		Dept d = Dept.getDept(deptId);
		ArrayList<String> deptIdList = new ArrayList<String>();
		deptIdList.add(d.getDeptId());
		while (!d.isRoot()) {
			d = d.getParent();
			deptIdList.add(d.getDeptId());
		}
		String[] deptIds = new String[deptIdList.size()];
		deptIdList.toArray(deptIds);
		return deptIds;
	}

	public void destroy() {

		// The user is removed from CertManager only when the system type is "normal"; otherwise
		// nothing happens.
		String systemType = KingleSystem.getSystemType();
		if (systemType.equals("normal")) {
			CertManager.getInstance().removeUser(this);
		}
	}

	public Role getRole() {
		return CertManager.getRole(roleId);
	}

	public boolean equals(Object obj) {
		// Equality depends on userId alone; a null userId on this side throws
		// NullPointerException.
		if (obj instanceof User && userId.equals(((User) obj).getUserId())) {
			return true;
		} else {
			return false;
		}
	}

	public void setCeller(String celler) {
		this.celler = celler;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhoneHome(String phoneHome) {
		this.phoneHome = phoneHome;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public UserType getUserType() {
		return type;
	}

	// 用户删除
	public void delete(Param param) {
		// Deletes every id in the userId array, not this instance. Each id is written back into
		// param so listeners see the current one; a false from BEFORE_USER_DELETE or
		// USER_MODEL_DELETE aborts all remaining ids.
		String[] userArray = param.getArray("userId");
		for (int i = 0; i < userArray.length; i++) {
			param.set("userId", userArray[i]);
			User user = getUser(userArray[i]);
			if (!SystemEvent.fire("BEFORE_USER_DELETE", user, param))
				return;
			// An unknown id yields a null user, which still reaches the BEFORE_USER_DELETE and
			// USER_DELETE listeners but skips destroy and USER_MODEL_DELETE.
			if (user != null) {
				user.destroy();
				
				if (!SystemEvent.fire("USER_MODEL_DELETE", user, param))
					return;
			}
			SystemEvent.fire("USER_DELETE", user, param);
		}
	}

	// 修改密码
	public void updatePassword(Param param) {
		String password = param.getStr("passwd");
		String pwd = Password.createPassword(password);
		// The transformed value replaces the raw input in param, so listeners never receive the
		// plain text.
		param.set("passwd", pwd);
		if (!SystemEvent.fire("BEFORE_USER_UPDATE", this, param))
			return;
		this.passwd = pwd;
		if (!SystemEvent.fire("USER_MODEL_UPDATE", this, param))
			return;
		SystemEvent.fire("USER_UPDATE", this, param, pwd);
	}

	// 用户移动
	public void moveTo(Param param) {
		if (!SystemEvent.fire("BEFORE_USER_UPDATE", this, param))
			return;
		// Removed before deptId and roleId change, then reloaded under the new deptId after
		// USER_MODEL_UPDATE.
		CertManager.getInstance().removeUser(this);

		this.deptId = param.getStr("deptId");
		this.roleId = param.getStr("roleId");

		if (!SystemEvent.fire("USER_MODEL_UPDATE", this, param))
			return;
		CertManager.getInstance().loadUser(this, deptId);
		SystemEvent.fire("USER_UPDATE", this, param);
	}

	// 修改用户信息
	public void update(Param param) {
		if (!SystemEvent.fire("BEFORE_USER_UPDATE", this, param))
			return;
		CertManager.getInstance().removeUser(this);
		this.realName = param.getStr("realName");
		this.roleId = param.getStr("roleId");
		this.phone = param.getStr("phone");
		this.phoneHome = param.getStr("phoneHome");
		this.email = param.getStr("email");
		this.celler = param.getStr("celler");
		// duty is not kept on the user; it reaches listeners only as the extra USER_MODEL_UPDATE
		// argument.
		String duty = param.getStr("duty");
		this.msn = param.getStr("msn");
		this.type = UserType.parse(param.getStr("userType"));
		// Absent flags default to "n", which makes isMaster and isActive false.
		this.isMaster = param.getString("isMaster", "n");
		this.inActive = param.getString("inActive", "n");

		if (!SystemEvent.fire("USER_MODEL_UPDATE", this, param, duty))
			return;
		// deptId is unchanged here, so the user is reloaded under its existing department.
		CertManager.getInstance().loadUser(this, deptId);
		SystemEvent.fire("USER_UPDATE", this, param);
	}
}
