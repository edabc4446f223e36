/*
 * Role record tied to a department by id and carrying an array of Strategy objects. Lookups of
 * roles and of the owning department go through CertManager, and destroy removes the role from it.
 */
package com.torletor.api.core.model;

import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.SystemEvent;

import java.io.Serializable;

public class Role implements Serializable{
	private static final long serialVersionUID = 1L;
	private String roleId;				//角色ID
	private String roleTitle;			//角色抬头
	private String positionId;			//职位
	private String deptId;				//部门
	private String roleName;			//角色权限
	protected Strategy[] st = null;		//策略类
	
	public static Role getRole(String roleId){
		return CertManager.getRole(roleId);
	}
	
	public Dept getDept(){
		return CertManager.getDept(deptId);
	}
	
	public String getPositionId() {
		return positionId;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getRoleTitle() {
		return roleTitle;
	}

	public String getRoleName() {
		return roleName;
	}
	
	public Role(String roleId, String roleTitle, String positionId,String deptId,String roleName){
		this.roleId = roleId;
		this.roleTitle =roleTitle;
		this.positionId = positionId;
		this.deptId =deptId;
		this.roleName =roleName;
	}
		
	public void destroy(){
		CertManager.getInstance().removeRole(this);
	}
	
	/**
	 * Deletes every id in the roleId array rather than this instance, looking up, destroying and
	 * announcing each role in turn. A false fire stops the whole loop: with ids R1, R2, R3 and a
	 * false BEFORE_ROLE_DELETE on R2, R1 stays deleted and R2 and R3 are untouched.
	 */
	public void delete(Param param){
		String[] roleIds = param.getArray("roleId");
		for (int i=0;i<roleIds.length;i++){
			if(!SystemEvent.fire("BEFORE_ROLE_DELETE", param)) return ;
						
			Role role = Role.getRole(roleIds[i]);
			role.destroy();
	
			//	领域模型删除后代码块 
			if(!SystemEvent.fire("ROLE_MODEL_DELETE", role ,param)) return ;
			
			SystemEvent.fire("ROLE_DELETE", role ,param);
			}
	}
	
	public void update(Param param){
		if(!SystemEvent.fire("BEFORE_ROLE_UPDATE", param)) return ;
		// The roleName parameter fills roleTitle and the roles parameter fills roleName. duty is
		// not stored and reaches only ROLE_MODEL_UPDATE listeners.
		this.roleTitle = param.getStr("roleName");
		this.positionId = param.getStr("positionId");
		String duty= param.getStr("duty");
		this.roleName = param.getStr("roles");

		//更新角色领域模型
		if(!SystemEvent.fire("ROLE_MODEL_UPDATE", this ,param,duty)) return ;
		
		SystemEvent.fire("ROLE_UPDATE", this ,param);
	}

	public void setStrategys(Strategy[] st){
		this.st = st;
	}
	
	public Strategy[] getStrategys(){
		return st;
	}
	
	@Override 
	public boolean equals(Object obj) {
		if(obj instanceof Role){
			if(this.roleId.equals(((Role)obj).getRoleId())) return true;
		}
		return false;
	}	
}
