/*
 * Turns organization ids into display names and builds selectorg editor configs, looking each
 * organization up through CertManager.getOrganization. parseTable rewrites one column of the table
 * in place as text/value JSON, and parseText returns only the name.
 */
package com.drariria.ui.core.parser;

import com.drariria.database.DataType;
import com.drariria.ui.core.utils.CoreUtils;
import org.json.JSONObject;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Organization;

/**
 * 组织解析器
 */
public class OrgParser {

    /**
     * 解析纯组织类型的表格数据
     *
     * @param table  表格数据
     * @param colnum 字段所在的列
     * @return 表格数据
     */
    public static String[][] parseTable(String[][] table, int colnum) {
        // Each cell is replaced in place. An empty id skips the lookup and gets empty text, an
        // unknown id also gets empty text, and the original id is kept as the value.
        for (int i = 0; i < table.length; i++) {
            String text = "";
            if (!table[i][colnum].equals("")) {
                Organization organization = CertManager.getOrganization(table[i][colnum]);
                text = organization == null ? "" : organization.getName();
            }
            table[i][colnum] = CoreUtils.createTextValueJSON(text, table[i][colnum]);
        }
        return table;
    }

    /**
     * 组织类型的编辑器解析
     *
     * @param id   html的id
     * @param name html的name
     * @return html编辑器json
     */
    public static JSONObject parseEditor(DataType dataType, String id, String name) {
        JSONObject js = new JSONObject();
        try {
            // VARCHAR columns get textMode.
            if (dataType == DataType.VARCHAR) {
                js.put("textMode", true);
            }
            js.put("xtype", "selectorg");
            if (id != null)
                js.put("id", id);
            if (name != null)
                js.put("name", name);
        } catch (Exception e) {
            // If building the JSON fails, null is returned.
            js = null;
        }
        return js;
    }

    /**
     * 把本类型值转换为文字描述
     * @param value 特殊组件的id值
     * @return  用来在单元格中显示用户看得懂的内容
     */
    public static String parseText(String value){
        Organization org = CertManager.getOrganization(value);
        // An unknown id is returned unchanged.
        return org == null ? value : org.getName();
    }
}
