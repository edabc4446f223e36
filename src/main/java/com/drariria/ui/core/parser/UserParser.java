/*
 * Turns user ids into real names, both per table column and singly, and builds the descriptor for
 * a user-selection editor, with names resolved through CertManager.
 */
package com.drariria.ui.core.parser;

import com.drariria.database.DataType;
import com.drariria.ui.core.utils.CoreUtils;
import org.json.JSONObject;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;

public class UserParser {
    public static String[][] parseTable(String[][] table, int colIndex) {
        String text = "";
        User u;
        for (int i = 0; i < table.length; i++) {
            text = "";
            if(!table[i][colIndex].equals("")){
                u = CertManager.getUser(table[i][colIndex]);
                text = (u == null ? "" : u.getRealName());
            }
            // Each cell becomes a text/value JSON pairing the real name with the original id;
            // empty or unknown ids get empty text.
            table[i][colIndex] = CoreUtils.createTextValueJSON(text,table[i][colIndex]);
        }
        return table;
    }

    public static JSONObject parseEditor(DataType dataType,String id, String name,String topDeptId) {

        JSONObject js = new JSONObject();
        // A null or empty top department falls back to "0".
        if(topDeptId == null || topDeptId.equals(""))
            topDeptId = "0";
        try {
            // Only VARCHAR columns switch the editor into text mode.
            if (dataType == DataType.VARCHAR)
                 js.put("textMode", true);
            js.put("xtype", "selectuser");
            js.put("deptId", topDeptId);
            if(id != null)
                js.put("id",id);
            if(name != null)
                js.put("name",name);
        } catch (Exception e) {
            // Any failure while filling the descriptor yields null instead of a partial object.
            js = null;
        }
        return js;
    }

    public static String parseText(String userId){
        User u = CertManager.getUser(userId);
        return u == null ? userId : u.getRealName();
    }
}
