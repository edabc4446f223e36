/*
 * Keeps one connection manager per thread and tracks the connections that thread has opened.
 * currentManager creates the manager on demand and binds it to the thread. The getConnection
 * overloads return an open connection already held, unless told to create one, and otherwise fetch
 * a new one from the data source managers. Those managers are static, shared across all threads,
 * and loaded from KingleSystem on first use. commit, rollback and close act only on the name-based
 * list, not on the dynamic map. release closes that list but leaves the manager bound to the
 * thread, so the thread gets the same, now empty, manager back.
 */
package com.evdedex.sql;

import com.mongodb.DB;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleSystem;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

/**
 * 连接管理器,该类的实例不存在独立的使用必要。该类将多个连接归纳为一个集合统一管理。
 * 目前该类支持通过连接别名来查找连接,例如连接没占用此别名则返回null,否则为一个已打开的连接;
 *
 */
@SuppressWarnings("rawtypes")
public class ConnectionManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger("com.evdedex.connection");

	/**
	 * Holds at most one manager per thread. currentManager(true) creates it on the first call from
	 * each thread.
	 */
	private static final ThreadLocal<ConnectionManager> tcm = new ThreadLocal<ConnectionManager>();

	/**
	 * This is static, so every manager in every thread shares the same instance once it has been
	 * loaded.
	 */
	private static DataSourceManager dsm = null;

	private static DataSourceManager nosqlDsm = null;
	
	public static ConnectionManager currentManager() {
		return currentManager(true);
	}

	/**
	 * With create set to false this returns null when the thread has no manager yet, and no
	 * manager is bound.
	 */
	public static ConnectionManager currentManager(boolean create) {
		ConnectionManager cm = tcm.get();
		if (cm == null && create) {
			tcm.set(cm = new ConnectionManager());
		}
		return cm;
	}

	public static void release() {
		ConnectionManager cm = tcm.get();
		if (cm != null) {
			cm.close();
		}
	}

	/**
	 * Connections found by name or alias go into cache. Duplicates are possible, and lookups
	 * return the earliest open match. dynamicCache is keyed by "name:url:maped". For example, name
	 * "db", url "u" and maped null give the key "db:u:null".
	 */
	ArrayList<EasyConnection> cache = new ArrayList<EasyConnection>();
	HashMap<String,EasyConnection> dynamicCache = new HashMap<String,EasyConnection>();
	
	
	private ConnectionManager() {
	}

	public DataSourceManager getDataSourceManager() {
		if (dsm == null) {
			dsm = KingleSystem.getDataSourceManager();
		}
		return dsm;
	}

	public DataSourceManager getNoSQLDataSourceManager() {
		if (nosqlDsm == null) {
			nosqlDsm = KingleSystem.getNoSQLDataSourceManager();
		}
		return nosqlDsm;
	}
	
	/**
	 * Uses the CON_NULL_USER_STR user with a null password, and allows reuse of a cached
	 * connection.
	 */
	public EasyConnection getConnection(String name) throws SQLException {
		return getConnection(name, GenericDataSource.CON_NULL_USER_STR, null, false);
	}
	
	public EasyConnection getConnection(String name, boolean create) throws SQLException {
		return getConnection(name, GenericDataSource.CON_NULL_USER_STR, null, create);
	}

	/**
	 * Expects a NoSQL source to exist for this name, and passes the name to it again.
	 */
	public DB getMongoDB(String name) {
		if (nosqlDsm == null) {
			nosqlDsm = KingleSystem.getNoSQLDataSourceManager();
		}
		NoSQLDataSource noSqlDataSource = nosqlDsm.getNoSqlDataSource(name);
		return noSqlDataSource.getMongoDB(name);
	}

	public Jedis getJedis(String name) {
		if (nosqlDsm == null) {
			nosqlDsm = KingleSystem.getNoSQLDataSourceManager();
		}
		NoSQLDataSource noSqlDataSource = nosqlDsm.getNoSqlDataSource(name);
		return noSqlDataSource.getJedis();
	}
	
	/** 根据连接名(或此连接名在系统中的别名)获得连接，如同一个连接多次获取，则获取上次的连接 */
	public EasyConnection getConnection(String name, String user, String passwd, boolean create) throws SQLException {
		if (dsm == null) {
			dsm = KingleSystem.getDataSourceManager();
		}

		// 如果允许从缓存中查找,则查找并返回一个已经存在的连接
		// 同一个容器下循环使用一个连接
		if (!create) {
			// Linear scan in insertion order. Closed connections stay in the list and are skipped,
			// not removed.
			int n = cache.size();
			EasyConnection con;
			for (int i = 0; i < n; i++) {
				con = cache.get(i);
				if (con.containsAlias(name) && !con.isClosed()) {
					log.fine("同一个容器下循环使用一个连接:" + con);
					return con;
				}
			}
		}
		System.out.println(name+"==="+user+"===="+"******");
		// Reached when create is true or no open match exists. The new connection is always
		// appended, so later lookups by alias still find the earliest open one.
		EasyConnection con = dsm.getDataSource(name).getConnection(user, passwd, this);
		cache.add(con);
		return con;
	}

	/**
	 * 根据连接信息动态生成连接
	 * @param name 连接名-连接别名由连接名关联
	 * @param url 连接URL
	 * @param user 登录名
	 * @param passwd 登录密码
	 * @param maped 映射
	 * @param create 是否永远创建新连接
	 * @return 连接
	 * @throws SQLException java.sql.SQLException
	 */
	public EasyConnection getConnection(String name, String url, String user, String passwd, String maped, boolean create) throws Exception {
		// 查找数据源管理器
		if (dsm == null) {
			dsm = KingleSystem.getDataSourceManager();
		}
		// 如果允许从缓存中查找,则查找并返回一个已经存在的连接
		// 同一个容器下循环使用一个连接
		if (!create) {
			// A null url or maped becomes the text "null" in the key, so it still matches on later
			// calls.
			if (dynamicCache.containsKey(name+":"+url+":"+maped)) {
				EasyConnection con = dynamicCache.get(name+":"+url+":"+maped);
				if (!con.isClosed()) {
					return dynamicCache.get(name+":"+url+":"+maped);
				}
			}
		}
		// 动态获取连接
		GenericDataSource gds = dsm.getDynamicDataSource(name,url, user, passwd, maped);
		// 获取连接
		EasyConnection con = gds.getConnection(GenericDataSource.CON_NULL_USER_STR, null, this);
		// Replaces any earlier entry under the same key. That connection is then no longer held by
		// this manager.
		dynamicCache.put(name+":"+url+":"+maped, con);
		return con;
	}

	/**
	 * 根据连接信息动态生成连接
	 * @param type 类型
	 * @param className 驱动类
	 * @param name 连接名-连接别名由连接名关联
	 * @param url 连接URL
	 * @param user 登录名
	 * @param passwd 登录密码
	 * @param maped 映射
	 * @param create 是否永远创建新连接
	 * @return 连接
	 * @throws SQLException java.sql.SQLException
	 * @throws Exception java.lang.Exception
	 */
	public EasyConnection getConnection(String type,String className,String name,String url, String user, String passwd, String maped, boolean create) throws Exception {
		// 查找数据源管理器
		if (dsm == null) {
			dsm = KingleSystem.getDataSourceManager();
		}
		// 如果允许从缓存中查找,则查找并返回一个已经存在的连接
		// 同一个容器下循环使用一个连接
		if (!create) {
			// Uses the same key as the five-argument overload, so type and className play no part
			// in reuse. A cached connection is returned even if it was made with another driver.
			if (dynamicCache.containsKey(name+":"+url+":"+maped)) {
				EasyConnection con = dynamicCache.get(name+":"+url+":"+maped);
				if (!con.isClosed()) {
					return dynamicCache.get(name+":"+url+":"+maped);
				}
			}
		}
		// 动态获取连接
		GenericDataSource gds = dsm.getDynamicDataSource(type,className,name,url,user, passwd, maped);
		// 获取连接
		EasyConnection con = gds.getConnection(GenericDataSource.CON_NULL_USER_STR, null, this);
		dynamicCache.put(name+":"+url+":"+maped, con);
		return con;
	}

	
	/**
	 * Compares both the connection name and its mapped name from DataSourceFactory, ignoring case.
	 * Returns null when nothing matches. A closed connection can be returned.
	 */
	public EasyConnection getConnectionByAlias(String alias) {
		int len = cache.size();
		EasyConnection con;
		for (int i = 0; i < len; i++) {
			con = cache.get(i);
			String mappedName = DataSourceFactory.getConnectionMap(con.getConnectionName());
			if(con.getConnectionName().equalsIgnoreCase(alias) ||mappedName.equalsIgnoreCase(alias)){
				return con;
			}
		}
		return null;
	}

	void releaseConnection(Object con) {
		int len = cache.size();
		for (int i = 0; i < len; i++) {
			// Decrementing i and len after a removal rescans the element that shifted into slot i,
			// so every entry equal to con is removed.
			if (con.equals(cache.get(i))) {
				cache.remove(i);
				i--;
				len--;
			}
		}
	}

	/**
	 * 返回当前容器下管理的所有连接并清除所有缓存
	 * 
	 * @return 当前系统的连接
	 */
	public EasyConnection[] clear() {
		// Copies the list before clearing it, so the caller keeps the connections while the
		// manager no longer tracks them.
		EasyConnection[] arr = new EasyConnection[cache.size()];
		cache.toArray(arr);
		cache.clear();
		return arr;
	}

	public void commit() {
		int len = cache.size();
		EasyConnection con;
		for (int i = 0; i < len; i++) {
			con = cache.get(i);
			try {
				// Auto-commit connections are skipped. A failure on one connection is logged, and
				// the loop moves on to the rest.
				if (!con.isClosed() && !con.getAutoCommit()) {
					con.commit();
				}
			} catch (SQLException e) {
				log.log(Level.WARNING, "数据提交时出现错误!", e);
			}
		}
	}

	public void rollback() {
		int len = cache.size();
		EasyConnection con;
		for (int i = 0; i < len; i++) {
			con = cache.get(i);
			try {
				if (!con.isClosed() && !con.getAutoCommit()) {
					// Logs one info line for each connection rolled back.
					con.rollback();
					log.info("当前线程中所有连接成功回滚。");
				}
			} catch (SQLException e) {
				log.log(Level.WARNING, "数据回滚时出现错误!", e);
			}
		}
	}

	public void close() {
		// Clears first, so the list is empty even if closing throws. Throwable is caught, so one
		// failing close does not stop the others.
		EasyConnection[] arr = clear();
		EasyConnection con;
		for (int i = 0; i < arr.length; i++) {
			con = arr[i];
			try {
				if (!con.isClosed()) {
					con.close();
				}
			} catch (Throwable e) {
				log.log(Level.WARNING, "数据连接关闭时出现错误!", e);
			}
		}
	}
}
