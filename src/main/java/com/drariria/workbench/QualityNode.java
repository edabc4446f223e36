/*
 * Drops or exports a quality-control object by visiting four tables in order through the inherited
 * xmlCompile, threading itemHash through each call. drop also removes this id from the
 * QualityFactory instance once the tables have been processed.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.quality.QualityFactory;

import java.util.Hashtable;

public class QualityNode extends ObjectNode{
    private static final long serialVersionUID = 1L;

    public QualityNode(String objectId, String object_name, int object_type){
        super.id = objectId;
        super.name = object_name;
        super.type = object_type;
    }

    @Override
    public Hashtable<String,String> drop(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        // The QualityFactory removal runs only after processObject returns, so a failure here
        // leaves that entry in place.
        itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
        QualityFactory.getInstance().remove(this.id);

        return itemHash;
    }

    @Override
    public Hashtable<String,String> getXML(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray){
        // Export supplies no system or user id, so empty strings reach every xmlCompile call.
        itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");

        return itemHash;
    }

    private Hashtable<String,String> processObject(Connection conPlat, String type, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        String comment = "质控对象定义";
        //对象定义
        itemHash = xmlCompile(conPlat, "object_base", "object_id", "QUALITY_OBJ", this.id, type, comment, itemHash, installArray, systemId, userId);
        comment = "质控定义";
        //质控基础定义
        itemHash = xmlCompile(conPlat, "quality_base", "object_id", "QUALITY_BASE", this.id, type, comment, itemHash, installArray, systemId, userId);
        comment = "质控规则定义";
        //质控规则定义
        itemHash = xmlCompile(conPlat, "quality_rule", "quality_id", "QUALITY_RULE", this.id, type, comment, itemHash, installArray, systemId, userId);
        comment = "质控实例定义";
        //质控实例定义
        itemHash = xmlCompile(conPlat, "quality_instance", "object_id", "QUALITY_INSTANCE", this.id, type, comment, itemHash, installArray, systemId, userId);

        return itemHash;
    }
}
