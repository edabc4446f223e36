/*
 * Loads one system's settings row and all of its directory rows, wraps each row in a SysDir keyed
 * by dir id in dirCache, then links the nodes into a tree under a SysDirRoot whose id is the
 * system id. reloadDir repeats the load and the linking after emptying the map, and getRootDir
 * depends on that linking having run. Any exception in the constructor is printed, not thrown, so
 * the object can be left partly filled.
 */
package com.drariria.workbench.system;

import com.drariria.Connection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 系统配置类,用于系统信息快速查看,在构造函数中生成系统所有的目录树,修改系统目录信息时此目录树及时重生成
 */
public class Sys implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String systemId = null;
	private String systemName = null;
	private String systemPname = null;
	private String systemType = null;
	private String currentStat = "";
	private String systemDesc = null;
	private String creator = null;
	private String GITServer = "";
	private String GitUser = null;
	private String GitPasswd = null;
	

	/**
	 * All directory nodes of this system keyed by dir id, plus the root stored under the system
	 * id; initNode sets the child links between them.
	 */
	protected HashMap<String,SysDir> dirCache;	
	
	/**
	 * @param conPlat 连接
	 * @param objectID 系统ID标识
	 */
	public Sys(Connection conPlat, String objectID) {
		try {
			String[] rs;
			//===1.Init system property;			
			rs = conPlat.getRow("select system_name,system_pname,system_type,current_stat,system_desc,creator,git_address,git_user, git_passwd from $[plat].system_base where system_id=?",
					new String[]{objectID + ""});
			this.systemId = objectID;
			this.systemName = rs[0];
			this.systemPname = rs[1];
			this.systemType = rs[2];
			this.currentStat = rs[3];
			this.systemDesc = rs[4];
			this.creator = rs[5];
			this.GITServer = rs[6];
			this.GitUser = rs[7];
			this.GitPasswd = rs[8];
			//===2.init system's dir node;
			dirCache = new HashMap<String, SysDir>();			
			String[][] dirRows = getDirArray(conPlat, this.systemId);
			// With no directory rows, initNode is skipped, so no root is added and hasDir reports
			// false.
			if(dirRows.length!=0){				
				for(int i=0;i<dirRows.length;i++){
					dirCache.put(dirRows[i][0], new SysDir(conPlat,dirRows[i]));
				}				
				this.initNode(conPlat,this.systemId, this.creator);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	protected String[][] getDirArray(Connection conPlat,String systemId){		
		// Rows come ordered by seq, and the columns are in the positional order the SysDir
		// constructor reads, dir id first.
		return conPlat.get("select dir_id,system_id,parent_id,dir_name,link_table,dir_type,seq,son,has_auth,icon_url,description,creator,$date_str(create_date,115),order_item,order_by from  $[plat].system_dir where system_id=? order by seq",new String[]{systemId},0);
	}

	/**
	 * 此函数用于构造目录的数据结构,将所有的目录信息,构造成树形结构.
	 * 
	 */
	public void initNode(Connection conPlat,String systemId, String userId){		
		// Each non-root node is prepended to its parent's child list, so sibling order follows
		// HashMap iteration rather than seq. A node whose parent id has no entry in the map stays
		// unlinked. Top-level rows attach to the root because its dir id is the system id.
		SysDirRoot root = new SysDirRoot(conPlat, systemId, userId);
		dirCache.put(root.getDirId(), root);
		Iterator<SysDir> it = dirCache.values().iterator();
		SysDir cur;
		SysDir parent =null;
		while(it.hasNext()){
			cur = it.next();
			// The root has an empty parent id and is not linked under any node.
			if(cur==root)
				continue;
			parent = dirCache.get(cur.getParentId());
			if(parent!=null)
				parent.addChild(cur);
		}
	}

	/**
	 * 获取顶级目录节点
	 */
	public SysDir getRootDir() {
		// Returns the node that initNode stored under the system id.
		return dirCache.get(systemId);
	}
	
	/**
	 * 重新加载目录信息
	 */
	public void reloadDir(Connection conPlat, String systemId,String userId){
		// The map is cleared, the directory rows are reloaded and the tree is rebuilt from them.
		this.dirCache.clear();
		String[][] dirRows = getDirArray(conPlat, systemId);
		for(int i=0;i<dirRows.length;i++){
			dirCache.put(dirRows[i][0], new SysDir(conPlat,dirRows[i]));
		}
		// Unlike the constructor, this runs initNode even when there are no rows, so a root is
		// always present afterwards.
		initNode(conPlat, systemId, userId);
	}
	
	public boolean hasDir(){
		return !this.dirCache.isEmpty();
	}
	
	public String getSystemId() {
		return systemId;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getSystemPname() {
		return systemPname;
	}
	
	public String getGITServer() {
		return GITServer;
	}

	public void setGITServer(String gITServer) {
		GITServer = gITServer;
	}

	public String getGitUser() {
		return GitUser;
	}

	public void setGitUser(String gitUser) {
		GitUser = gitUser;
	}

	public String getGitPasswd() {
		return GitPasswd;
	}

	public void setGitPasswd(String gitPasswd) {
		GitPasswd = gitPasswd;
	}
	
	public String getSystemType() {
		return systemType;
	}

	public String getCurrentStat() {
		return currentStat;
	}		

	public String getCreator() {
		return creator;
	}

	public String getNote() {
		return systemDesc;
	}

	
}
