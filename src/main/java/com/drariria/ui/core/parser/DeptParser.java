/*
 * Shows department ids as names through CertManager.getDept, for table cells and for single
 * values, and builds the select-department editor configuration. The table and the single value
 * differ when no department is found: a table cell shows empty text, while parseText returns the
 * id.
 */
package com.drariria.ui.core.parser;

import com.drariria.database.DataType;
import com.drariria.ui.core.utils.CoreUtils;
import org.json.JSONObject;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;

/**
 * 部门解析器
 */
public class DeptParser {

    /**
     * 解析纯部门类型的表格数据，单元格改写为部门名称和id组成的text/value JSON；
     * 空id或找不到的部门显示为空文字。
     *
     * @param table  表格数据
     * @param colnum 字段所在的列
     * @return 表格数据
     */
    public static String[][] parseTable(String[][] table, int colnum) {
        for (int i = 0; i < table.length; i++) {
            String text = "";
            // Empty ids skip the lookup. Cells must not be null, because equals is called on them.
            if (!table[i][colnum].equals("")) {
                Dept dept = CertManager.getDept(table[i][colnum]);
                text = dept == null ? "" : dept.getName();
            }
            // The id stays as the value beside the name text.
            table[i][colnum] = CoreUtils.createTextValueJSON(text, table[i][colnum]);
        }
        return table;
    }

    /**
     * 部门类型的编辑器解析
     *
     * @param dataType  字段类型，VARCHAR时以文字保存部门
     * @param id        html的id
     * @param name      html的name
     * @param topDeptId 最上级部门id，空时为"0"
     * @return html编辑器json，出错时为null
     */
    public static JSONObject parseEditor(DataType dataType, String id, String name, String topDeptId) {
        JSONObject js = new JSONObject();
        // A null or empty top department falls back to "0" as deptId.
        if (topDeptId == null || topDeptId.equals(""))
            topDeptId = "0";
        try {
            // textMode is set only for VARCHAR; for other types the key is absent.
            if (dataType == DataType.VARCHAR)
                js.put("textMode", true);
            js.put("xtype", "selectdept");
            js.put("deptId", topDeptId);
            if (id != null)
                js.put("id", id);
            if (name != null)
                js.put("name", name);
        } catch (Exception e) {
            js = null;
        }
        return js;
    }

    /**
     * 把部门id转换为部门名称，找不到时返回原id
     */
    public static String parseText(String value) {
        // Unlike parseTable, a department that is not found keeps its id as the text.
        Dept dept = CertManager.getDept(value);
        return dept == null ? value : dept.getName();
    }
}
