/*
 * Drops or exports an object of this node type through a single xmlCompile call on object_base,
 * matched on object_id under the SCRAPERGROUP_OBJ prefix. drop uses the "delete" operation and
 * getXML uses "xml". Neither does any factory cleanup.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class ScraperGroupNode extends ObjectNode{
    private static final long serialVersionUID = 1L;

    public ScraperGroupNode(String objectId, String object_name, int object_type){
        super.id = objectId;
        super.name = object_name;
        super.type = object_type;
    }

    @Override
    public Hashtable<String,String> drop(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        // Only table rows are affected; unlike ProgramNode or QueryNode, no factory entry is
        // removed.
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
        String comment = "引擎组对象定义";
        //对象定义
        itemHash = xmlCompile(conPlat, "object_base", "object_id", "SCRAPERGROUP_OBJ", this.id, type, comment, itemHash, installArray, systemId, userId);

        return itemHash;
    }
}
