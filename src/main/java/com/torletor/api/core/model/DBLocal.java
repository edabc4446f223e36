/*
 * Registers SystemEvent listeners that mirror user, organization, department and role model
 * changes into database tables. A BEFORE_USER_UPDATE listener also marks in the Param whether the
 * password and department change. Each listener takes the model object from argument 0 and the
 * Param from argument 1, and gets its "cert" connection (and, for deletions that reach strategy
 * rows, its "plat" connection) from that Param. Further arguments vary by event. Deleting an
 * organization fires DEPT_MODEL_DELETE for each of its departments, and user rows are either
 * deleted or only detached depending on KingleSystem's system type.
 */
package com.torletor.api.core.model;

import com.drariria.Connection;
import com.drariria.database.Column;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import com.drariria.util.event.ISystemEventRegister;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;
import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;
import com.evdedex.upload.FileExtend;

public class DBLocal implements ISystemEventRegister {

	public DBLocal() {

	}

	@Override
	public void initializeEvent() {

		// Expects User, Param, creator id and duty as arguments. A photo is read only when the
		// request carries an upload; a failure there is printed and the user is saved without a
		// photo.
		SystemEvent.on("USER_MODEL_CREATE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				User user = (User) args[0];
				Param param = (Param) args[1];
				String creator = (String) args[2];
				String duty = (String) args[3];
				EFile photo = null;
				try {
					if (FileExtend.getFileUpload(param) != null) {
						photo = param.getEFile("photo");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With no photo, an empty file name is stored alongside a null photo.
				String photoName = (photo == null) ? "" : photo.getAttribute("file-name");
				Connection conCert = param.getConnection("cert");
				// entry_date takes $getdate() instead of a placeholder, so the 22 columns bind 21
				// values. Booleans are stored as "y"/"n" and the user type as its numeric value in
				// text. execLarge is used because the photo EFile is among the values.
				conCert
						.execLarge(
								"INSERT INTO $[cert].user_base (user_id,user_name, passwd,portal_id, dept_id,"
										+ "org_id,role_id,real_name,in_active,is_master,first_login,email, phone, phone_home, celler, duty,"
										+ "msn,entry_date,photo,photo_name,user_type,creator) "
										+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,$getdate(),?,?,?,?)",
								new Object[] { user.getUserId(), user.getUserName(),
										user.getPassword(), user.getPortalId(),
										user.getDeptId(), user.getOrgId(),
										user.getRoleId(), user.getRealName(),
										user.isActive() ? "y" : "n",
										user.isMaster() ? "y" : "n",
										user.getFirstLogin(), user.getEmail(),
										user.getPhone(), user.getPhoneHome(),
										user.getCeller(), duty, user.getMsn(),
										photo, photoName,
										String.valueOf(user.getUserType().getValue()),
										creator });
			}
		});
		// Records its decisions in the Param as "true"/"false" strings: a missing passwd or deptId
		// means no change. For example, stored password "abc" with passwd "xyz" gives newPasswd
		// "true".
		SystemEvent.on("BEFORE_USER_UPDATE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				User user = (User) args[0];
				Param param = (Param) args[1];
				String pwd = param.getString("passwd");
				if (pwd == null) {
					// 不修改密码
					param.set("newPasswd", "false");
				} else if (!user.getPassword().equals(pwd)) {
					// 新密码
					param.set("newPasswd", "true");
				} else {
					// 密码未改变
					param.set("newPasswd", "false");
				}
				String deptId = param.getString("deptId");
				if (deptId == null) {
					// 不修改部门
					param.set("moveTo", "false");
				} else if (!user.getDeptId().equals(deptId)) {
					// 移动部门
					param.set("moveTo", "true");
				} else {
					// 未改变
					param.set("moveTo", "false");
				}
			}
		});
		SystemEvent.on("USER_MODEL_UPDATE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				User user = (User) args[0];
				Param param = (Param) args[1];
				EFile photo = null;
				Connection conCert = param.getConnection("cert");
				// The "type" value picks one of three paths: a password-only update, a department
				// move, or the full profile update below. The first two return without touching
				// duty or photo.
				if (param.getString("type").equals("updatePassword")) {
					// User types above 100 or at most 1 keep passwords in their own auth table,
					// reached through its dblink. So type 101 writes there, while type 50 writes
					// user_base.
					if ((user.getUserType().getValue() > 100)
							|| (user.getUserType().getValue() <= 1)) {
						String tabId = user.getUserType().getAuthTable();
						MetaTable mt = MetaFactory.getObject(tabId);
						String passwordCol = "";
						String userIdCol = "";
						// If several columns carry a matching special set, the last one found is
						// used.
						for (Column c : mt.getColumns()) {
							if ((c.getSpecialSet() == SpecialSet.RelatedUserId)
									|| (c.getSpecialSet() == SpecialSet.RelatedUserIdSequence)) {
								userIdCol = c.getPname();
							}
							if (c.getSpecialSet() == SpecialSet.RelatedPassword) {
								passwordCol = c.getPname();
							}
						}
						String sql = "UPDATE " + mt.getName() + " SET " + passwordCol
								+ "=? WHERE " + userIdCol + "=? ";
						try {
							Connection conLinkDb = new Connection(ConnectionManager
									.currentManager().getConnection(mt.getDblink()));
							conLinkDb.exec(sql, new String[] { user.getPassword(),
									user.getUserId() });
							conLinkDb.close();
						} catch (Exception e) {
							// A failure on the linked database is printed, and the handler returns
							// without touching user_base.
							e.printStackTrace();
							return;
						}
					} else {
						conCert.exec("UPDATE $[cert].user_base SET passwd=? "
								+ "WHERE user_id=? ", new String[] { user.getPassword(),
								user.getUserId() });
					}
					return;
				} else if (param.getString("type").equals("moveTo")) {
					conCert.exec(
							"UPDATE $[cert].user_base SET dept_id=?,role_id=?"
									+ " WHERE user_id=? ", new String[] {
									user.getDeptId(), user.getRoleId(), user.getUserId() });
					return;
				}
				// Only the full update reads args[2], the duty.
				String duty = (String) args[2];
				try {
					if (FileExtend.getFileUpload(param) != null) {
						photo = param.getEFile("photo");
					}
				} catch (Exception e) {
				}
				// The password is rewritten here too, from whatever the User object holds.
				conCert
						.exec(
								"UPDATE $[cert].user_base SET user_name=?,real_name=?,role_id=?,"
										+ "in_active=?,is_master=?,phone=?,phone_home=?,email=?"
										+ ",celler =?, duty=?, msn=?, user_type=?, passwd=? WHERE user_id=? ",
								new String[] { user.getUserName(),
										user.getRealName(), user.getRoleId(),
										user.isActive() ? "y" : "n",
										user.isMaster() ? "y" : "n", user.getPhone(),
										user.getPhoneHome(), user.getEmail(),
										user.getCeller(), duty, user.getMsn(),
										String.valueOf(user.getUserType().getValue()),
										user.getPassword(), user.getUserId() });
				if (photo != null) {
					conCert.execLarge("UPDATE $[cert].user_base SET photo=?,photo_name=? "
							+ "WHERE user_id=? ", new Object[] { photo,
							photo.getAttribute("file-name"), user.getUserId() });
				}
				// Runs after the photo write, so an empty photo_text nulls photo and photo_name
				// even when a file was uploaded in the same request; os[0] and os[1] stay null.
				if (param.getStr("photo_text").equals("")) {
					// 清除照片
					Object[] os = new Object[3];
					os[2] = user.getUserId();
					conCert
							.execLarge(
									"UPDATE $[cert].user_base SET photo=?,photo_name=? "
											+ "WHERE user_id=? ", os);
				}
			}
		});
		SystemEvent.on("USER_MODEL_DELETE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				User user = (User) args[0];
				Param param = (Param) args[1];
				String userId = user.getUserId();
				Connection conCert = param.getConnection("cert");
				String systemType = KingleSystem.getSystemType();
				// In a "normal" system the row is deleted; in any other system type the user is
				// kept but detached from organization and department.
				if (systemType.equals("normal")) {
					conCert.exec("delete from $[cert].user_base where user_id=? ",
							new String[] { userId });
				} else {
					conCert.exec(
							"update $[cert].user_base set org_id='',dept_id='' WHERE user_id=?",
							new String[] { userId });
				}
			}
		});
		// ORG 对象的本地保存
		SystemEvent.on("ORG_MODEL_CREATE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Organization org = (Organization) args[0];
				Param param = (Param) args[1];
				// The creator recorded is the user_id from the Param, not a field of the
				// organization.
				String entryUser = param.getStr("user_id");

				// is_primary is stored as "1" or "0".
				String isPrimary = "0";
				if (org.getPrimary())
					isPrimary = "1";
				Connection conCert = param.getConnection("cert");
				conCert
						.exec(
								"INSERT INTO $[cert].organization_base "
										+ "(org_id,org_name,short_name,org_type,org_url,is_primary,note,creater,entry_date) "
										+ "VALUES(?,?,?,?,?,?,?,?,$getdate())",
								new String[] { org.getId(), org.getName(),
										org.getShortName(), org.getType(), org.getWebpage(),
										isPrimary, org.getDescription(), entryUser });
			}
		});
		SystemEvent.on("ORG_MODEL_UPDATE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Organization org = (Organization) args[0];
				Param param = (Param) args[1];
				// Updating also refreshes entry_date and overwrites creater with the current Param
				// user_id.
				String entryUser = param.getStr("user_id");
				Connection conCert = param.getConnection("cert");
				String isPrimary = "0";
				if (org.getPrimary())
					isPrimary = "1";
				conCert
						.exec(
								" update $[cert].organization_base set org_name = ?,short_name = ?, "
										+ "org_type = ?, org_url = ?, is_primary = ?,note=?,entry_date =$getdate(), creater = ?"
										+ " where org_id = ?",
								new String[] { org.getName(), org.getShortName(),
										org.getType(), org.getWebpage(), isPrimary,
										org.getDescription(), entryUser,
										org.getId() + "" });
			}
		});
		SystemEvent.on("ORG_MODEL_DELETE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Organization org = (Organization) args[0];
				Param param = (Param) args[1];
				Connection conCert = param.getConnection("cert");
				String orgId = org.getId();
				conCert.exec("delete from $[cert].organization_base where org_id=?",
						new String[] { orgId });
				conCert.exec("DELETE FROM $[cert].dept_base WHERE org_id=?",
						new String[] { orgId });
				String systemType = KingleSystem.getSystemType();
				if (systemType.equals("normal")) {
					conCert.exec("DELETE FROM $[cert].user_base WHERE org_id=?",
							new String[] { orgId });
				} else {
					conCert.exec(
							"update $[cert].user_base set org_id='',dept_id='' WHERE org_id=?",
							new String[] { orgId });
				}
				// Scans every known department and cascades only to those of this organization.
				// dept.destroy() runs before the event is fired, and a false return from fire
				// stops the remaining departments.
				String[] deptIds = CertManager.getAllDeptID();
				for (int i = 0; i < deptIds.length; i++) {
					Dept dept = CertManager.getDept(deptIds[i]);
					if (!orgId.equals(dept.getOrgId()))
						continue;
					dept.destroy();
					if (!SystemEvent.fire("DEPT_MODEL_DELETE", dept, param))
						return;
				}
			}
		});
		// Dept 对象的本地保存
		SystemEvent.on("DEPT_MODEL_CREATE", new Listener() {

			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Dept dept = (Dept) args[0];
				Param param = (Param) args[1];
				Connection conCert = param.getConnection("cert");
				// parent_dept comes from the department's parent, so that parent must be present.
				conCert
						.exec(
								"INSERT INTO $[cert].dept_base"
										+ " (org_id,dept_id,dept_type,short_name,name,parent_dept,create_date)"
										+ "VALUES(?,?,?,?,?,?,$getdate())",
								new String[] { dept.getOrgId(), dept.getDeptId(),
										dept.getDeptType(), dept.getShortName(),
										dept.getName(), dept.getParent().getDeptId() });
			}
		});
		SystemEvent.on("DEPT_MODEL_UPDATE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Dept dept = (Dept) args[0];
				Param param = (Param) args[1];
				Connection conCert = param.getConnection("cert");
				// Only the type and names change; the organization and parent stay as stored.
				conCert.exec(
						"UPDATE $[cert].dept_base SET dept_type=?,short_name=?,name=? WHERE dept_id=?",
						new String[] { dept.getDeptType(), dept.getShortName(),
								dept.getName(), dept.getDeptId() });
			}
		});
		SystemEvent.on("DEPT_MODEL_DELETE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Dept dept = (Dept) args[0];
				Param param = (Param) args[1];
				Connection conCert = param.getConnection("cert");
				Connection conPlat = param.getConnection("plat");
				String deptId = dept.getDeptId();
				conCert.exec("delete from $[cert].dept_base where dept_id=?",
						new String[] { deptId });

				// Must run before the role_base rows are deleted, because its subquery finds the
				// role ids through role_base by dept_id.
				conPlat
						.exec(
								"delete from $[plat].sys_strategy_role where role_id in (select role_id from $[cert].role_base where dept_id=?) ",
								new String[] { deptId });
				conCert.exec("delete from $[cert].role_base where dept_id=? ",
						new String[] { deptId });
				// Applies the same rule as user deletion: delete in a "normal" system, otherwise
				// detach.
				String systemType = KingleSystem.getSystemType();
				if (systemType.equals("normal")) {
					conCert.exec("delete from $[cert].user_base where dept_id=? ",
							new String[] { deptId });
				} else {
					conCert.exec(
							"update $[cert].user_base set org_id='',dept_id='' WHERE dept_id=?",
							new String[] { deptId });
				}
			}
		});
		// Role 对象的本地保存
		SystemEvent.on("ROLE_MODEL_CREATE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Role role = (Role) args[0];
				Param param = (Param) args[1];
				// Creation takes duty and entry user as args[2] and args[3]. The role_name column
				// gets the role title, while the roles column gets getRoleName.
				String duty = (String) args[2];
				String entryUser = (String) args[3];
				Connection conCert = param.getConnection("cert");
				conCert
						.exec(
								"insert into $[cert].role_base (role_id,role_name,position_id,dept_id,duty,entry_person,entry_date,roles)"
										+ " values (?,?,?,?,?,?,$getdate(),?)",
								new String[] { role.getRoleId(), role.getRoleTitle(),
										role.getPositionId(), role.getDept().getDeptId(),
										duty, entryUser, role.getRoleName() });
			}
		});
		SystemEvent.on("ROLE_MODEL_UPDATE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Role role = (Role) args[0];
				Param param = (Param) args[1];
				String duty = (String) args[2];
				Connection conCert = param.getConnection("cert");
				// Uses the same title/name mapping as creation; department and entry person are
				// not changed.
				conCert
						.exec(
								"update $[cert].role_base set role_name=?,duty=?,position_id=?,roles=? "
										+ "where role_id=?",
								new String[] { role.getRoleTitle(), duty,
										role.getPositionId(), role.getRoleName(),
										role.getRoleId() });
			}
		});
		SystemEvent.on("ROLE_MODEL_DELETE", new Listener() {
			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Role role = (Role) args[0];
				Param param = (Param) args[1];
				Connection conCert = param.getConnection("cert");
				Connection conPlat = param.getConnection("plat");
				String roleId = role.getRoleId();
				conCert.exec("delete from $[cert].role_base where role_id=?",
						new String[] { roleId });
				// Removes strategy links by the role id directly, so unlike department deletion
				// the order of these two deletes does not matter.
				conPlat.exec(
						"delete from $[plat].sys_strategy_role where role_id=?",
						new String[] { roleId });
			}
		});
	}

}
