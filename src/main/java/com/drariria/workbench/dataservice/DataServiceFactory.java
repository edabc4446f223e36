/*
 * Builds DataService objects from platform tables and keeps them in a named cache from the system
 * cache provider, beside a lazily built map between service paths and ids. getDataService reads
 * the base row, then the group's access mode and its IP or department/role rules, then either
 * table and column mappings or a format template. It caches the result only when the object tree
 * knows the service. The path cache is filled once in both directions, and remove discards it so
 * the next lookup rebuilds it.
 */
package com.drariria.workbench.dataservice;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.HashMap;

public class DataServiceFactory {
	private static DataServiceFactory instance = new DataServiceFactory();
	public static final String DSCache="DataServiceCache";
	public static final String DUCache="DataUrlCache";
	/**数据服务cache**/
	private Cache<String, DataService> cache = null;
	/**数据服务地址cache**/
	private Cache<String,String> URICache=null;
	/**
	 * Serialises loading of missing services into the service cache.
	 */
	private Object URLLock=null;
	/**
	 * Guards the one-time build of the path cache.
	 */
	private Object URILock=null;
	
	public static DataServiceFactory getInstance() {
		return instance;
	}
	
	public DataServiceFactory(){
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		cache =cacheProvider.createCache(DSCache);
		URLLock=new Object();
		URILock=new Object();
	}
	
	/**
	 * The key has the form system/application/physical name as built in getURICache; an unknown
	 * path returns null.
	 */
	public DataService getUrlDataService(Connection conPlat, String url) {
		 String objectIdString=getURICache( conPlat).getElement(url);
		 if(objectIdString==null)
			 return null;
		 else
			 return getDataService(conPlat,objectIdString);
	}
	
	
	
	
	public DataService[] getAllDataService(Connection conPlat){
		// Loads every listed service, so a single misconfigured entry makes the whole call throw.
		String[][] baseInfo = conPlat.get("select object_id from $[plat].data_service",new String[] {});
		DataService[] dataServices=new DataService[baseInfo.length];
		for(int i=0;i<baseInfo.length;i++){
			dataServices[i]=getDataService(conPlat,baseInfo[i][0]);			
		}	
		return dataServices;
		
	}
	
	
	/** *//**
	 * 创建DataService对象
	 * @param conPlat 平台库的数据库连接
	 * @param objectId 数据服务对象的Id
	 * @return DataService 创建好的数据服务对象
	 * @throws Err
	 */
	public DataService getDataService(Connection conPlat, String objectId) {
		DataService result =cache.getElement(objectId);
		try{
			// The entry is removed right after it is read, so a cached object serves one later
			// call, and the call after that reloads it from the database.
			cache.removeElement(objectId);
		}catch(Exception e){}
		if (result == null) {
			synchronized (URLLock) {
				result =cache.getElement(objectId);
				// Rechecked under the lock so a thread that waited does not load the same service
				// again.
				if (result == null) {
					String[] baseInfo = conPlat.getRow("select logic_name, physical_name, service_type, interface_type, data_pattern,"
									+"is_client,server_address,source_type,source_object,service_method,event_name "
									+ "from $[plat].data_service where object_id=?",new String[] { objectId });
					if (baseInfo == null || baseInfo.length == 0)
						throw new Err(Err.OPERATION_ERROR, "数据库中未找到数据服务(" + objectId + ")！");
					result = new DataService(objectId,baseInfo);
					// Services with no node in the object tree are returned without access rules,
					// mappings or template, and are not cached.
					ObjectNode dataNode=ObjectManager.getObject(objectId);
					if(dataNode!=null){
						ObjectNode parentNode=dataNode.getParent();
						String groupId=parentNode.getId();
						String[] parentInfo=conPlat.getRow("select AUTHER_MODE  "
								+ "from $[plat].DATASERVICE_GROUP WHERE OBJECT_ID=?",new String[] { groupId });
						result.setAuthMode(parentInfo[0]);
						// The group's mode "1" requires IP rules and "2" requires department/role
						// rules; any other value adds no rules.
						if(parentInfo[0].equals("1")){
							String[][] auth=conPlat.get("select auth_string, ip_address "
									+ "from $[plat].dataservice_ip_auth where object_id=?",new String[] { groupId });
							if(auth==null||auth.length==0 ) throw new Err(Err.OPERATION_ERROR, "未设定数据服务(" + objectId + ")的权限！");
							result.setIPAuth(auth);
						}else if(parentInfo[0].equals("2")){
							String[][] auth=conPlat.get("select deptid,roleid from $[plat].dataservice_usr_auth where object_id=?",
									new String[] { groupId });
							if(auth==null||auth.length==0 ) throw new Err(Err.OPERATION_ERROR, "未设定数据服务(" + objectId + ")的权限！");
							result.setUserAuth(auth);
						}
						// With source type (index 7) "0", data pattern (index 4) "2" loads a
						// format template; any other pattern loads the ordered source list and
						// each source's column mappings keyed by source id.
						if(!baseInfo[4].equals("2")&&baseInfo[7].equals("0")){
							String[][] tableMap = conPlat.get("select source_id, source_name,index_id"
									+" from $[plat].dataservice_map "
									+"  where object_id=? order by index_id",
									new String[]{objectId});
							if(tableMap==null||tableMap.length==0) throw new Err(Err.OPERATION_ERROR,"未设定数据服("+objectId+")的数据源！");
							HashMap<String,String[][]> dataMap=new HashMap();
							result.setSourceMap(tableMap);
							for(int i=0;i<tableMap.length;i++){
								String[][] mapDetail = conPlat.get("select  data_column, map_name"
										+ " from $[plat].dataservice_map_detail "
										+" where object_id=? and index_id=?",
								new String[] { objectId,tableMap[i][2] });
								dataMap.put(tableMap[i][0],mapDetail);
								result.setDataMap(dataMap);
							}
						}else if(baseInfo[4].equals("2")&&baseInfo[7].equals("0")){
							Object[] templates = conPlat.getLarge("select  format_template "
										+ " from $[plat].data_service "
										+" where object_id=?",
								new String[] { objectId });
							if(templates==null||templates.length==0) throw new Err(Err.OPERATION_ERROR,"未设定数据服("+objectId+")的模板定义！");
							result.setTemplate(templates[0].toString());
						}
						// A non-empty event name has its service event loaded, with surrounding
						// spaces trimmed.
						if(!result.getEventName().equals(""))
							ServiceEvent.loadServiceEvent(conPlat, objectId,result.getEventName().trim());
						cache.addElement(objectId,result);
					}
				}
			}
		} 
		return result;
	}
	
	
	public void remove(String objectId){
		try{
			cache.removeElement(objectId);
		}catch(Exception e){
		}
		// Dropping the path cache makes the next lookup rebuild it from the database.
		URICache=null;
	}
	
	public String getURI(Connection conPlat,String objectId) {
		return getURICache(conPlat).getElement(objectId);
	}
	
	private Cache<String,String> getURICache(Connection con){
		if(URICache==null){
			synchronized (URILock) {
				if(URICache==null){
					Cache<String,String> uriCache=KingleSystem.getCacheProvider().createCache(DUCache);
					try{
						// Only services with is_client 'false' are listed; row (sys, app, svc, 42)
						// maps "sys/app/svc" to "42" and "42" back to "sys/app/svc".
						String[][] uriRows=con.get("select a.system_pname,b.appphy_name,e.physical_name,e.object_id " +
									"from $[plat].system_base a,$[plat].application_base b," +
									"$[plat].object_base c,$[plat].object_base d ," +
									"$[plat].data_service e,$[plat].object_base f "+
									"where e.is_client='false' and  " +
									"b.system_id=c.object_id and " +
									"c.parent_id=d.object_id and " +
									"d.parent_id=a.system_id and " +
									"e.object_id=f.object_id and " +
									"f.parent_id=b.object_id");
						if(uriRows!=null&&uriRows.length>0){
							for(String[] row:uriRows){
								uriCache.addElement(row[0]+"/"+row[1]+"/"+row[2], row[3]);
								uriCache.addElement(row[3], row[0]+"/"+row[1]+"/"+row[2]);
							}
						}
					}catch (Exception e) {
						// A query failure is printed and the empty cache is still installed, so
						// lookups return null until remove clears it.
						e.printStackTrace();
					}
					URICache=uriCache;
				}
			}
		}
		return URICache;
	}
}
