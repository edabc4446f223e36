/*
 * Builds and holds the folder tree, folder access map and per-user favourites for one object id,
 * loading all three from the plat and cert connections in the constructor. folderCache indexes
 * every node by id, with a root node under id "0"; link hangs each loaded folder under its parent,
 * and getSubNode filters a node's children through folderAuthMap for a given user. removeNode,
 * addToCache, folderAuthInit and folderAuthClear edit the cached tree and map in place, while
 * reloadFavorite refreshes one user's favourites from the database.
 */
package com.drariria.ui.folder;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.Role;
import com.torletor.api.core.model.User;
import com.evdedex.core.KingleSystem;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class ProgramFolder implements Serializable{
	private static final long serialVersionUID = 1L;
	private HashMap<String,FolderNode> folderCache=null;
	private  FolderNode root;
	/**
	 * Maps a department, user or role id to one folder; a later put for the same id replaces the
	 * earlier folder.
	 */
	private HashMap<String, FolderNode> folderAuthMap = new HashMap<String, FolderNode>();
	/**
	 * User id to that user's favourites, each entry being {object_id, prg_title, prg_type} in
	 * creation order.
	 */
	private HashMap<String,ArrayList<String[]>> favoriteCache = new HashMap<String, ArrayList<String[]>>();
	
	private String id;
	
	public ProgramFolder(String objectID) {
		this.id=objectID;
		Connection conPlat = null;
		Connection conCert = null;
		try {
			conPlat=ObjectManager.getConnection("plat");
			//读入本object对应的所有目录
			String[][] rs = conPlat.get("select id,parent_id,dir_name,seq,start_icon,end_icon,note from $[plat].prg_folder where object_id=? order by seq",new String[] { objectID });
			boolean haveNode= rs!=null && rs.length>0;
			//读入给目录关联的逻辑页面
			folderCache = new HashMap<String,FolderNode>(rs.length+1);
			// The root takes id "0", so folder rows whose parent_id is "0" hang directly beneath
			// it.
			root=new FolderNode("0", "程序目录",0,"/all/folder_link.gif", "/xp/folder.gif", "",null);
			folderCache.put("0", root);
			// Loads active programs of every folder at once; each folder below keeps only rows
			// whose prg_folder equals its id, stored as {object_id, prglogic_name, prgtype}.
			String[][] rs1 = conPlat.get("select object_id,prglogic_name,prg_folder,prgtype from $[plat].prg_base where prg_folder is not null and is_active='true'  order by seq", new String[]{});
			if(haveNode){
				for(int i=0;i<rs.length;i++){
					ArrayList<String[]> prgList = new ArrayList<String[]>();
					for (int j = 0; j < rs1.length; j++) {
						if(rs1[j][2].equals(rs[i][0])){
							prgList.add(new String[]{rs1[j][0],rs1[j][1],rs1[j][3]});
						}
					}
					String[][] prgArray = new String[prgList.size()][3];
					prgList.toArray(prgArray);
					// Every node enters the cache before link runs, so a parent row may come
					// before or after its children's rows.
					folderCache.put(rs[i][0], new FolderNode(rs[i][0],rs[i][2],toInt(rs[i][3]),rs[i][4],rs[i][5],rs[i][6],prgArray));
				}
				link(rs,0,1);
			}

			//授权信息
			String[][] rs2 = conPlat.get("select a.id,b.dept_id,b.user_id from $[plat].prg_folder a,$[plat].prg_folder_auth b " +
					"where  a.id=b.forder_id and a.object_id=?  order by seq", new String[]{objectID+""});
			for(int i=0;i<rs2.length;i++){
					
				// A user_id of "-99" maps the department and every department gathered by
				// getAllChilds to this folder; "-9" keys by dept_id alone; any other value keys by
				// the user id.
				if(rs2[i][2].equals("-99")){
					Dept dept = CertManager.getDept(rs2[i][1]);
					ArrayList<Dept> deptList = new ArrayList<Dept>(); 
					dept.getAllChilds(deptList);
					for(Dept d:deptList){
						folderAuthMap.put(d.getDeptId(), getNode(rs2[i][0]));
					}
				} else{
					if(rs2[i][2].equals("-9")){
						folderAuthMap.put(rs2[i][1], getNode(rs2[i][0]));
					} else{
						folderAuthMap.put(rs2[i][2], getNode(rs2[i][0]));
					}
				}
			}
			
			//载入favorite
			 conCert=ObjectManager.getConnection("cert");
			String[][] rs3 = conCert.get("select user_id,object_id,prg_title,prg_type from $[cert].user_favorite where id=? order by create_time",new String[]{objectID});
			// Rebuilds the full list for a user on each of that user's rows: rows for users A,B,A
			// give A a two-entry list, written twice with the same content.
			for(int i=0;i<rs3.length;i++){
				ArrayList<String[]> prgList = new ArrayList<String[]>();
				for (int j = 0; j < rs3.length; j++) {
					if(rs3[j][0].equals(rs3[i][0])){
						prgList.add(new String[]{rs3[j][1],rs3[j][2],rs3[j][3]});
					}
				}
				favoriteCache.put(rs3[i][0],prgList);
			}
		} catch (Exception e) {
			// Any failure aborts construction as an unchecked exception; the finally block still
			// closes both connections and ignores errors from closing.
			throw new RuntimeException(e);
		}finally{
			try {
				if(conCert!=null&& !conCert.isClosed()){
					conCert.close();
				}
			}catch(SQLException e){
			}
			try {
				if(conPlat!=null&& !conPlat.isClosed()){
					conPlat.close();
				}
			}catch(SQLException e){
			}
		}
	}
	
	public int getFavoriteSize(String userId){
		ArrayList<String[]> prgList = favoriteCache.get(userId);
		return prgList==null?0:prgList.size();
	}
	
	public void removeFavorite(String  userId){
		favoriteCache.remove(userId);
	}
	
	/**
	 * 重新载入某一项favorite
	 * @param userId
	 */
	public void reloadFavorite(String userId){
		// The entry is removed up front, so a user with no rows, or a failed query, ends with no
		// entry: getFavorite then returns null and getFavoriteSize 0. Errors are printed rather
		// than thrown.
		favoriteCache.remove(userId);
		Connection conCert = null;
		try {
			 conCert=ObjectManager.getConnection("cert");
			 String[][] rs = conCert.get("select object_id,prg_title,prg_type from $[cert].user_favorite where id=? and user_id=? order by create_time",new String[]{id,userId});
			 if(rs.length>0){
			 ArrayList<String[]> prgList = new ArrayList<String[]>();
			 for(int i=0;i<rs.length;i++){
				 prgList.add(new String[]{rs[i][0],rs[i][1],rs[i][2]});
			 }
			 favoriteCache.put(userId, prgList);
		 }
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(conCert!=null&& !conCert.isClosed()){
					conCert.close();
				}
			}catch(SQLException e){
			}
		}
	}
	
	public ArrayList<String[]> getFavorite(String userId){
		ArrayList<String[]> prgList = favoriteCache.get(userId);
		return prgList;
	}
	
	/**
	 * Empties the id index and the access map but leaves the root's links and the favourites;
	 * afterwards getNode returns null for every id.
	 */
	public void clear(String nodeId){
		if(!folderCache.isEmpty()){
			folderCache.clear();
		}
		if(!folderAuthMap.isEmpty()){
			folderAuthMap.clear();
		}
	}
	
	public FolderNode getNode(String nodeId) {
		return folderCache.get(nodeId);
	}

	/**
	 * Unlinks the node from its parent's chain first, then destroy drops it and all its
	 * descendants from folderCache; folderAuthMap entries are not touched.
	 */
	public void removeNode(String nodeId){
		FolderNode node = folderCache.get(nodeId);
		if(node !=null){
			FolderNode parent=node.getParent();
			if(parent!=null){
				parent.removeChild(node);
			}
			node.destroy(folderCache);
		}
	}
	
	public  FolderNode getRoot() {
		return root;
	}

	public void addToCache(FolderNode node){
		folderCache.put(node.getId(), node);
	}

	/**
	 * Drops every access key whose folder has the given id, removing through the iterator so the
	 * walk over the key set stays valid.
	 */
	public void folderAuthClear(String folderId){
		Iterator<String> iterator=folderAuthMap.keySet().iterator();
	   while(iterator.hasNext()){
		   String userId = iterator.next();
		   FolderNode node = folderAuthMap.get(userId);
		   if(node.getId().equals(folderId)){
			   iterator.remove();
			   folderAuthMap.remove(userId);
		   }
	    }
	}

	/**
	 * Applies the same three-way key rules as the constructor to extra rows of {folder id, dept
	 * id, user id}; getNode yields null for a folder that is not cached.
	 */
	public void folderAuthInit(String[][] folderAuth){
		for (int i = 0; i < folderAuth.length; i++) {
			if(folderAuth[i][2].equals("-99")){
				Dept dept = CertManager.getDept(folderAuth[i][1]);
				ArrayList<Dept> deptList = new ArrayList<Dept>(); 
				dept.getAllChilds(deptList);
				for(Dept d:deptList){
					folderAuthMap.put(d.getDeptId(), getNode(folderAuth[i][0]));
				}
			} else{
				if(folderAuth[i][2].equals("-9")){
					folderAuthMap.put(folderAuth[i][1], getNode(folderAuth[i][0]));
				} else{
					folderAuthMap.put(folderAuth[i][2], getNode(folderAuth[i][0]));
				}
			}
		}
	}
	
	/**
	 * Returns the children of nodeId in sibling order, keeping those the user may see: ids "0" and
	 * "1" see all, others see a child when folderAuthMap maps their department id or their user id
	 * to it. The set stops a child that matches both keys from being added twice.
	 */
	public FolderNode[] getSubNode(final String nodeId,String userId){
		FolderNode currentNode = getNode(nodeId);
		String authType = (String) KingleSystem.getProperty("auth_type");
		
		 User u = User.getUser(userId+"");
		 Dept d = u.getDept();
		 String deptId = d.getDeptId(); 
		 // Decided before userId may be replaced by a role id, so with auth_type "1" the role id
		 // is what gets matched against folderAuthMap keys.
		 boolean superUser = userId.equals("0") || userId.equals("1");
		 if(authType.equals("1")){
			if(!userId.equals("0")&&!userId.equals("1")){
					Role r=u.getRole();
					userId = r.getRoleId();
				}
			}
		HashSet<String> set = new HashSet<String>();
		ArrayList<FolderNode> list = new ArrayList<FolderNode>();
		for(FolderNode sub:currentNode.getChilds()){
			if(superUser){
				list.add(sub);
				continue;
			}
					Iterator<String> iterator = folderAuthMap.keySet().iterator();  
					while(iterator.hasNext()){
						String authId =  iterator.next();
					FolderNode authNode = folderAuthMap.get(authId);
					String subId =sub.getId();
					if(authNode!=null && authNode.getId().equals(subId)){
						if(authId.equals(deptId)&&!set.contains(subId)){
							set.add(subId);
							list.add(sub);
						}
						if(authId.equals(userId)&&!set.contains(subId)){
							set.add(subId);
							list.add(sub);
						}
					}
			}
		}
		return list.toArray(new FolderNode[list.size()]);
	}
	
	
	/**
	 * 连接入树
	 * @param table
	 * @param srcCol
	 * @param parentCol
	 */
	private void link(String[][] table,int srcCol,int parentCol){
		// A row whose parent id is not cached has its node destroyed along with its subtree:
		// descendants hung earlier go with the recursive destroy, and later rows find their parent
		// gone and are destroyed in turn.
		for(int i=0;i<table.length;i++){
			//连接父子节点
			FolderNode node=folderCache.get(table[i][srcCol]);
			FolderNode parentNode=folderCache.get(table[i][parentCol]);
			if(parentNode==null){
				//没有连接父就直接删除
				node.destroy(folderCache);
			} else{
				//连接通畅
				node.hang(parentNode);
			}
		}
	}

	/**
	 * Unparseable or null sequence text becomes 0, which puts such folders before any positive
	 * sequence.
	 */
	private int toInt(String text){
		try{
			return Integer.parseInt(text);
		} catch(Exception e){
			return 0;
		}
	}

}
