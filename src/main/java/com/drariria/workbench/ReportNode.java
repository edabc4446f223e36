/*
 * Drops or exports a report object through two xmlCompile steps, object_base and app_query_report,
 * both keyed by this id. Both drop and getXML remove this id from ReportFactory before the tables
 * are processed.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.bi.ReportFactory;
import org.json.JSONArray;

import java.util.Hashtable;

public class ReportNode extends ObjectNode{
    private static final long serialVersionUID = -8214659814791349748L;

    public ReportNode(String objectId, String object_name, int object_type){
        super.id = objectId;
        super.name = object_name;
        super.type = object_type;
    }

    @Override
    public Hashtable<String,String> drop(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        // Removal comes first, so the ReportFactory entry is gone even if processObject then
        // fails.
        ReportFactory.getInstance().remove(this.id + "");

        itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);

        return itemHash;
    }

    @Override
    public Hashtable<String,String> getXML(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray){
        // Export clears the ReportFactory entry for this id too, not only drop.
        ReportFactory.getInstance().remove(this.id + "");
        itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");

        return itemHash;
    }

    private Hashtable<String,String> processObject(Connection conPlat, String type, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        String comment = "报表对象定义";
        //对象定义
        itemHash = xmlCompile(conPlat, "object_base", "object_id", "REPORT_OBJ", this.id.toString(), type, comment, itemHash, installArray, systemId, userId);
        comment = "报表基础定义";
        //报表基础定义
        itemHash = xmlCompile(conPlat, "app_query_report", "report_id", "REPORT", this.id, type, comment, itemHash, installArray, systemId, userId);

        return itemHash;
    }
}
