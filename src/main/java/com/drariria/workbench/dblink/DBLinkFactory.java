/*
 * Keeps one process-wide cache of DBLink objects, created from the platform cache provider under
 * the name DBLinkCache. Lookups try the cache first. On a miss they build the link from the
 * platform database inside a lock, so two threads do not both load it. loadDBLink fills the cache
 * in bulk keyed by object_id, and removal and clearing take the same lock as loading.
 */
package com.drariria.workbench.dblink;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;
import java.util.Collection;

public class DBLinkFactory {
	public static DBLinkFactory instance = null;
	public static final String DBCache = "DBLinkCache";
	
	private Cache<String,DBLink> DBLinkCache;
	private final Object lock;
	
	/**
	 * Synchronized so that concurrent first calls create only one factory and therefore one cache.
	 */
	public static synchronized DBLinkFactory getInstance(){
		if(instance == null){
			instance = new DBLinkFactory(); 
		}
		return instance;
	}
	
	private DBLinkFactory(){
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		this.DBLinkCache = cacheProvider.createCache(DBCache);
		lock = new Object(); 
	}
	
	public void addDBLink(DBLink dbLink){
		this.DBLinkCache.addElement(dbLink.getDbLinkId(), dbLink);
	}
	
	/**
	 * Returns null only when opening the plat connection throws SQLException. The cache is checked
	 * again under the lock because another thread may have added the entry since the first check.
	 * On a miss, the DBLink constructor matches the argument against dblink_name, and the result
	 * is cached under that same argument even when no row matched and its fields are null. The
	 * connection is opened before the cache check and closed in finally on every path.
	 */
	public DBLink getDBLink(String dbLinkId){
		DBLink dbLink = null;
		Connection con = null;
		ConnectionManager cm = ConnectionManager.currentManager();
		try{
			con = new Connection(cm.getConnection("plat"));
			dbLink = DBLinkCache.getElement(dbLinkId);
			if(dbLink!=null){
				return dbLink;
			}
			synchronized(this.lock){
				dbLink = DBLinkCache.getElement(dbLinkId);
				if(dbLink!=null){
					return dbLink;
				}
				dbLink = new DBLink(con,dbLinkId);
				DBLinkCache.addElement(dbLinkId,dbLink);
				return dbLink;
			}
		}catch(SQLException e){
			return null;
		}finally{
			try {
				if(con!=null&&!con.isClosed()){
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Entries are keyed by object_id, the key addDBLink also uses, and overwrite any cached entry
	 * with the same id. Entries whose ids are no longer in the table stay cached. A SQLException
	 * is printed and leaves the cache unchanged.
	 */
	public void loadDBLink(){
		Connection con = null;
		ConnectionManager cm = ConnectionManager.currentManager();
		try{
			con = new Connection(cm.getConnection("plat"));
			String[][] rs = con.get("select object_id," +
					"logic_name," +
					"dblink_name," +
					"link_type," +
					"db_type," +
					"url," +
					"username," +
					"passwd," +
					"note from $[plat].sys_database",new String[]{});
			synchronized(this.lock){
				for(int i=0;i<rs.length;i++){
					DBLink dbLink = new DBLink(rs[i][0],
							 rs[i][1],
							 rs[i][2],
							 rs[i][3],
							 rs[i][4],
							 rs[i][5],
							 rs[i][6],
							 rs[i][7],
							 rs[i][8]);
					DBLinkCache.addElement(rs[i][0],dbLink);
				}
			}
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			try {
				if(con!=null&&!con.isClosed()){
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public DBLink[] getAllDBLink(){
		// The array is sized from the key count before the values are read; if the cache changes
		// between the two reads, toArray allocates a larger array or pads the end with null.
		DBLink[] dblinks = new DBLink[DBLinkCache.keySet().size()];
		Collection<DBLink> dbCollection = this.DBLinkCache.values();
		return dbCollection.toArray(dblinks);
	}
	
	public void remove(String dbLinkId){
		synchronized(this.lock){
			DBLinkCache.removeElement(dbLinkId);
		}
	}
	
	public void clear(){
		synchronized(this.lock){
			if(DBLinkCache.getSize()!=0){
				DBLinkCache.clear();
			}
		}
	}
}
