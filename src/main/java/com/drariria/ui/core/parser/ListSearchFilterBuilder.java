/*
 * Builds the search-filter description for one list column as a JSON object holding a filter data
 * type under "type" and an editor config under "editor", where the editor's "xtype" names the
 * client-side input component. beforeDeal handles columns bound to a widget and returns false for
 * them, or true otherwise. The special-set and type handlers each fill the shared js object and
 * add any needed script names to libs. Many of them reuse defaultOperation or the Org, Dept, User,
 * Dict and Calendar parsers, and the GeoObject, BLOB and FileLink handlers set js to null instead.
 */
package com.drariria.ui.core.parser;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.database.SpecialSet;
import com.drariria.dictionary.Dict;
import com.drariria.dictionary.DictType;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Strings;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

import java.util.HashSet;

/**
 * ListSearchFilterBuilder
 *
 * 用于生成列表搜索过滤的Column的编辑器和Ext.ux.grid.FilterColumn的datatype
 *
 */
public class ListSearchFilterBuilder extends InputEditorBuilder {

    @Override
    protected boolean beforeDeal(Param param, Column c) throws Exception {
        //对于控件类型需要特殊处理
        String widgetId = ((InputColumn) c).getWidgetId();
        // An empty widget id becomes "-999" so the numeric test below passes and the column takes
        // the normal path; for example, "" turns into "-999", which is numeric, so the method
        // returns true.
        if (widgetId.equals(""))
            widgetId = "-999";
        // Only a non-numeric widget id leads to a widget lookup. The lookup below reads the id
        // from the column again, and that is the same value because an empty id never reaches this
        // branch.
        if (!Strings.isNumeric(widgetId)) {
            InputColumn lc = (InputColumn) c;
            Widget widget = WidgetFactory.getWidget(param.getConnection("plat"), lc.getWidgetId());
            // A widget that cannot be found stops the build with an Err that shows the missing id
            // and lists the steps for rebinding a widget.
            if (widget == null)
                throw new Err(Err.DEFINED_ERROR, "过滤条件中引用的控件（id:{0}）丢失。", new String[]{lc.getWidgetId()}, "<ol><li>1、返回应用管理->模块管理，找到当前模块需要引用的控件，查找丢失的那个（通常显示为控件id）。</li>" +
                        "<li>2、返回控件管理，重新定制丢失的控件。</li><li>3、返回模块管理，将新定制的控件重新绑定到模块上。</li></ol>");
            // This local set gathers only the libraries the widget editor needs and is stored on
            // js as "libs" through CoreUtils; it is separate from the libs used by the other
            // handlers.
            HashSet<String> libs = new HashSet<>();
            js.put("type", "widget");
            js.put("editor", WidgetParser.parseEditor(param, libs, null, null, widget));
            js.put("libs", CoreUtils.libsToString(libs));
            return false;
        }
        return true;
    }

    @Override
    protected void defaultOperation(Param param, Column c) throws Exception {
        InputColumn ic = (InputColumn) c;
        // setEditor first chooses an xtype from the control type, and the next line sets xtype to
        // "textfield", so this editor always carries textfield and the filter type is always
        // "string".
        JSONObject editorJS = setEditor(ic.getCtrlType(), new JSONObject());
        editorJS.put("xtype", "textfield");
        js.put("type", "string");
        js.put("editor", editorJS);
    }

    /**
     * 根据字段的控件类型设置编辑器
     * @param c 控件类型
     * @param editorJS 编辑器的json
     * @return  编辑器的json
     * @throws JSONException
     */
    protected JSONObject setEditor(CtrlType c, JSONObject editorJS) throws JSONException {
        // Maps four control types to their own Ext xtype and gives every other type "textfield". A
        // null control type makes the switch throw a NullPointerException.
        switch (c) {
            case TextArea:
                editorJS.put("xtype", "textarea");
                break;
            case DateField:
                editorJS.put("xtype", "datefield");
                break;
            case NumberField:
                editorJS.put("xtype", "numberfield");
                break;
            case ViewField:
                editorJS.put("xtype", "viewfield");
                break;
            default:
                editorJS.put("xtype", "textfield");
                break;
        }
        return editorJS;
    }

    @Override
    protected void SpecialSetAutoIncrease(Param param, Column c) throws Exception {
        // An auto-increment column is filtered with a number field that rejects decimals, and its
        // filter type is "numeric".
        JSONObject editorJS = new JSONObject();
        editorJS.put("xtype", "numberfield");
        editorJS.put("allowDecimals", false);
        js.put("type", "numeric");
        js.put("editor", editorJS);
    }

    @Override
    protected void SpecialSetRelatedUserIdSequence(Param param, Column c) throws Exception {
        JSONObject editorJS = new JSONObject();
        editorJS.put("xtype", "numberfield");
        editorJS.put("allowDecimals", false);
        js.put("type", "numeric");
        js.put("editor", editorJS);
    }

    @Override
    protected void SpecialSetCreatorOrgID(Param param, Column column) throws Exception {
        // Creator and operator organization ids use the same organization selector as a plain
        // org-id column.
        SpecialSetSelectOrgID(param, column);
    }

    @Override
    protected void SpecialSetOperatorOrgID(Param param, Column column) throws Exception {
        SpecialSetSelectOrgID(param, column);
    }

    @Override
    public void SpecialSetSelectOrgID(Param param, Column c) throws Exception {
        // The SelectOrg script is registered in libs; OrgParser uses the column id as the html id
        // and pname as the name, and adds textMode when the column is VARCHAR.
        libs.add("lib.SelectOrg.SelectOrg.jss");
        js.put("type", "combotree");
        js.put("editor", OrgParser.parseEditor(c.getDataType(), String.valueOf(c.getId()), c.getPname()));
    }

    @Override
    protected void SpecialSetCreatorDeptID(Param param, Column c) throws Exception {
        SpecialSetSelectDeptID(param, c);
    }

    @Override
    protected void SpecialSetOperatorDeptID(Param param, Column c) throws Exception {
        SpecialSetSelectDeptID(param, c);
    }

    @Override
    protected void SpecialSetSelectDeptID(Param param, Column c) throws Exception {
        // The department selector needs both the ComboTree and the SelectDept scripts. The "0"
        // passed to DeptParser is its fourth argument.
        libs.add("lib.ComboTree.ComboTree.jss");
        libs.add("lib.SelectDept.SelectDept.jss");
        js.put("type", "combotree");
        js.put("editor", DeptParser.parseEditor(c.getDataType(), String.valueOf(c.getId()), c.getPname(), "0"));
    }

    @Override
    protected void SpecialSetOperatorUserID(Param param, Column c) throws Exception {
        SpecialSetSelectUserID(param, c);
    }

    @Override
    protected void SpecialSetCreatorUserID(Param param, Column c) throws Exception {
        SpecialSetSelectUserID(param, c);
    }

    @Override
    protected void SpecialSetSelectUserID(Param param, Column c) throws Exception {
        // The user selector likewise needs the ComboTree and SelectUser scripts, and "0" is passed
        // to UserParser as its fourth argument.
        libs.add("lib.ComboTree.ComboTree.jss");
        libs.add("lib.SelectUser.SelectUser.jss");
        js.put("type", "combotree");
        js.put("editor", UserParser.parseEditor(c.getDataType(), String.valueOf(c.getId()), c.getPname(), "0"));
    }

    @Override
    protected void SpecialSetCreateDate(Param param, Column c) throws Exception {
        // Creation dates are filtered as "date" with an editable datefield in Y/m/d format. The
        // update-date, now and DATE handlers build the same config.
        JSONObject editorJS = new JSONObject();
        js.put("type", "date");
        editorJS.put("xtype", "datefield");
        editorJS.put("format", "Y/m/d");
        editorJS.put("readOnly", false);
        js.put("editor", editorJS);
    }

    @Override
    protected void SpecialSetUpdateDate(Param param, Column c) throws Exception {
        JSONObject editorJS = new JSONObject();
        js.put("type", "date");
        editorJS.put("xtype", "datefield");
        editorJS.put("format", "Y/m/d");
        editorJS.put("readOnly", false);
        js.put("editor", editorJS);
    }

    @Override
    protected void SpecialSetDateFormat(Param param, Column c) throws Exception {
        SpecialSet sp = c.getSpecialSet();
        // Only the three full date patterns get a plain datefield. Every other date format uses
        // the Calendar editor and adds the Calendar script, and CalendarParser receives the
        // column's special set and data type.
        if(sp == SpecialSet.YYYYMMDDHHMM || sp == SpecialSet.YYYYMMDDHHMMSS || sp == SpecialSet.YYYYMMDD){
            JSONObject editorJS = new JSONObject();
            js.put("type", "date");
            editorJS.put("xtype", "datefield");
            editorJS.put("format", "Y/m/d");
            editorJS.put("readOnly", false);
            js.put("editor", editorJS);
        } else{
            libs.add("lib.Calendar.Calendar.jss");
            js.put("type", "calendar");
            js.put("editor", CalendarParser.parseEditor(c.getSpecialSet(), c.getDataType()));
        }
    }

    @Override
    protected void SpecialSetRelatedPassword(Param param, Column c) throws Exception {
        js.put("xtype", "viewfield");
    }

    @Override
    protected void SpecialSetDict(Param param, Column c) throws Exception {
        // The dictionary comes from the column's option_id attribute and is loaded over the "plat"
        // connection. Only the two multi-level dictionary types add the DictType script.
        Dict dict = ((AttributeDict) c.getAttribute("option_id")).getDict(param.getConnection("plat"));
        InputColumn ic = (InputColumn) c;
        CtrlType type = ic.getCtrlType();
        if (dict.getType() == DictType.MULTI_EQUILONG_DICT || dict.getType() == DictType.MULTI_SLOPE_DICT)
            libs.add("lib.DictType.DictType.jss");
        js.put("type", "dict");
        js.put("editor", DictParser.parseEditor(String.valueOf(c.getId()), c.getPname(), dict, type, true));
    }

    @Override
    protected void SpecialSetIntegrateID(Param param, Column c) throws Exception {
        Attribute att = c.getAttribute("INTEGRATE_ID");
        // When the column has no INTEGRATE_ID attribute, js is left exactly as it was. Otherwise
        // the attribute value picks the integration whose editor is built over the "plat" object
        // from param.
        if (att != null) {
            js.put("type", "dict");
            js.put("editor", IntegrateParser.parseEditor(null, null, (Connection) param.getObject("plat"), att.getValue()));
        }
    }

    @Override
    protected void SpecialSetEffectiveTag(Param param, Column c) throws Exception {
        JSONObject editorJS = new JSONObject();
        // An effective-tag column is filtered as "boolean" with a checkbox editor.
        editorJS.put("xtype", "checkbox");
        js.put("editor", editorJS);
        js.put("type", "boolean");
    }

    @Override
    protected void SpecialSetFileSize(Param param, Column c) throws Exception {
        JSONObject editorJS = new JSONObject();
        editorJS.put("xtype", "numberfield");
        js.put("allowDecimals", false);
        js.put("type", "numeric");
        js.put("editor", editorJS);
    }

    @Override
    public void SpecialSetFileName(Param param, Column c) throws Exception {
        // File names are searched as plain text through defaultOperation.
        defaultOperation(param, c);

    }

    @Override
    public void SpecialSetFileType(Param param, Column c) throws Exception {
        defaultOperation(param, c);
    }

    @Override
    protected void SpecialSetGeoObject(Param param, Column c) throws Exception {
        // Setting js to null gives geometry columns no filter entry. BLOB and file-link columns
        // are handled the same way.
        js = null;
    }

    @Override
    protected void SpecialSetNow(Param param, Column c) throws Exception {
        JSONObject editorJS = new JSONObject();
        js.put("type", "date");
        editorJS.put("xtype", "datefield");
        editorJS.put("format", "Y/m/d");
        editorJS.put("readOnly", false);
        js.put("editor", editorJS);
    }

    @Override
    protected void SpecialSetSelectOrgName(Param param, Column column) throws Exception {
        // Org, dept and user name columns, random strings, colors and workflow signs all use the
        // plain text filter from defaultOperation.
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetOperatorOrgName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetCreatorOrgName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetCreatorDeptName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetCreatorUserName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetWorkflowSign(Param param, Column c) throws Exception {
        defaultOperation(param, c);
    }

    @Override
    protected void SpecialSetSelectColor(Param param, Column c) throws Exception {
        defaultOperation(param, c);
    }

    @Override
    protected void SpecialSetOperatorDeptName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetOperatorUserName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetRandomString(Param param, Column c) throws Exception {
        defaultOperation(param, c);
    }

    @Override
    protected void SpecialSetVaryRandomString(Param param, Column c) throws Exception {
        defaultOperation(param, c);
    }

    @Override
    protected void SpecialSetRelatedUserName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetRelatedRealName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetSelectDeptName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void SpecialSetSelectUserName(Param param, Column column) throws Exception {
        defaultOperation(param, column);
    }

    @Override
    protected void TypeCLOB(Param param, Column c) throws Exception {
        // CLOB content is searched as plain text.
        defaultOperation(param, c);
    }

    @Override
    protected void TypeBLOB(Param param, Column c) throws Exception {
        js = null;
    }

    @Override
    protected void SpecialSetFileLink(Param param, Column c) throws Exception {
        js = null;
    }

    @Override
    protected void TypeDATE(Param param, Column c) throws Exception {
        JSONObject editorJS = new JSONObject();
        js.put("type", "date");
        editorJS.put("xtype", "datefield");
        editorJS.put("format", "Y/m/d");
        editorJS.put("readOnly", false);
        js.put("editor", editorJS);
    }

    @Override
    protected void TypeFLOAT(Param param, Column c) throws Exception {
        JSONObject editorJS = new JSONObject();
        editorJS.put("xtype", "numberfield");
        js.put("allowDecimals", false);
        js.put("type", "numeric");
        js.put("editor", editorJS);
    }

    @Override
    protected void TypeINT(Param param, Column c) throws Exception {
        JSONObject editorJS = new JSONObject();
        editorJS.put("xtype", "numberfield");
        // The number editor's decimal precision is taken from the column's decimal digits.
        editorJS.put("decimalPrecision", c.getDecimalDigits());
        js.put("type", "numeric");
        js.put("editor", editorJS);
    }

}
