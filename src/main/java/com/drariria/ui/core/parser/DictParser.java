/*
 * Turns dictionary codes into display text and builds editor JSON for dictionary fields, using
 * static methods with no shared state. parseTable, parseText and parseCheckboxGroup all resolve
 * codes through Dict.getValue; the first two use the private text helper, which handles
 * comma-separated multi-select values one code at a time. parseEditor builds either a box group
 * with one item per option or a combo box backed by a local store of the dictionary's JavaScript
 * array. optionId picks the dictionary id for a field, and parseCheckboxGroup relies on it.
 */
package com.drariria.ui.core.parser;

import com.drariria.Connection;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.dictionary.Dict;
import com.drariria.dictionary.DictFactory;
import com.drariria.dictionary.DictType;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;
import com.drariria.util.json.JSObjectValue;

/**
 * 数据字典解析器
 */
public class DictParser {

    /**
     * 把字典列的代码替换为字典值和代码组成的text/value JSON；多选值(逗号分隔)的文字也用逗号连接。
     * 列上没有字典或字典找不到时表格不变。
     *
     * @param conPlat  平台连接
     * @param table    表格数据
     * @param colIndex 字段所在的列
     * @param c        字段(带option_id属性)
     * @return 表格数据
     */
    public static String[][] parseTable(Connection conPlat, String[][] table, int colIndex, Column c) {
        Attribute att = c.getAttribute("option_id");
        // A missing attribute also lands here, since instanceof is false for null.
        if (!(att instanceof AttributeDict))
            return table;
        Dict d = ((AttributeDict) att).getDict(conPlat);
        if (d == null)
            return table;
        // Cells are replaced in place, so the caller's array is changed as well as returned; every
        // row must have a non-null cell at colIndex, because text calls indexOf on it.
        for (int i = 0; i < table.length; i++) {
            table[i][colIndex] = CoreUtils.createTextValueJSON(text(d, table[i][colIndex]), table[i][colIndex]);
        }
        return table;
    }

    /**
     * 字典类型的编辑器解析
     *
     * @param id       html的id
     * @param name     html的name
     * @param d        字典
     * @param type     控件类型，复选框组和单选框组按字典项生成选项，其它(含null)为下拉框
     * @param readOnly 为true时下拉框只能选择，不能输入文字
     * @return html编辑器json，出错时为null
     */
    public static JSONObject parseEditor(String id, String name, Dict d, CtrlType type, boolean readOnly) {
        JSONObject js = new JSONObject();
        try {
            // Each option row gives its code (option[0]) as the submitted value and its text
            // (option[1]) as the label.
            if (type == CtrlType.CheckboxGroup || type == CtrlType.RadioGroup) {
                js.put("xtype", type == CtrlType.CheckboxGroup ? "checkboxgroup" : "radiogroup");
                JSONArray items = new JSONArray();
                for (String[] option : d.getOptionsArray()) {
                    JSONObject item = new JSONObject();
                    item.put("boxLabel", option[1]);
                    item.put("name", name);
                    item.put("inputValue", option[0]);
                    items.put(item);
                }
                js.put("items", items);
            } else {
                // 字典项为[代码,值,拼音首字母]，拼音首字母供输入时检索
                js.put("xtype", "combo");
                // The store's three fields line up with valueField "value" and displayField "text"
                // set below.
                js.put("store", new JSObjectValue("new Ext.data.SimpleStore({\"fields\":['value','text','py'],\"data\":"
                        + d.getJavascriptArray() + "})"));
                js.put("valueField", "value");
                js.put("displayField", "text");
                js.put("triggerAction", "all");
                // Local mode makes the combo filter the store it already holds instead of asking a
                // server.
                js.put("mode", "local");
                js.put("editable", !readOnly);
                if (name != null)
                    js.put("hiddenName", name);
            }
            // Only these two dictionary types carry their whole JSON along with the editor.
            if (d.getType() == DictType.MULTI_EQUILONG_DICT || d.getType() == DictType.MULTI_SLOPE_DICT)
                js.put("dict", d.getJSON());
            if (id != null)
                js.put("id", id);
            if (name != null)
                js.put("name", name);
        } catch (Exception e) {
            // Any exception, including a NullPointerException from a null d, gives null, so
            // callers must check the result.
            js = null;
        }
        return js;
    }

    /**
     * 把字典代码转换为字典值；字典找不到时返回原值，未知代码为空文字
     */
    public static String parseText(Connection conPlat, String optionId, String value) {
        Dict d = DictFactory.getInstance().getDict(conPlat, optionId);
        return d == null ? value : text(d, value);
    }

    /**
     * 字段所用字典的id: 输入字段上选定的字典优先于表字段绑定的字典
     */
    public static String optionId(Column c) {
        // An InputColumn with an empty option id falls back to the column's "option_id" attribute,
        // which must then be an AttributeDict or the cast fails.
        return c instanceof InputColumn && ((InputColumn) c).getOptionId().length() > 0 ? ((InputColumn) c).getOptionId()
                : ((AttributeDict) c.getAttribute("option_id")).getOptionId();
    }

    /**
     * 复选框组的值(逗号分隔的代码)转为每个选中项的text/value数组
     */
    public static JSONArray parseCheckboxGroup(Param param, Column c, String value) throws JSONException {
        JSONArray rets = new JSONArray();
        // Null or empty input gives an empty array, not a single entry for an empty code.
        if (value == null || value.length() == 0)
            return rets;
        Dict d = DictFactory.getInstance().getDict(param.getConnection("plat"), optionId(c));
        for (String code : value.split(",")) {
            // With no dictionary, each code stands as its own text.
            rets.put(new JSONValue(CoreUtils.createTextValueJSON(d == null ? code : d.getValue(code), code)));
        }
        return rets;
    }

    private static String text(Dict d, String value) {
        // A single code skips the builder. For "1,3" with 1→Red and 3→Blue the result is
        // "Red,Blue". split drops trailing empty pieces, so "1,3," gives the same result.
        if (value.indexOf(',') == -1)
            return d.getValue(value);
        StringBuilder sb = new StringBuilder();
        for (String code : value.split(",")) {
            // The separator depends on the builder's length, not on the position. Leading codes
            // whose text is empty therefore add no comma.
            if (sb.length() > 0)
                sb.append(',');
            sb.append(d.getValue(code));
        }
        return sb.toString();
    }
}
