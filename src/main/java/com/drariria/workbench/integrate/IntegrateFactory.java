/*
 * Keeps one process-wide cache of Integrate objects keyed by integrate object id, built from the
 * platform cache provider. init fills the cache in bulk when it is empty, and getIntegrate loads a
 * single entry on a miss under a lock. getIntegrateArray scans all cached entries to find those a
 * user may reach through a user or role id or through their department. Callers supply and own the
 * connections used for loading.
 */
package com.drariria.workbench.integrate;

import com.drariria.Connection;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.Role;
import com.torletor.api.core.model.User;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.HashSet;
import java.util.Set;

public class IntegrateFactory {
	public static IntegrateFactory instance = null;
	public static final String IGTCache = "IntegrateCache";
	
	private Cache<String,Integrate> integrateCache;
	private final Object lock;
	
	public static synchronized IntegrateFactory getInstance(){
		if(instance == null){
			instance = new IntegrateFactory(); 
		}
		return instance;
	}
	
	private IntegrateFactory(){
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		this.integrateCache = cacheProvider.createCache(IGTCache);
		lock = new Object(); 
	}
	
	/**
	 * Runs only when the cache is empty, and the size check sits outside the lock. The query joins
	 * base rows with instance rows, so an integrate without instances is not loaded here. One with
	 * n instances yields n rows, each building a full Integrate that replaces the previous one
	 * under the same object id.
	 */
	public void init(Connection con){
		if(integrateCache.getSize() == 0){
			String[][] rs = con.get("select " +
					"a.logic_name," +
					"a.phy_name," +
					"a.integrate_type," +
					"a.os_type," +
					"a.program," +
					"a.launcher_menu," +
					"a.note," +
					"a.keyboard_type," +
					"a.play_sound," + 
					"a.color_depth," +
					"a.remote_cursor," + 
					"a.printer," +
					"a.clipboard," +
					"a.object_id " +
					"from  $[plat].integrate_base  a,$[plat].integrate_instance b where a.object_id=b.integrate_id", new String[]{});
			synchronized(this.lock){
				for(int i=0;i<rs.length;i++){
					int colorDepth = 16;
					boolean remoteCursor = true;
					boolean printer = true;
					boolean clipboard = false;
					boolean resizable = true;
					// Same empty-means-default parsing as Integrate's lookup constructor; a
					// non-numeric color depth throws NumberFormatException out of init.
					if(!rs[i][9].equals("")){  colorDepth = Integer.parseInt(rs[i][9]); }
					if(!rs[i][10].equals("")){  remoteCursor = rs[i][10].equals("true");}
					if(!rs[i][11].equals("")){  printer = rs[i][11].equals("true");}
					if(!rs[i][12].equals("")){  clipboard = rs[i][12].equals("true");}
					Integrate integrate = new Integrate(con,rs[i][0],
							rs[i][1], 
							rs[i][2],
							rs[i][3],
							rs[i][4],
							rs[i][5],
							rs[i][6],
							rs[i][7],
							rs[i][8],
							colorDepth,
							remoteCursor,
							printer,
							clipboard,
							rs[i][13]
							);
					
					integrateCache.addElement(rs[i][13], integrate);
				}
			}
		}
	}
	
	/**
	 * Returns the ids of cached integrates where the user's principal id or department id has a
	 * grant, and an empty array for a user without a department. Only cached entries are
	 * considered, so init or getIntegrate must already have loaded them.
	 */
	public Object[] getIntegrateArray(String userId){
		String authType = (String)KingleSystem.getProperty("auth_type");
		User u = User.getUser(userId);
		HashSet<String> set = new HashSet<String>();
		Dept d = u.getDept();
		if(d==null)return set.toArray();
		String deptId = d.getDeptId();
		// When auth_type is 1, users other than 0 and 1 are matched by role id instead of user id.
		if(authType.equals("1")){//基于岗位授权
			if(!userId.equals("0") && !userId.equals("1")){//用户"0"、"1"不按岗位取授权
			    Role r = u.getRole();
			    userId = r.getRoleId();
			}
		}
		Set<String> s = integrateCache.keySet();
		String[] keys = s.toArray(new String[s.size()]);
		for(String integrateId : keys){
			Integrate integrate = integrateCache.getElement(integrateId);
			if(integrate.getInstanceId(userId)!=null && !set.contains(integrateId)){
				set.add(integrateId);
			}
			if(integrate.getInstanceId(deptId)!=null && !set.contains(integrateId)){
				set.add(integrateId);
			}
		}
		return set.toArray();
	}
	
	/**
	 * The second lookup under the lock avoids building the same integrate twice when threads miss
	 * together. The connection is used but not closed here.
	 */
	public Integrate getIntegrate(Connection con,String integrateId){
		Integrate integrate = null;
		integrate = integrateCache.getElement(integrateId);
		if(integrate!=null){
			return integrate;
		}
		synchronized(this.lock){
			integrate = integrateCache.getElement(integrateId);
			if(integrate!=null){
				return integrate;
			}
			integrate = new Integrate(con,integrateId);
			integrateCache.addElement(integrateId,integrate);
		}
		return integrate;
	}
	
	public void remove(String integrateId){
		synchronized(this.lock){
			integrateCache.removeElement(integrateId);
		}
	}
	
	public void clear(){
		synchronized(this.lock){
			if(integrateCache.getSize()!=0){
				integrateCache.clear();
			}
		}
	}
}
