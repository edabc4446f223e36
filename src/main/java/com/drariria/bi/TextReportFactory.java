/*
 * Keeps one process-wide cache of TextReport objects keyed by report id, so each is built once per
 * id until removed or cleared. getTextReport reads the cache without locking, then reads it again
 * under the lock before constructing, so two threads asking for the same missing id build only one
 * object; remove and clear take that same lock.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class TextReportFactory {
	private static TextReportFactory instance = null;
	public static final  String TXTRPTCache = "TextReportCache";
	private Cache<String,TextReport> TextReportCache;
	   
	private final Object lock ;
   
    public static synchronized TextReportFactory getInstance(){
       	if (instance == null){
       		instance = new TextReportFactory();
       	}
       	return instance;
    }
   
    private TextReportFactory(){
       	CacheProvider cacheProvider = KingleSystem.getCacheProvider();
       	this.TextReportCache = cacheProvider.createCache(TextReportFactory.TXTRPTCache);
       	lock = new Object();
    }
    
    public TextReport getTextReport(Connection conPlat,String report_id){	     
    	TextReport textReport =  TextReportCache.getElement(report_id);
       	if(textReport!=null){
       		return textReport;
       	}
       	
       	synchronized(lock){
       		textReport =  TextReportCache.getElement(report_id);
       		if(textReport!=null){
               	return textReport;
            }
       		
       		// The new object is cached before return, whatever state its constructor left it in.
       		textReport = new TextReport(conPlat,report_id);
       		TextReportCache.addElement(report_id,textReport);
            return textReport;
       	}
    }
   
    public void remove(String report_id){
    	synchronized(lock){
       		TextReportCache.removeElement(report_id);
       	}
    }
   
    public void clear(){    	
        synchronized(lock){
           	if(TextReportCache.getSize() != 0){
           		TextReportCache.clear();
           	}
        }
    }
}
