/*
 * Keeps one process-wide cache of Report objects keyed by report id, so each template is loaded
 * once per id until it is removed or the cache is cleared. getReport reads the cache without
 * locking, then reads it again under the lock before building a Report, so concurrent callers
 * asking for a missing id build it only once.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class ReportFactory {
	private static ReportFactory instance = null;
	public static final  String RPTCache = "ReportCache";
	private Cache<String,Report> ReportCache;
	   
	private final Object lock ;
   
    public static synchronized ReportFactory getInstance(){
       	if (instance == null){
       		instance = new ReportFactory();
       	}
       	return instance;
    }
   
    private ReportFactory(){
       	CacheProvider cacheProvider = KingleSystem.getCacheProvider();
       	this.ReportCache = cacheProvider.createCache(ReportFactory.RPTCache);
       	lock = new Object();
    }
    
    public Report getReport(Connection conPlat,String report_id){	     
    	Report report = ReportCache.getElement(report_id);
       	if(report!=null){
       		return report;
       	}
       	
       	synchronized(lock){
       		report = ReportCache.getElement(report_id);
       		if(report!=null){
               	return report;
            }
       		
       		// Whatever the constructor produced is cached, including a Report whose load printed
       		// an error, and is returned until removed.
       		report = new Report(conPlat,report_id);
       		ReportCache.addElement(report_id,report);
            return report;
       	}
    }
   
    public void remove(String report_id){
    	synchronized(lock){
       		ReportCache.removeElement(report_id);
       	}
    }
   
    public void clear(){    	
        synchronized(lock){
           	if(ReportCache.getSize() != 0){
           		ReportCache.clear();
           	}
        }
    }
}
