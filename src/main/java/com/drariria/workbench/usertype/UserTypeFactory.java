/*
 * Holds the known user types in a named cache keyed by the decimal string of each value. The
 * constructor seeds eight built-in types and then calls loadAllUserType, which adds rows from the
 * plat sys_user_type table under the same string keys. Lookups go by value through getUserType or
 * by authorization table through getUserTypeByTable, and remove and clear take a shared lock.
 */
package com.drariria.workbench.usertype;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.util.Collection;
import java.util.Iterator;

public class UserTypeFactory {
	public static UserTypeFactory instance = null;
	public static final String UserTypeCacheName = "UserTypeCache";
	private Cache<String, UserType> UserTypeCache;// 应用缓存
	public static final String authTableCacheId = "UserTypeAuthCache";

	private final Object lock;

	public static synchronized UserTypeFactory getInstance() {
		if (instance == null) {
			instance = new UserTypeFactory();
		}
		return instance;
	}

	private UserTypeFactory() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		UserTypeCache = cacheProvider.createCache(UserTypeCacheName);
		lock = new Object();
		UserType userType = new UserType(0,"超级用户","","");
		UserTypeCache.addElement("0", userType);
		// The leading zeros make 01, 02 and 05 octal literals, which still equal 1, 2 and 5 and so
		// match their keys.
		userType = new UserType(01,"系统管理员","","");
		UserTypeCache.addElement("1", userType);
		userType = new UserType(02,"架构师","","");
		UserTypeCache.addElement("2", userType);
		userType = new UserType(05,"开发人员","","");
		UserTypeCache.addElement("5", userType);
		userType = new UserType(10,"定制人员","","");
		UserTypeCache.addElement("10", userType);
		userType = new UserType(15,"机构管理员","","");
		UserTypeCache.addElement("15", userType);
		userType = new UserType(20,"部门管理员","","");
		UserTypeCache.addElement("20", userType);
		userType = new UserType(100,"普通用户","","");
		UserTypeCache.addElement("100", userType);

		// Runs after seeding, so database rows are added after the built-in entries under the same
		// keys.
		loadAllUserType();
	}

	/**
	 * Any failure, such as an unreachable database or a non-numeric object_id, is printed and
	 * swallowed. Types already cached, including rows added before the failure, stay in place.
	 */
	public void loadAllUserType(){
		try {
			Connection con = new Connection(ConnectionManager.currentManager().getConnection("plat"));
			String[][] rs = con.get("select  object_id,user_type_name,auth_table,user_type_desc from $[plat].sys_user_type", new String[0]);
			for (int i = 0; i < rs.length; i++) {
				UserType userType = new UserType(Integer.parseInt(rs[i][0]), rs[i][1],rs[i][2],rs[i][3]);
				UserTypeCache.addElement(rs[i][0], userType);
			}
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public UserType getUserType(int id) {
		// id + "" builds the same decimal key used at load time, so 100 looks up "100". The method
		// returns null when the key is absent.
		UserType userType = UserTypeCache.getElement(id + "");
		if (userType != null)
			return userType;
		synchronized (lock) {
			userType = UserTypeCache.getElement(id + "");
			if (userType != null)
				return userType;
			else
				return null;
		}
	}

	public Collection getAllUserType() {
		return UserTypeCache.values();
	}

	/**
	 * Scans every entry and keeps the last one whose authTable equals tabId, so with duplicates
	 * the result depends on the cache's key order. It returns null when nothing matches, including
	 * when tabId is null.
	 */
	public UserType getUserTypeByTable(String tabId) {
		Iterator<String> iter = UserTypeCache.keySet().iterator();
		UserType userType = null;
		while(iter.hasNext()){
			String key = iter.next();
			UserType tempUserType = UserTypeCache.getElement(key+"");
			if (tempUserType.getAuthTable() !=null && tempUserType.getAuthTable().equals(tabId)) {
				userType = tempUserType;
			} 
		}
		return userType;
	}

	public void remove(String userTypeId) {
		synchronized (lock) {
			UserTypeCache.removeElement(userTypeId);
		}
	}

	public void clear() {
		synchronized (lock) {
			if (UserTypeCache.getSize() != 0) {
				UserTypeCache.clear();
			}
		}
	}
}
