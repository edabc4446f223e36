/*
 * Caches per-tag counters from the portalet_count table in a HashMap and increments them. getCount
 * reads the map under the lock, then rechecks it and on a miss reads the row, storing 0 for a
 * missing row or for the ID "undefined" without querying. addCount inserts or increments the row
 * under the lock, and bumps the cached value only when one is already cached.
 */
package com.drariria.bi;

import com.drariria.Connection;

import java.util.HashMap;

public final class tagFactory { 
	  
	private static tagFactory instance = null;
	   
	/**
	 * A plain HashMap, so every read and write of it goes through lock.
	 */
	private final HashMap tagCache;
	   
	private final Object lock ;
   
	public static synchronized tagFactory getInstance(){
	       	if (instance == null){
	       		instance = new tagFactory();
	       	}
	       	return instance;
	}   
	private tagFactory(){
	       	
	       	this.tagCache = new HashMap();
	       	
	       	lock = new Object();
	}
	
	public int getCount(Connection con,String ID){
		int count = 0;
		Object countObj;
		synchronized(lock){
			countObj = tagCache.get(ID);
		}
       	if(countObj!=null){
       		// The map holds Integer values; parsing their text gives the same number back.
       		count = Integer.parseInt(countObj.toString());
       		return count;
       	}
       	
       	synchronized(lock){
       		countObj = tagCache.get(ID);
       		if(tagCache.get(ID)!=null){
               	count = Integer.parseInt(countObj.toString());
               	return count;
            }
       		
       		//从数据库取
       		if(!ID.equals("undefined")){
       			String[] countArr = con.getRow("select count from $[plat].portalet_count where tag_id=?",
       					new String[]{ID+""}); 		
           		if(countArr==null){
           			count = 0;
           		}else{
           			count = Integer.parseInt(countArr[0]);
           		}
       		}else{
       			count = 0;
       		}
       		
       		// A zero is cached as well, so the table is not read again for this tag until the
       		// process restarts; addCount then bumps the cached zero like any other value.
       		tagCache.put(ID,count);
            return count;
       	}
	}
	
	public void addCount(Connection con,String ID){
		synchronized(lock){
       	
			String[] countArr = con.getRow("select count from $[plat].portalet_count where tag_id=?",
					new String[]{ID+""});
       		
       		if(countArr==null){
       			// A tag with no row starts at 1, counting this call.
       			con.exec("insert into $[plat].portalet_count (count,tag_id) values(?,?)", new String[]{"1",ID+""});
       		}else{
       			con.exec("update $[plat].portalet_count set count=count+1  where tag_id=?",new String[]{ID+""});
       		}
       		
       		Object countObj = tagCache.get(ID);
       		// An uncached tag is left alone here and read fresh from the table on its next
       		// getCount.
       		if(tagCache.get(ID)!=null){
               	int count = Integer.parseInt(countObj.toString());
               	tagCache.put(ID,count+1);
            }       		
       	}		
	}
}
