/*
 * Caches, per widget, a map from a code to its display text, read from the widget's table in the
 * database. getBoxText checks the cache without locking and rechecks it under the lock. On a miss
 * it loads the whole map through getBoxMap and stores it. remove and clear drop entries under the
 * same lock, so they cannot interleave with a load.
 */
package com.drariria.ui.core.utils;

import com.drariria.Connection;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.util.HashMap;

/**
 * 缓存节点缓存实例
 */
public class BoxSelectFactory {

	
	/**
	 * Set once by getInstance and never reset.
	 */
	public static BoxSelectFactory instance=null;
	
    public static final  String MDLCache = "boxSelectCache";
    
    /*
     * 缓存对象
     */
    private Cache<String,HashMap<String, String>> boxSelectCache;
    
    /**
     * Serialises loading, removal and clearing. Lookups that hit the cache skip it.
     */
    private final Object lock;
    
    /**
     * Synchronized so that concurrent first calls create only one instance and one backing cache.
     */
    public synchronized static BoxSelectFactory getInstance(){
    	if(instance==null){
    		instance=new BoxSelectFactory();
    	}
    	return instance;
    }
    
    private BoxSelectFactory(){
        CacheProvider cacheProvider = KingleSystem.getCacheProvider();
        boxSelectCache = cacheProvider.<String,HashMap<String, String>>createCache(MDLCache);
        lock = new Object();
    }
    
    
    public String getBoxText(String widgetId,String code){
    	HashMap<String, String> boxMap=boxSelectCache.getElement(widgetId);
    	if(boxMap!=null && boxMap.containsKey(code)){
    		return boxMap.get(code);
    	}
    	// The second check inside the lock keeps two threads that missed together from both
    	// querying the database.
    	synchronized (lock) {
    		boxMap=boxSelectCache.getElement(widgetId);
    		if(boxMap!=null && boxMap.containsKey(code)){
        		return boxMap.get(code);
        	}
    		// A code missing from an already cached map also causes a full reload, which replaces
    		// the cached map.
    		boxMap=getBoxMap(widgetId);
    		boxSelectCache.addElement(widgetId, boxMap);
    		if(boxMap.containsKey(code)){
    			return boxMap.get(code);
    		}
		}
    	// An unknown code yields an empty string, not null.
    	return "";
    }
    
    /**
     * Selects the widget's export columns, in their listed order, followed by its title column
     * from the widget's first table.
     */
    public HashMap<String, String> getBoxMap(String widgetId){
    	HashMap<String, String> boxMap=new HashMap<String, String>();
    	try {
			// Widget metadata comes from the "plat" connection, while the data rows come from the
			// table's own database link.
			Connection conPlat=new Connection(ConnectionManager.currentManager().getConnection("plat"));
			Widget wid=WidgetFactory.getWidget(conPlat,widgetId);
			MetaTable mt=MetaFactory.getObject(wid.getTab1Id());
			StringBuilder pname = new StringBuilder(50);
			// With no export columns only the title is selected, so every row gets the key "" and
			// the last row read wins.
			if(wid.getExportColumn()!=null){
	    		String[] exportSplit=wid.getExportColumn().split(",");
	    		for(int k=0;k<exportSplit.length;k++){
	    			CoreUtils.appendSelect(pname, mt.getColumn(exportSplit[k]));
	    			pname.append(",");
	    		}
	    	}
    		String dbLink=mt.getDblink();
    		Connection conApp=new Connection(ConnectionManager.currentManager().getConnection(dbLink));
    		CoreUtils.appendSelect(pname, mt.getColumn(wid.getTitleitem()));
    		StringBuilder sql = new StringBuilder(pname.length() + 100);
    		sql.append("select ").append(pname).append(" from ").append(mt.getName()).append(" a ");
            String[][] groups = conApp.get(sql.toString(), new String[0]);
            // 除最后一列外的各列以"::"拼成键, 最后一列为显示文本
            for(int i = 0;i < groups.length;i++){
            	// Example: export columns "A,B" and a row ["1","x","Name"] give the key "1::x"
            	// mapped to "Name".
            	StringBuffer sbf=new StringBuffer(20);
                int j = 0;
                for(;j < groups[i].length - 1;j++){
                	if(j>0)
                		sbf.append("::");
                	sbf.append(groups[i][j]);
                }
                // After the loop, j points at the last column, which is the title value. Repeated
                // keys keep the value from the later row.
                boxMap.put(sbf.toString(), groups[i][j]);
            }
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load box values for widget " + widgetId, e);
		}
    	// Only a fully loaded map is returned; any failure is thrown to the caller and nothing
    	// is cached by getBoxText.
    	return boxMap;
    }
    /**
     * 根据接点ID删除其缓存
     * @param moduleId
     */
    public void remove(String moduleId){
    	synchronized (lock) {
    		//删除缓存
            boxSelectCache.removeElement(moduleId);
   	    }
    }
    
    /**
     * 将所有节点的缓存清空
     */
    public void clear(){
    	// Empties the cache only if it holds entries. Later lookups then reload each widget on
    	// demand.
    	synchronized (lock) {
    		//清空缓存
            if(boxSelectCache.getSize()!=0){
            	boxSelectCache.clear();
            }
        }
    }
    
}
