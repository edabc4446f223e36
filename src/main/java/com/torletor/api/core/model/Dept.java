/*
 * Department node in an in-memory organisation tree, linked to its parent and holding singly
 * linked Entry chains of child departments, users and roles. The recursive collectors walk this
 * tree depth-first and fill a list the caller supplies. Lookup goes through CertManager, while
 * destroy tears a subtree down from CertManager and remove tears it down from a Cache. update and
 * delete apply their changes between SystemEvent fires and stop as soon as a fire returns false.
 */
package com.torletor.api.core.model;

import com.drariria.Err;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.SystemEvent;
import com.evdedex.cache.Cache;
import com.evdedex.core.KingleSystem;

import java.io.Serializable;
import java.util.ArrayList;

public class Dept implements Serializable {
	private static final long serialVersionUID = 1L;
	private String orgId;
	private String deptId;
	private String deptType;
	private String shortName;
	private String name;
	protected Dept parentDept;
	protected Entry<User> users = null;
	protected Entry<Role> roles = null;
	protected Entry<Dept> childs = null;
	private String creater;
	private String createDate;
	
	public Dept(String orgId, String deptId,String deptType,String shortName,
			String name, String creater, String createDate){
		this.orgId = orgId;
		this.deptId = deptId;		
		this.deptType = deptType;
		this.shortName = shortName;
		this.name = name;
		this.creater = creater;
		this.createDate = createDate;
	}

	public static Dept getDept(String deptId){
		return CertManager.getDept(deptId);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality depends only on deptId, so two separately loaded instances with the same id
		// compare equal.
		if(obj instanceof Dept){
			if(this.deptId.equals(((Dept)obj).getDeptId())) return true;
		}
		return false;
	}
	
	/**
	 * Pre-order walk that adds this department first and then each child's subtree; for A with
	 * children B and C, where B has child D, the list gets A, B, D, C.
	 */
	public void getAllChilds(ArrayList<Dept> li){
		li.add(this);
		if(hasChild()){
			for(Dept d:getChilds()){
				d.getAllChilds(li);
			}
		}
	}

	public void getRoles(ArrayList<Role> al) {
		if(roles!=null){
			for(Role r:getRoles()){
				al.add(r);
			}
		}
	}
	
	/**
	 * Only direct members are added, and users with id "0" or "1" are skipped; getAllUsers applies
	 * the same filter to the whole subtree.
	 */
	public void getUsers(ArrayList<User> al) {
		if(users!=null){
			for(User r:getUsers()){
				if(r.getUserId().equals("0") || r.getUserId().equals("1")){
					continue;
				}
				al.add(r);
			}
		}
	}
	
	/**
	 * Adds the roles of this department and of every descendant, depth-first; no role is filtered
	 * out.
	 */
	public void getAllRoles(ArrayList<Role> al) {
		if(roles!=null){
			for(Role r:getRoles()){
				al.add(r);
			}
		}
		if(hasChild()){
			for(Dept d:getChilds()){
				d.getAllRoles(al);
			}
		}
	}

	public void getAllUsers(ArrayList<User> al) {
		if(users!=null){
			for(User r:getUsers()){
				if(!r.getUserId().equals("0") && !r.getUserId().equals("1")){
					al.add(r);
				}
			}
		}
		if(hasChild()){
			for(Dept d:getChilds()){
				d.getAllUsers(al);
			}
		}		
	}	
	
	public String getCreateDate() {
		return createDate;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getDeptId() {
		return deptId;
	}

	public String getDeptType() {
		return deptType;
	}

	public String getCreater() {
		return creater;
	}

	public String getName() {
		return name;
	}	

	public Dept getParent() {
		return parentDept;
	}
	
	/**
	 * Ancestors come nearest first and this department is excluded; for D under B under root A the
	 * result is [B, A], and a root gives an empty array.
	 */
	public Dept[] getParents(){
		ArrayList<Dept> al = new ArrayList<Dept>();
		Dept d = this;
		while(d.getParent()!=null){
			d = d.getParent();		
			al.add(d);
		}
		
		return al.toArray(new Dept[al.size()]);
	}	
	
	/**
	 * For D under B under A this returns 'D','B','A', with each id single-quoted and separated by
	 * commas.
	 */
	public String getParentIds(){//本部门及全部上级部门的ID
		StringBuffer allParentDept = new StringBuffer();
		Dept d = this;
		allParentDept.append("'" + d.getDeptId() + "'"); 
		while(d.getParent()!=null){
			d = d.getParent();
			allParentDept.append(",");
			allParentDept.append("'" + d.getDeptId() + "'"); 
		}
		return allParentDept.toString(); 
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * Each call wraps the chain head as it is at that moment, and a null head iterates as empty.
	 */
	public Iterable<Dept> getChilds() {
       return new EntryIterator<Dept>(childs);	    
	}
	
	public Iterable<Role> getRoles() {
       return new EntryIterator<Role>(roles);	    
	}	
	
	public Iterable<User> getUsers() {
       return new EntryIterator<User>(users);	    
	}	
	
	/**
	 * A chain counts as empty only when its head is null, so teardown code must set emptied chains
	 * back to null, as destroy and remove do.
	 */
	public boolean hasChild(){
		if(childs!=null) return true;
		return false;
	}

	public boolean hasUser(){
		if(users!=null){
			return true;
		} 
		return false;
	}
	
	public boolean hasRole(){
		if(roles!=null){
			return true;
		} 
		return false;
	}	
	
	public boolean isRoot(){
		return this.deptId.equals(orgId);
	}

	/**
	 * Removes this department and every descendant from the cache and unlinks children and parent;
	 * users and roles stay attached.
	 */
	protected void remove(Cache<String,Dept> cache){	
		cache.removeElement(deptId);
		
		if(hasChild()){
			for(Dept d:getChilds()){
				d.remove(cache);
			}
			childs = null;
		}
		
		parentDept = null;
	}	
	
	/**
	 * Tears the subtree down bottom-up. Users are destroyed only when the system type is "normal"
	 * but are unlinked in any case, roles and child departments are always destroyed, and this
	 * department leaves CertManager last.
	 */
	public void destroy(){
		if(users!=null) {
			String systemType = KingleSystem.getSystemType();			
			if(systemType.equals("normal")){
				for(User u:getUsers()){
					u.destroy();		
				}
			}
			users = null;
		}
		
		if(roles!=null){
			for(Role r:getRoles()){
				r.destroy();		
			}
			roles = null;			
		}
		
		if(childs!=null){
			for(Dept d:getChilds()){
				d.destroy();
			}	
			childs = null;
		}
	
		CertManager.getInstance().removeDept(this);
		
		parentDept = null;
	}
	

	/**
	 * Fields change only after BEFORE_DEPT_UPDATE returns true. A false result from
	 * DEPT_MODEL_UPDATE skips DEPT_UPDATE but keeps the new values.
	 */
	public void update(Param param){
		if(!SystemEvent.fire("BEFORE_DEPT_UPDATE", this ,param)) return ;
		
		this.deptType = param.getStr("deptType");		
		this.name = param.getStr("deptName");
		this.shortName = param.getStr("shortName");
		
		//更新部门领域模型
		if(!SystemEvent.fire("DEPT_MODEL_UPDATE", this ,param)) return ;
		
		SystemEvent.fire("DEPT_UPDATE", this ,param);		
	}
	
	public void delete(Param param){
		if(!SystemEvent.fire("BEFORE_DEPT_DELETE", this ,param)) return ;
		
		// These checks run after BEFORE_DEPT_DELETE has already fired. Only a department with no
		// children and no users reaches destroy, and DEPT_DELETE then triggers the permission
		// cleanup in DefaultListener.
		if (hasChild()) throw new Err(Err.OPERATION_ERROR,"该部门下有子部门");
		if (hasUser()) throw new Err(Err.OPERATION_ERROR,"该部门下有激活用户");				
		
	   //领域层内部操作
	   destroy();
	   
	   if(!SystemEvent.fire("DEPT_MODEL_DELETE", this ,param)) return ;
	   
	   SystemEvent.fire("DEPT_DELETE", this ,param);
	}
	
}
