/*
 * Drops or exports a right-frame object whose only table is object_base, matched on object_id.
 * drop runs it with the "delete" operation and getXML with "xml". Neither removes any factory
 * entry.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class RightFrameNode extends ObjectNode{
    private static final long serialVersionUID = 1L;

    public RightFrameNode(String objectId, String object_name, int object_type){
        super.id = objectId;
        super.name = object_name;
        super.type = object_type;
    }

    @Override
    public Hashtable<String,String> drop(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);

        return itemHash;
    }

    @Override
    public Hashtable<String,String> getXML(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray){
        // Export supplies no system or user id, so empty strings reach xmlCompile.
        itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");

        return itemHash;
    }

    private Hashtable<String,String> processObject(Connection conPlat, String type, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        String comment = "右框架定义";
        //对象定义
        itemHash = xmlCompile(conPlat, "object_base", "object_id", "RIGHT_FRAME_OBJ", this.id, type, comment, itemHash, installArray, systemId, userId);

        return itemHash;
    }
}
