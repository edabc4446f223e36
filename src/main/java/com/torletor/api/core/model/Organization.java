/*
 * Organisation record with plain getters and setters, plus Entry chains of its users and top-level
 * departments. destroy destroys every department subtree recursively and unlinks them, leaving the
 * user chain untouched. update and delete follow the same pattern as Dept: each fires a BEFORE_
 * event that can stop the operation, applies the change, then fires a MODEL_ event, and only on a
 * true result fires the final ORG_ event.
 */
package com.torletor.api.core.model;

import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.SystemEvent;
import com.torletor.api.opensocial.model.IAddress;
import com.torletor.api.opensocial.model.IOrganization;

import java.io.Serializable;

public class Organization implements IOrganization,Serializable{
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String shortName;
	private String type;
	private String webpage;
	private IAddress address;
	private String description;
	private Boolean primary;	
	private String creater;
	private String createDate;

	protected Entry<User> users = null;
	protected Entry<Dept> depts = null;

	public Organization(String id, String name, String shortName, String type,
			String webpage, IAddress address, String description, Boolean primary,
			String creater, String createDate){
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.type = type;
		this.webpage = webpage;
		this.address = address;
		this.description = description;		
		this.primary = primary;		
		this.creater = creater;
		this.createDate = createDate;		
	}	
	
    /**
     * Looks the organisation up through CertManager rather than constructing a new one.
     */
    public static Organization getOrg(String orgId){
		return CertManager.getOrganization(orgId);
    }

	public void destroy(){
		if(depts!=null){
			for(Dept d:getDepts()){
				d.destroy();
			}
			depts = null;
		}
	}	
	
	/**
	 * Param names differ from the field names: orgName fills name, orgType fills type and note
	 * fills description.
	 */
	public void update(Param param){
		if(!SystemEvent.fire("BEFORE_ORG_UPDATE", this ,param)) return ;			
	    this.shortName = param.getStr("shortName");
		this.name = param.getStr("orgName");
		this.type = param.getStr("orgType");
		this.webpage = param.getStr("webpage");
		this.description = param.getStr("note");
		// primary becomes true only for the exact string "1"; "0", "true" or any other value gives
		// false.
		this.primary = param.getStr("primary").equals("1")? true:false;		
		
		//更新org领域模型
		if(!SystemEvent.fire("ORG_MODEL_UPDATE", this ,param)) return ;
		
		SystemEvent.fire("ORG_UPDATE", this ,param);		
	}
	
	/**
	 * destroy runs before ORG_MODEL_DELETE, so a false result there stops only the ORG_DELETE
	 * notification, not the removal of departments.
	 */
	public void delete(Param param){
		if(!SystemEvent.fire("BEFORE_ORG_DELETE", this ,param)) return ;
		
	    //领域层内部操作
		destroy();
		
		//模型删除后代码块  
		if(!SystemEvent.fire("ORG_MODEL_DELETE", this ,param)) return ;
		
		SystemEvent.fire("ORG_DELETE", this ,param);
	}
	
	/**
	 * Both iterables read the chain head when called, so a null chain, as left by destroy,
	 * iterates as empty.
	 */
	public Iterable<Dept> getDepts() {
	       return new EntryIterator<Dept>(depts);	    
	}	

	public Iterable<User> getUsers() {
	       return new EntryIterator<User>(users);	    
	}		
	public String getCreater() {
		return creater;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWebpage() {
		return webpage;
	}

	public void setWebpage(String webpage) {
		this.webpage = webpage;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public IAddress getAddress() {
		return address;
	}

	public void setAddress(IAddress address) {
		this.address = address;
	}

	public Boolean getPrimary() {
		return primary;
	}

	public void setPrimary(Boolean primary) {
		this.primary = primary;
	}

}
