/*
 * Drops or exports a query object. It visits object_base and app_query keyed by this id, then
 * three detail tables keyed by the query id that the app_query step leaves in itemHash. drop first
 * removes this id from QueryExtendFactory and then processes the tables.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.bi.QueryExtendFactory;
import org.json.JSONArray;

import java.util.Hashtable;

public class QueryNode extends ObjectNode{
    private static final long serialVersionUID = 8815770455518844016L;

    public QueryNode(String objectId, String object_name, int object_type){
        super.id = objectId;
        super.name = object_name;
        super.type = object_type;
    }

    @Override
    public Hashtable<String,String> drop(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        // The removal happens before the tables are processed, so the entry is gone even if
        // processObject then fails.
        QueryExtendFactory.getInstance().remove(this.id);

        itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);

        return itemHash;
    }

    @Override
    public Hashtable<String,String> getXML(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray){
        // Export passes empty system and user ids through to xmlCompile.
        itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");

        return itemHash;
    }

    private Hashtable<String,String> processObject(Connection conPlat, String type, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        String comment = "查询对象定义";
        //对象定义
        itemHash = xmlCompile(conPlat, "object_base", "object_id", "QUERY_OBJ", this.id, type, comment, itemHash, installArray, systemId, userId);
        comment = "查询基础定义";
        //查询基础定义
        itemHash = xmlCompile(conPlat, "app_query", "query_id", "QUERY", this.id, type, comment, itemHash, installArray, systemId, userId);
        comment = "查询列定义";
        //查询列定义
        itemHash = xmlCompile(conPlat, "app_query_column", "query_id", "QUERY_COLUMN", itemHash.get("QUERY_QUERY_ID").toString(), type, comment, itemHash, installArray, systemId, userId);
        comment = "查询导入定义";
        //查询导入定义
        itemHash = xmlCompile(conPlat, "app_query_import", "query_id", "QUERY_IMPORT", itemHash.get("QUERY_QUERY_ID").toString(), type, comment, itemHash, installArray, systemId, userId);
        comment = "查询参数定义";
        //查询参数定义
        itemHash = xmlCompile(conPlat, "app_query_param", "query_id", "QUERY_PARAM", itemHash.get("QUERY_QUERY_ID").toString(), type, comment, itemHash, installArray, systemId, userId);

        return itemHash;
    }
}
