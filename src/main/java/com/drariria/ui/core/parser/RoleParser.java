package com.drariria.ui.core.parser;

import org.json.JSONObject;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Role;

/**
 * 角色解析器
 */
public class RoleParser {
    /**
     * 解析纯角色类型的表格数据
     *
     * @param table  表格数据
     * @param colnum 字段所在的列
     * @return 表格数据
     */
    public static String[][] parseTable(String[][] table, int colnum) {
        // Unlike OrgParser, each cell is replaced by the bare role name rather than a text/value
        // pair. The id is lost, and both empty and unknown ids become "".
        for (int i = 0; i < table.length; i++) {
            if (!table[i][colnum].equals("")) {
                Role role = CertManager.getRole(table[i][colnum]);
                table[i][colnum] = role == null ? "" : role.getRoleName();
            } else
                table[i][colnum] = "";
        }
        return table;
    }

    /**
     * 解析角色类型的html编辑器
     *
     * @param id     html的id
     * @param name   html的name
     * @param linkId 选中角色的id
     * @param topDeptId 最上级是部门id
     * @return 角色编辑器的json
     */
    public static JSONObject parseEditor(String id, String name, String linkId, String topDeptId) {
        JSONObject js = new JSONObject();
        // A null or empty top department id defaults to "0".
        if (topDeptId == null || topDeptId.equals(""))
            topDeptId = "0";
        try {
            js.put("xtype", "selectrole");
            js.put("deptId", topDeptId);
            if (id != null)
                js.put("id", id);
            if (name != null)
                js.put("name", name);
            if (linkId != null) {
                JSONObject val = new JSONObject();
                // An unknown linkId makes getRole return null here in the general case; the
                // display text is then left empty while the editor itself is still returned.
                Role role = CertManager.getRole(linkId);
                val.put("text", role == null ? "" : role.getRoleName());
                val.put("value", linkId);
                js.put("value", val);
            }
        } catch (Exception e) {
            js = null;
        }
        return js;
    }
    
    /**
     * 把角色的id转换为名称
     * @param value
     * @return 角色id对应的名称
     */
    public static String parseText(String value){
        Role role = CertManager.getRole(value);
        // An unknown id falls back to showing the raw id.
        return role == null ? value : role.getRoleName();
    }

}
