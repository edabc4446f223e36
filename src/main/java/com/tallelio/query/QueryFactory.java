/*
 * Keeps one shared instance that caches Query objects by id in a cache named by QRCache, taken
 * from the system cache provider. getQuery reads the cache without locking and, on a miss, checks
 * again under the lock before building a Query from the given connection. drop deletes a query
 * only when no other query imports it: it removes the query's rows from four tables in one
 * transaction and then evicts it from the cache. remove, clear and drop all change the cache under
 * the same lock.
 */
package com.tallelio.query;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.util.Arr;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.sql.SQLException;

/**
 * 描述:Query 工厂类
 */
public final class QueryFactory {
    private static QueryFactory instance = null;
    public static final String QRCache = "QueryCache";
    private Cache<String,Query> queryCache;
    private final Object lock;

    /**
     * synchronized, so concurrent first callers still create only one instance, and with it one
     * cache.
     */
    public static synchronized QueryFactory getInstance() {
       if(instance == null) {
            instance = new QueryFactory();
        }
      return instance;
    }
    private QueryFactory(){
       CacheProvider cp = KingleSystem.getCacheProvider();
       queryCache = cp.createCache(QRCache);
       lock = new Object();
    }
    public Query getQuery(Connection con,String queryID){
        Query q = this.queryCache.getElement(queryID);
        if(q != null)return q;
        // A second lookup under the lock is needed because another thread may have added this id
        // after the first read; without it two Query objects could be built and the later one
        // would replace the earlier.
        synchronized (lock) {
            q = this.queryCache.getElement(queryID);
            if(q != null)return q;
            q = new Query(con,queryID);
             this.queryCache.addElement(queryID, q);
        }
        return q;
    }
    public void remove(String queryId) {
        synchronized (lock) {
            queryCache.removeElement(queryId);
        }
    }
    public String[] drop(Connection con,String queryID,String userId){
        // Finds the names of queries whose import entry equals the id wrapped in brackets, e.g.
        // "[42]".
        String sql = "select a.query_name from $[plat].app_query a,$[plat].app_query_import b where a.query_id=b.query_id and import_name=?";
        String importers[][] = con.get(sql, new String[]{"["+queryID+"]"});
        ObjectNode on = ObjectManager.getObject(queryID+"");
        String appid = on.upTo(0).getId();
        // When other queries import this one, their names are returned and nothing is deleted; a
        // null return means the delete went through.
        if(importers.length != 0){
            return Arr.getColumn(importers, 0);
        }
        synchronized (lock) {
            boolean autoCommit = false;
            // The caller's mode is saved so finally can restore it; if reading it fails, false is
            // assumed.
            try{autoCommit = con.getAutoCommit();}catch(SQLException ex){}
            try{
                con.setAutoCommit(false);
                con.exec("delete from $[plat].app_query where query_id=?", new String[]{queryID+""},con,appid,userId);
                con.exec("delete from $[plat].app_query_column where query_id=?", new String[]{queryID+""},con,appid,userId);
                con.exec("delete from $[plat].app_query_import where query_id=?", new String[]{queryID+""},con,appid,userId);
                con.exec("delete from $[plat].app_query_param where query_id=?", new String[]{queryID+""},con,appid,userId);
                if(autoCommit)con.commit();
                // The query leaves the cache only after all four deletes succeed, so a failed drop
                // keeps the cached Query.
                this.queryCache.removeElement(queryID);
            }catch(Exception ex){
                // Any failure rolls back, ignores errors from the rollback itself, and is rethrown
                // with the query id.
                try{con.rollback();}catch(Exception ex2){}
                throw new KingleException("删除失败",ex,"Query删除失败:"+queryID);
            }finally{
                try{con.setAutoCommit(autoCommit);}catch(Exception ex){}
            }
        }
        return null;
    }
    public void clear() {
        synchronized(this.lock) {
            if (this.queryCache.getSize() != 0L) {
                this.queryCache.clear();
            }
        }
    }
}
