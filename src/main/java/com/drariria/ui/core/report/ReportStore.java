package com.drariria.ui.core.report;

import net.sf.jasperreports.engine.JasperPrint;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A report store controlled actually reports runs result.
 */
public class ReportStore {

	/**
	 * Singleton Parten
	 */
	public static ReportStore instance = null;

	/**
	 * Holds one filled print per "userId-objectId" key, so the prints live until they are removed
	 * or cleared.
	 */
	private final HashMap<String, JasperPrint> reportCache = new HashMap();
	
	private final Object lock = new Object();

	public synchronized static ReportStore getInstance() {
		if (instance == null) {
			instance = new ReportStore();
		}
		return instance;
	}
	
	private ReportStore() {
	}

    /**
     * @param key userId-objectId
     */
    public void putReportPrint(String key,JasperPrint rp){
    	synchronized(lock){
    		reportCache.put(key, rp);
         }   
    }

    /**
     * @param key userId-objectId
     */
    public JasperPrint getReportPrint(String key) {
          // The first read takes the lock, so it cannot run while another thread is changing the
          // HashMap; the locked second read is used only on a miss.
          JasperPrint rp;
          synchronized(lock){
              rp = reportCache.get(key);
          }
          if (rp != null) {
              return rp;
          }
         synchronized(lock){
              rp = reportCache.get(key);
              if (rp != null) {
                  return rp;
              }
              return null;
         }
    }
    
    public void remove(String key){
    	synchronized(lock){
    		reportCache.remove(key);
    	}
    }
    
    public void clear(String userId){
    	synchronized(lock){
    		Iterator<String> iter = reportCache.keySet().iterator();
    		 while (iter.hasNext()) {
    			 String key = iter.next();
    		    // Matching is by the "userId-" prefix, so clearing user "1" does not remove the
    		    // entries of user "12".
    		    if(key.startsWith(userId + "-")){
    		    	iter.remove();
    		    }
    		 }
    	}
    }
}
