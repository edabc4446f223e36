/*
 * Wraps one JDBC DataSource, either a DBCP BasicDataSource or an OracleDataSource, and hands out
 * connections as dynamic proxies. The factory builds a GenericConnection from the outer connection
 * and the driver's native one, and that object becomes the proxy's invocation handler. A
 * ConnectionManager is attached before the proxy is returned. All instances share one static query
 * cache keyed by source name and SQL text, which a TaskManager prunes on a timer. Object names are
 * translated through a shared name map, and a source answers to its own name and to registered
 * aliases.
 */
package com.evdedex.sql;

import com.evdedex.EasyConnection;
import com.evdedex.core.TaskManager;
import com.evdedex.core.TaskRunnable;
import com.drariria.util.Numbers;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.DelegatingConnection;

public class GenericDataSource implements ConnectionTool {

	/**
	 * Built with new String so it has its own identity; the user checks compare with ==, so a
	 * caller passing an equal literal is still treated as a real user name.
	 */
	public static final String CON_NULL_USER_STR = new String(
			"CON_USER_STR_KINGLE");
	private static final int MAX_CACHE_LENGTH = 10000;
	private static final int CLEAN_INTERVAL = 60000;
	private static final Cache SQLCache;
	static {
		// System properties override the cache size and clean interval, with the constants as
		// fallbacks.
		int max = Numbers.toInt(
				System.getProperty("kingle.jdbc.cache.max"), MAX_CACHE_LENGTH);
		int interval = Numbers.toInt(
				System.getProperty("kingle.jdbc.cache.clean"), CLEAN_INTERVAL);
		// Runs once per class load, so every data source shares this cache and its single clean
		// task.
		SQLCache = new Cache(max);
		TaskManager manager = new TaskManager(SQLCache);
		manager.runNext(interval, interval);
	}
	private final String name;
	private final int simpleType;
	protected final DataSource ds;
	protected final ConnectionFactory factory;
	private final boolean isDBCP;
	/**
	 * Set lazily by the first getConnection from that connection's native class and reused for
	 * every later proxy.
	 */
	private Class[] faces = null;
	private ClassLoader loader = null;
	private final HashSet<String> aliases;
	/**
	 * Shared map from object names to replacement names, read by parseObjectName and written by
	 * setNameMap.
	 */
	private Map nameMap;

	GenericDataSource(String name, int type, DataSource ds,
			ConnectionFactory factory, Map nameMap) {
		aliases = new HashSet<String>();
		this.name = name;
		this.simpleType = type;
		this.ds = ds;
		this.factory = factory;
		this.nameMap=nameMap;
		// Decides the connection path for the object's lifetime; any DataSource that is not DBCP
		// is cast to OracleDataSource.
		isDBCP = (ds instanceof BasicDataSource);
	}

	public EasyConnection getConnection() throws SQLException {
		return getConnection(CON_NULL_USER_STR, null, null);
	}

	public EasyConnection getConnection(String user, String passwd)
			throws SQLException {
		return getConnection(user, passwd, null);
	}
	
	/**
	 * Stores the mapping under this source's own name in the shared map.
	 */
	public void setNameMap(String mapString){
		nameMap.put(name, mapString);
	}

	/**
	 * A null manager falls back to ConnectionManager.currentManager().
	 */
	EasyConnection getConnection(String user, String passwd, ConnectionManager cm) 
			throws SQLException {
		GenericConnection con;
		if (isDBCP) {
			con = getGenericConnectionFromDBCP(user, passwd);
		} else {
			con = getGenericConnection(user, passwd);
		}
		// Interfaces and class loader are filled only while unset, so the reflection walk is not
		// repeated for later connections.
		if (faces == null) {
			synchronized (this) {
				faces = getInterfaces(con.nativeConnection.getClass());
				loader = con.nativeConnection.getClass().getClassLoader();
			}
		}
		if(cm == null) cm = ConnectionManager.currentManager();
		con.setManager(cm);
		// EasyConnection is always first in faces, so this cast holds whatever the driver class
		// implements.
		return (EasyConnection) Proxy.newProxyInstance(loader, faces, con);
	}

	protected GenericConnection getGenericConnection(String user, String passwd)
			throws SQLException {
		OracleDataSource ods = (OracleDataSource) ds;
		Connection con;
		// Identity check against the marker: only the no-argument getConnection path uses the
		// source's default credentials.
		if (user == CON_NULL_USER_STR)
			con = ods.getConnection();
		else
			con = ods.getConnection(user, passwd);
		return factory.getConnection(con, con, this);
	}

	protected GenericConnection getGenericConnectionFromDBCP(String user,
			String passwd) throws SQLException {
		DelegatingConnection con;
		if (user == CON_NULL_USER_STR)
			con = (DelegatingConnection) ds.getConnection();
		else
			con = (DelegatingConnection) ds.getConnection(user, passwd);
		// The innermost delegate is passed as the native connection, so the proxy interfaces come
		// from the driver's class rather than DBCP's wrapper.
		return factory.getConnection(con, con.getInnermostDelegate(), this);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return ds.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		ds.setLogWriter(out);
	}

	public int getLoginTimeout() throws SQLException {
		return ds.getLoginTimeout();
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		ds.setLoginTimeout(seconds);
	}

	// ------------------------------Inter use methods----------------------------------------

	public int getType() {
		return simpleType;
	}

	public String parseObjectName(String name) {
		// Falls back to the name itself when the map has no entry.
		String rename = (String)nameMap.get(name);
		if(rename!=null) return rename;
		return name;
	}

	public boolean containsAlias(String name) {
		// The source's own name matches case-insensitively, but aliases must match exactly.
		if (this.name.equalsIgnoreCase(name))
			return true;
		return aliases.contains(name);
	}

	void addAliasName(String name) {
		aliases.add(name);
	}

	public String getConnectionName() {
		return name;
	}

	String parseSQL(String sql) {
		Boolean hasSchema = true;
		// Phoenix SQL is parsed without a schema prefix
		if(simpleType == EasyConnection.PHOENIX) hasSchema = false;
		return SQLParser.parse(sql.toCharArray(), this, hasSchema);
	}

	QueryCache getCache(String sql) {
		// The key prefixes the source name, so the same SQL on two sources gets separate entries;
		// a hit is marked with access() before it is returned.
		QueryCache c = SQLCache.getCache(name + ':' + sql);
		if (c != null)
			c.access();
		return c;
	}

	QueryCache newCache(String sql, String code, int[] type) {
		// Replaces any existing entry with the same source and SQL.
		QueryCache cache = new QueryCache(name + ':' + sql, code, type);
		SQLCache.setCache(cache);
		return cache;
	}

	DialResource getResource() {
		return EasyConnection.resource[simpleType];
	}

	// ------------------------------Private
	// Methods--------------------------------------------

	private static void toInterfaces(Class clazz, ArrayList<Class> list) {
		Class[] arr = clazz.getInterfaces();
		for (int i = 0; i < arr.length; i++) {
			list.add(arr[i]);
		}
		// Walks up the superclass chain and stops before java.lang.Object; interfaces shared by
		// several levels are added more than once.
		if (!"java.lang.Object".equals(clazz.getSuperclass().getName())) {
			toInterfaces(clazz.getSuperclass(), list);
		}
	}

	private static Class[] getInterfaces(Class clazz) {
		ArrayList<Class> list = new ArrayList<Class>();
		// Listed first so every proxy implements EasyConnection.
		list.add(EasyConnection.class);
		toInterfaces(clazz, list);
		Class[] faces = new Class[list.size()];
		list.toArray(faces);
		return faces;
	}

	/**
	 * Size-bounded store of QueryCache entries; reads and writes lock the map, and runTask trims
	 * it.
	 */
	private static final class Cache implements TaskRunnable {

		final HashMap<String, QueryCache> cacheMap;
		final int maxLength;

		Cache(int max) {
			cacheMap = new HashMap<String, QueryCache>();
			maxLength = max;
		}

		QueryCache getCache(String key) {
			synchronized (cacheMap) {
				return cacheMap.get(key);
			}
		}

		void setCache(QueryCache cache) {
			synchronized (cacheMap) {
				cacheMap.put(cache.key, cache);
			}
		}

		public void runTask() {
			// Nothing is pruned until the map holds at least maxLength entries; this size read is
			// taken without the lock.
			if (cacheMap.size() < maxLength)
				return;
			QueryCache[] caches;
			synchronized (cacheMap) {
				caches = new QueryCache[cacheMap.size()];
				cacheMap.values().toArray(caches);
			}
			// Entries are ordered by QueryCache's own ordering, and the first 70 percent of
			// maxLength are kept: with maxLength 10000 and 10000 entries, indexes 7000 to 9999,
			// that is 3000 entries, are removed.
			Arrays.sort(caches);
			synchronized (cacheMap) {
				for (int i = (int) (maxLength * 0.7); i < caches.length; i++) {
					cacheMap.remove(caches[i].key);
				}
			}
		}
	}

}
