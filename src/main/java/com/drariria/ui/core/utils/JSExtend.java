/*
 * Keeps the set of object ids that have extension scripts, loaded once from the plat prg_jsext
 * table when the eager singleton is built. Values are only the NullObject placeholder, so the map
 * serves as a concurrent set. The other methods check, add and drop ids at runtime.
 */
package com.drariria.ui.core.utils;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

public class JSExtend {
    private static volatile ConcurrentHashMap<String, Object> cache;
    public static Object NullObject = new Object();
    /**
     * Eager creation means the database query runs during class initialization.
     */
    private static JSExtend _instance = new JSExtend();

    private JSExtend() {
	Connection conPlat = null;
	try {
	    conPlat = ObjectManager.getConnection("plat");
	    String[][] rs = conPlat
		    .get("select object_id from $[plat].prg_jsext group by object_id");
	    cache = new ConcurrentHashMap<String, Object>(rs.length);

	    for (String[] r : rs) {
		cache.put(r[0], NullObject);
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    public static JSExtend getInstance() {
	return _instance;
    }

    /**
     * 判断当前的对象是否存在扩展JS
     * 
     * @param objectId
     * @return
     */
    public boolean hasDefined(String objectId) {
	return cache.containsKey(objectId);
    }

    public void remove(String objectId) {
	cache.remove(objectId);
    }

    public void regist(String objectId) {
	// The check and put are not atomic, but a racing duplicate put stores the same placeholder, so
	// the result is unchanged.
	if (!hasDefined(objectId)) {
	    cache.put(objectId, NullObject);
	}
    }
}
