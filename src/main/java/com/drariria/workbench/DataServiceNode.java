/*
 * Handles one data service and its mappings: the object base, data_service, dataservice_map and
 * dataservice_map_detail rows, all keyed by object_id with this node's id. processObject chains
 * four xmlCompile calls, each taking the map the one before returned. drop runs them in delete
 * mode and then removes the service from DataServiceFactory; getXML runs them in xml mode with
 * empty system and user ids.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.dataservice.DataServiceFactory;

import java.util.Hashtable;

public class DataServiceNode extends ObjectNode {
 private static final long serialVersionUID = 6711614999437674154L;

	public DataServiceNode(String objectId, String object_name, int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}
	
	@Override
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray,String systemId,String userId) {
		itemHash = processObject(conPlat,"delete",itemHash,installArray,systemId,userId);
		// The service is removed from the cache only after the rows are processed, so an exception
		// during processing leaves the cached service in place.
		DataServiceFactory dsf = DataServiceFactory.getInstance();
		dsf.remove(String.valueOf(this.id));
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray) {
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}
	
	
	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId, String userId) {
		String comment = "基础对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "DATA_SERVICE_OBJ", this.id, type, comment, itemHash, installArray, systemId, userId);
		
		comment = "数据服务对象定义";
		itemHash = xmlCompile(conPlat, "data_service", "object_id", "DATA_SERVICE", this.id, type, comment, itemHash, installArray, systemId, userId);
		
		comment = "数据服务对象映射定义";
		itemHash = xmlCompile(conPlat, "dataservice_map", "object_id", "DATASERVICE_MAP", this.id, type, comment, itemHash, installArray, systemId, userId);
		
		// The map detail rows reuse the comment text of the map step.
		comment = "数据服务对象映射定义";
		itemHash = xmlCompile(conPlat, "dataservice_map_detail", "object_id", "DATASERVICE_MAP_DETAIL", this.id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}
}
