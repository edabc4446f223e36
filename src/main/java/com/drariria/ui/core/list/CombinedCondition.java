/*
 * Turns the saved search-condition rows of a program or widget into client search editors, and
 * turns submitted or default search values back into SQL WHERE text. A constructor loads the
 * condition rows for one object, either shared or per user, and works out the object's main table.
 * processCondtionEditor must run before addCondition can use defaults, because it records the
 * default value pairs and their operators that addCondition later reads. addCondition parses the
 * submitted JSON filters and checks each operator against the known operator tables and configured
 * rows. For a column outside the main table it adds that table through mkSqlTable, which shares
 * the tableLastAlias counter with it.
 */
package com.drariria.ui.core.list;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.parser.ListSearchBuilder;
import com.drariria.ui.core.parser.ListSearchFilterBuilder;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.DefaultValue;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSObjectValue;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Holds one object's condition rows plus the caches built from them; the default-value maps and
 * defaultOperatorMap are filled by processCondtionEditor and read by addCondition on the same
 * instance.
 */
public class CombinedCondition {

    /**
     * Maps an object id to flat default pairs (item id, raw default text); blankArray is stored as
     * a marker meaning registered with no defaults.
     */
    HashMap<String, String[]> defaultMap = null;
    /**
     * Same layout as defaultMap, but used by instances built with the user constructor, where
     * defaultMap stays null.
     */
    HashMap<String, String[]> userDefaultMap = null;
    /**
     * Compared by identity in addCondition, so only this exact instance counts as "no defaults";
     * any other empty array would not.
     */
    public static String[] blankArray = new String[0];

    /**
     * One row per ctrl_condition record in seq order, columns: 0 tabitem_id, 1 tab_id, 2 operator,
     * 3 title, 4 default value, 5 widget_id, 6 control type, 7 extension JSON.
     */
    public String[][] conditionArray = null;
    public String id = "0";

    /**
     * Keyed by the row index as a string, so entries stay aligned with conditionArray even for
     * rows skipped later.
     */
    HashMap<String, String> operatorMap = null; //操作符操作符的映射操作符保存用户查询方式
    /**
     * Keyed by the even index of a default pair inside defList (0, 2, 4, ...), so addCondition's i
     * += 2 loop can look up the operator for pair i.
     */
    private HashMap<String, String> defaultOperatorMap = new HashMap<String, String>();
    /**
     * Table id that decides in addCondition whether a filtered column is read through alias "a" or
     * needs a joined table.
     */
    private String mainTable = "";
    /**
     * Data-type key to operator-to-label map; checkOperator only reads the keys of every inner
     * map, so the accepted operators are the union across all types.
     */
    HashMap<String, HashMap<String, String>> operatorNameMap = new HashMap<String, HashMap<String, String>>();
    HashMap<String, String> operatorDetailMap = new HashMap<String, String>();

    /**
     * Loads the shared condition rows for object Id; the operator tables filled here exist only
     * for instances built this way.
     */
    public CombinedCondition(Connection con, String Id) {
        //不同大类对应的操作符号与中文名对应关系
        operatorDetailMap.put("=", "等于");
        operatorDetailMap.put(">", "大于");
        operatorDetailMap.put(">=", "大于或等于");
        operatorDetailMap.put("<", "小于");
        operatorDetailMap.put("<=", "小于或等于");
        operatorDetailMap.put("!=", "不等于");
        operatorDetailMap.put("IS NULL", "为空");
        operatorDetailMap.put("IS NOT NULL", "不为空");
        operatorNameMap.put("int", operatorDetailMap);

        // A fresh map starts here, so the int labels above stay unchanged by the puts that follow.
        operatorDetailMap = new HashMap<String, String>();
        operatorDetailMap.put("=", "等于");
        operatorDetailMap.put(">", "大于");
        operatorDetailMap.put(">=", "大于或等于");
        operatorDetailMap.put("<", "小于");
        operatorDetailMap.put("<=", "小于或等于");
        operatorDetailMap.put("!=", "不等于");
        operatorDetailMap.put("IS NULL", "为空");
        operatorDetailMap.put("IS NOT NULL", "不为空");
        operatorNameMap.put("float", operatorDetailMap);

        operatorDetailMap.put("=", "等于");
        operatorDetailMap.put("!=", "不等于");
        operatorDetailMap.put("IS NULL", "为空");
        operatorDetailMap.put("IS NOT NULL", "不为空");
        operatorNameMap.put("unknown", operatorDetailMap);

        operatorDetailMap.put("like", "包含");
        operatorDetailMap.put("not like", "不包含");
        operatorDetailMap.put("=", "等于");
        operatorDetailMap.put("!=", "不等于");
        operatorDetailMap.put("IS NULL", "为空");
        operatorDetailMap.put("IS NOT NULL", "不为空");

        operatorNameMap.put("varchar", operatorDetailMap);

        operatorDetailMap.put("=", "等于");
        operatorDetailMap.put(">", "晚于");
        operatorDetailMap.put(">=", "晚于或等于");
        operatorDetailMap.put("<", "早于");
        operatorDetailMap.put("<=", "早于或等于");
        operatorDetailMap.put("!=", "不等于");
        operatorDetailMap.put("IS NULL", "为空");
        operatorDetailMap.put("IS NOT NULL", "不为空");
        operatorNameMap.put("date", operatorDetailMap);
        // Field initializers run before the constructor body, so this "a" replaces the empty
        // initial value of tableLastAlias; joins in mkSqlTable always refer to the main table as
        // "a".
        tableLastAlias = "a";

        this.id = Id;
        defaultMap = new HashMap<String, String[]>();
        operatorMap = new HashMap<String, String>();

        // The object's node type picks where the main table comes from: type 7 reads it from the
        // Program, any other type from the Widget's first table.
        ObjectNode objNode = ObjectManager.getObject(Id);
        int objType = objNode.getType();
        if (objType == 7) {
            Program prg = ProgramFactory.getInstance().getProgram(con, Id);
            mainTable = prg.getTabId();
        } else {
            Widget wid = WidgetFactory.getWidget(con, Id);
            mainTable = wid.getTab1Id();
        }

        // The column order of this select fixes the indices used on conditionArray throughout the
        // class.
        conditionArray = con
                .get(
                        "select  tabitem_id,tab_id,condition_type,title,default_value,widget_id,ctrl_type,extension from $[plat].ctrl_condition where object_id=? order by seq",
                        new String[]{Id},0);
    }

    /**
     * Per-user variant: the id becomes "Id_userId", rows come from conCert filtered by user, and
     * operatorNameMap is left empty, so checkOperator accepts only operators found in these rows.
     */
    public CombinedCondition(Connection con, Connection conCert, String Id,
            String userId) {
        this.id = Id + "_" + userId;
        userDefaultMap = new HashMap<String, String[]>();
        operatorMap = new HashMap<String, String>();
        tableLastAlias = "a";

        ObjectNode objNode = ObjectManager.getObject(Id);
        int objType = objNode.getType();
        if (objType == 7) {
            Program prg = ProgramFactory.getInstance().getProgram(con, Id);
            mainTable = prg.getTabId();
        } else {
            Widget wid = WidgetFactory.getWidget(con, Id);
            mainTable = wid.getTab1Id();
        }

        conditionArray = conCert
                .get(
                        "select  tabitem_id,tab_id,condition_type,title,default_value,widget_id,ctrl_type,extension  from $[plat].ctrl_condition where object_id=? and user_id=? order by seq",
                        new String[]{Id, userId},0);
    }

    /**
     * 刷新广大类缓存
     * 
     */
    public void rebuildMap(Connection conPlat) {
        // Resets the entry under this.id, not under an object id passed by the caller, to the
        // no-defaults marker.
        defaultMap.put(this.id, this.blankArray);
    }

    /**
     * 刷新广大类缓存用户缓存
     * 
     */
    public void rebuildUserMap(Connection conPlat) {
        // Counterpart of rebuildMap for the per-user cache.
        userDefaultMap.put(this.id, this.blankArray);
    }

    /**
     * Builds one editor JSON per usable condition row, merges the client libraries they need,
     * publishes both into fixed under "searchEditor", and stores the rows' default pairs under
     * objectId for addCondition.
     */
    public void processCondtionEditor(List list, Param param,
            Connection conPlat, String objectId, JSONPart fixed, Boolean isUser)
            throws Err {
        // With no rows nothing is written to fixed and no defaults are stored.
        if (conditionArray != null && conditionArray.length > 0) {
            JSONArray editors = new JSONArray();
            JSONObject js;
            String libString;
            ArrayList<String> defList = null;
            MetaColumn mc;
            // Passed into each builder and replaced with what the builder returns, so libraries
            // gather in first-seen order without duplicates.
            LinkedHashSet<String> libs=new LinkedHashSet<String>();
            try {
                libString = "";
                int i = 0;
                for (; i < conditionArray.length; i++) {
                    // The metadata item id is table id, delimiter, column id; it is also sent to
                    // the client as xtitleList.
                    String itemId = conditionArray[i][1] + MetaFactory.idDelimiter
                            + conditionArray[i][0];
                	// Recorded before the metadata check so a row with an unknown column still
                	// takes its index slot.
                	operatorMap.put(i + "", conditionArray[i][2]);
                    mc = MetaFactory.getColumn(itemId);
                    if (mc == null) {
                        continue;
                    }
                    String paramType = conditionArray[i][5];
                    if (paramType.equals("")) {
                        paramType = "0";
                    }

                    // The operator "undefined" marks a filter-style condition handled by
                    // ListSearchFilterBuilder in the else branch; every other operator gets a
                    // search editor.
                    if (!conditionArray[i][2].equals("undefined")) {
                        // IS NULL and IS NOT NULL need no input value, so they get a bare checkbox
                        // instead of a built editor.
                        if (!conditionArray[i][2].trim().equals("IS NULL")
                                && !conditionArray[i][2].trim().equals(
                                        "IS NOT NULL")) {
                            ListSearchBuilder sep = new ListSearchBuilder();
                            sep.setLib(libs);
                            sep.setJSON(new JSONObject());
                            CtrlType ctrlType = CtrlType
                                    .parseCtrlType( conditionArray[i][6]);
                            InputColumn tempCol = new InputColumn(itemId,
                                    conditionArray[i][3], ctrlType,  200,
                                    conditionArray[i][5], conditionArray[i][4],
                                    conditionArray[i][7]);
                            sep.deal(param, tempCol);
                            js = sep.getJSON();
                            libs=sep.getLib();
                        } else {
                            js = new JSONObject();
                            js.put("xtype", "checkbox");
                        }
                        if (js != null) {
                            // Set after the builder runs, so these keys replace any the builder
                            // produced; the extension keys applied below replace these in turn.
                            js.put("fieldLabel", conditionArray[i][3]);
                            js.put("name", mc.getPname());
                            js.put("operator", conditionArray[i][2]);
                            js.put("xtitleList", itemId);

                            // An empty default means no value; for a non-empty one the client gets
                            // the resolved value, while defList keeps the raw text so addCondition
                            // can resolve it again with the request's own param.
                            if (conditionArray[i][4].length() > 0) {
                                String tempValue = DefaultValue.getInstance()
                                        .replace(param.getObject("lanbeza"),
                                                conditionArray[i][4]);
                                if (defList == null) {
                                    defList = new ArrayList<String>(6);
                                }
                                // Taken before the two adds, so the first default gets key "0",
                                // the second "2"; for example defaults on rows 1 and 3 give
                                // defList [item1, d1, item3, d3] with operators under "0" and "2".
                                defaultOperatorMap.put(defList.size() + "", conditionArray[i][2]);
                                defList.add(itemId);
                                defList.add(conditionArray[i][4]);
                                js.put("value", tempValue);
                                list.setDefautParam(mc.getPname(),
                                        tempValue);
                            }
                            // Extension JSON is copied key by key onto the editor; the strings
                            // "true" and "false" in any case become booleans, so {"hidden":"TRUE"}
                            // yields hidden=true, and any other value stays a string.
                            if (!conditionArray[i][7].equals("")) {
                                JSONObject extConfig = new JSONObject(conditionArray[i][7]);
                                Iterator<String> iterator = extConfig.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String val = extConfig.getString(key);
                                    if (val.equalsIgnoreCase("false")) {
                                        js.put(key, false);
                                        continue;
                                    }
                                    if (val.equalsIgnoreCase("true")) {
                                        js.put(key, true);
                                        continue;
                                    }
                                    js.put(key, val);
                                }
                            }
                            editors.put(js);
                        }
                    } else {
                        // 如果操作符为undefined主要时筛选条件
                        ListSearchFilterBuilder sep = new ListSearchFilterBuilder();
                        sep.setJSON(new JSONObject());
                        sep.setLib(libs);
                        CtrlType ctrlType = CtrlType
                                .parseCtrlType( conditionArray[i][6]);
                        InputColumn tempCol = new InputColumn(itemId,
                                conditionArray[i][3], ctrlType,  200,
                                conditionArray[i][5], conditionArray[i][4],
                                conditionArray[i][7]);

                        sep.deal(param, tempCol);
                        js = sep.getJSON();
                        libs=sep.getLib();
                        if (js != null) {
                            js.put("fieldLabel", conditionArray[i][3]);
                            // Named from the InputColumn, not from the metadata column as in the
                            // other branch.
                            js.put("name", tempCol.getPname());
                            js.put("xtitleList", itemId);
                            js.put("operator", conditionArray[i][2]);
                            if (conditionArray[i][4].length() > 0) {
                                String tempValue = DefaultValue.getInstance()
                                        .replace(param.getObject("lanbeza"),
                                                conditionArray[i][4]);
                                if (defList == null) {
                                    defList = new ArrayList<String>(6);
                                }
                                defaultOperatorMap.put(defList.size() + "", conditionArray[i][2]);
                                defList.add(itemId);
                                defList.add(conditionArray[i][4]);
                                js.put("value", tempValue);
                            }
                            // Combined columns get the text-extracting renderer; otherwise the
                            // column's special setting picks it, and a plain DATE column with no
                            // special setting uses the full year-month-day format.
                            if (tempCol.isCombine()) {
                                js.put("renderer", new JSObjectValue(
                                        "Ext.util.Format.extractText"));
                            } else {
                                SpecialSet sp = tempCol.getSpecialSet();
                                if (sp == SpecialSet.FileSize) {
                                    js.put("renderer", new JSObjectValue(
                                            "Ext.util.Format.fileSize"));
                                } else if (sp == SpecialSet.Now
                                        || sp == SpecialSet.CreateDate
                                        || sp == SpecialSet.UpdateDate
                                        || (sp == SpecialSet.NoSpecialSet && tempCol
                                                .getDataType() == DataType.DATE)) {
                                    js.put("renderer", new JSObjectValue(
                                            "Ext.util.Format.dateRenderer('Y年m月d日')"));
                                } else if (sp == SpecialSet.YYYYMM) {
                                    js.put("renderer", new JSObjectValue(
                                            "Ext.util.Format.dateRenderer('Y年m月')"));
                                } else if (sp == SpecialSet.YYYY) {
                                    js.put("renderer", new JSObjectValue(
                                            "Ext.util.Format.dateRenderer('Y年')"));
                                } else {
                                    // An empty renderer is still sent so the key is always present
                                    // for filter editors.
                                    js.put("renderer", "");
                                }
                            }
                            if (!conditionArray[i][7].equals("")) {
                                JSONObject extConfig = new JSONObject(conditionArray[i][7]);
                                Iterator<String> iterator = extConfig.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String val = extConfig.getString(key);
                                    if (val.equalsIgnoreCase("false")) {
                                        js.put(key, false);
                                        continue;
                                    }
                                    if (val.equalsIgnoreCase("true")) {
                                        js.put(key, true);
                                        continue;
                                    }
                                    js.put(key, val);
                                }
                            }
                            editors.put(js);
                        }

                    }

                }

                // The searchEditor block is only published when at least one editor was built.
                if (editors.length() > 0) {
                    JSONObject retj = new JSONObject();
                    retj.put("editors", editors);
                    libString = CoreUtils.libsToString(libs);
                    retj.put("libs", libString);
                    fixed.join("searchEditor", retj);

                }

                // When no row has a default, the map entry for objectId is left as it was, for
                // example the blank marker set by register.
                if (defList != null) {
                    if (isUser) {
                        userDefaultMap.put(objectId, defList
                                .toArray(new String[defList.size()]));
                    } else {
                        defaultMap.put(objectId, defList
                                .toArray(new String[defList.size()]));
                    }
                }

            } catch (Exception e) {
                // Any failure, including malformed extension JSON, reaches the caller wrapped by
                // Err.parse.
                throw Err.parse(e);
            }
        }
    }

    /**
     * 除去与此对象相关的记录
     * 
     */
    public void removeCombinedCondition(String objectId) {
        // Only the shared defaults cache is touched; userDefaultMap entries stay.
        this.defaultMap.remove(objectId);
    }

    /**
     * 注册到对象上
     * 
     */
    public void register(String objectId) {
        // Marks objectId as known with no defaults until processCondtionEditor stores real pairs.
        defaultMap.put(objectId, blankArray);
    }

    /**
     * Last table alias handed out; mkSqlTable advances it and addCondition seeds it from its alias
     * argument.
     */
    private String tableLastAlias = "";

    /**
     * @param sql
     *            sql
     * @param mtab
     *            主表
     * @param ltab
     *            外键表
     * @throws Err
     *             异常
     */
    public boolean mkSqlTable(StringBuilder sql, String mtab, String ltab,
            boolean hasWhere) throws Err {
        MetaTable ftab = MetaFactory.getObject(ltab);
        MetaTable mt = MetaFactory.getObject(mtab);
        Constraint[] fks = mt.getForeignKeyAndReference();

        // Advanced before building the fragment so the new table and its join condition use the
        // same fresh alias.
        tableLastAlias = CoreUtils.nextTableAlias(tableLastAlias);

        StringBuilder sqlTable = new StringBuilder();
        sqlTable.append(",$[");
        sqlTable.append(ftab.getDblink());
        sqlTable.append("].");
        sqlTable.append(ftab.getPname());
        sqlTable.append(" ");
        sqlTable.append(tableLastAlias);
        sqlTable.append(" ");
        // The table is inserted just before the first " where " so it joins the comma-separated
        // FROM list; with no WHERE yet it is appended at the end.
        if (sql.indexOf(" where ") !=  -1)
            sql.insert(sql.indexOf(" where "), sqlTable.toString());
        else
            sql.append(sqlTable.toString());

        StringBuilder sqlWhere = new StringBuilder();
        String cname = "";
        // The constraint name comes from the first foreign key of the main table whose linked
        // table is ltab.
        for (Constraint inc : fks) {
            if (inc.getLinkTable().equals(ltab)) {
                cname = inc.getConstraintName();
                break;
            }
        }
        // A second pass appends one equality per column of that constraint, so a key over several
        // columns gives several pairs, e.g. a.DEPT_ID=b.ID.
        for (Constraint inc : fks) {
            if (inc.getConstraintName().equals(cname)) {
                sqlWhere.append("a.");
                sqlWhere.append(mt.getColumn(inc.getColumnId()).getPname());
                sqlWhere.append("=");
                sqlWhere.append(tableLastAlias);
                sqlWhere.append(".");
                sqlWhere.append(ftab.getColumn(inc.getLinkColumn()).getPname());
            }
        }
        sqlWhere.append(" ");
        // The OR keeps a true hasWhere from the caller even if the helper returns false.
        hasWhere |= CoreUtils.appendWhereClause(sql, sqlWhere.toString(),
                hasWhere);
        return hasWhere;
    }

    /**
     * Builds the filter text for objectId into prerequisite, joining extra tables into sql as
     * needed, then adds that text to the WHERE clause; an empty condition falls back to the stored
     * defaults.
     */
    public boolean addCondition(StringBuilder sql, Param param,
            String objectId, String condition, boolean hasWhere, String alias)
            throws Err {
        // New join aliases continue from the caller's alias, so they do not clash with aliases
        // already in sql.
        this.tableLastAlias = alias;

        StringBuilder prerequisite = new StringBuilder();
        HashSet<String> linkSet = new HashSet<String>();
        HashMap<String, String> linkAlias = new HashMap<String, String>();
        try {
            if (condition == null || condition.length() == 0) {
                // Instances from the user constructor have no defaultMap, so they read
                // userDefaultMap instead.
                String[] ra = (defaultMap != null ? defaultMap : userDefaultMap).get(objectId);
                if (ra != null && ra != blankArray) {
                    // Walks the flat pairs two at a time: ra[i] is the item id, ra[i + 1] the raw
                    // default, resolved here against the current param; defaults always apply to
                    // alias "a".
                    for (int i = 0; i < ra.length; i += 2) {
                        Column c = MetaFactory.getColumn(ra[i]);
                        String itemValue = DefaultValue.getInstance().replace(
                                param.getObject("lanbeza"), ra[i + 1]);
                        appendWhere(prerequisite, c, defaultOperatorMap.get(i + ""),
                                itemValue, "a");
                    }
                }
            } else {
                // Each array element is a JSON string holding one object; only objects whose type
                // is "filter" are used and others are skipped.
                JSONArray jsonArr = new JSONArray(condition);
                int count = 0;    
                for (int i = 0; i < jsonArr.length(); i++) {
                    String jsonStr = jsonArr.getString(i);
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    if (jsonObj.getString("type").equals("filter")) {
                        // count counts filters already written, so filters after the first are
                        // joined with " and ".
                        if(count > 0){
                            prerequisite.append(" and ");
                        }
                        // A "condition" array is an OR group: its entries are wrapped in one pair
                        // of parentheses and joined with " or ", and each entry carries its own
                        // id, operator and value.
                        if(jsonObj.has("condition")){
                            JSONArray condArr = jsonObj.getJSONArray("condition");
                            int mm = 0 ;
                            Column c;
                            String ope ;
                            String val ;
                            for (int nn =0 ; nn < condArr.length() ; nn++){
                                JSONObject condObj = condArr.getJSONObject(nn);
                                if(nn == 0){
                                    prerequisite.append("(");
                                }
                                if(mm > 0){
                                    prerequisite.append(" or ");
                                }
                                String id = condObj.getString("id");
                                // The part of the id before the first underscore is taken as its
                                // table id and compared with mainTable.
                                String ids[] = id.split("_");
                                String tabId = ids[0];
                                if(tabId.equals(mainTable)){    
                                    c  = getColumn(id);
                                    ope = checkOperator(condObj.getString("ope"));
                                    val = condObj.getString("val");
                                    // like and not like values are wrapped in % on both sides, so
                                    // "abc" becomes "%abc%" and matches anywhere.
                                    if(ope.equalsIgnoreCase("like") || ope.equalsIgnoreCase("not like")){
                                        val = "%"+val+"%";
                                    }
                                    appendWhere(prerequisite, c ,ope, val.toString(), "a");
                                }else{
                                    // Each linked table is joined only once per call; later
                                    // conditions on it reuse the alias stored in linkAlias.
                                    if (!linkSet.contains(tabId)) {
                                        linkSet.add(tabId);
                                        hasWhere = mkSqlTable(sql, mainTable,
                                                tabId, hasWhere);
                                        linkAlias.put(tabId, this.tableLastAlias);
                                    }
                                    c  = getColumn(id);
                                    ope = checkOperator(condObj.getString("ope"));
                                    val = condObj.getString("val");
                                    if(ope.equalsIgnoreCase("like") || ope.equalsIgnoreCase("not like")){
                                        val = "%"+val+"%";
                                    }
                                    // Uses the alias of the table the column belongs to.
                                    appendWhere(prerequisite, c ,ope, val.toString(), linkAlias.get(tabId));
                                }
                                mm++ ;
                                if(nn == condArr.length() - 1){
                                    prerequisite.append(")");
                                }
                            }
                            count ++ ;
                            // Skips the single-field handling below, which applies only to filters
                            // without a "condition" array.
                            continue;
                        }
                        String id = jsonObj.getString("id");
                        String ids[] = id.split("_");
                        String tabId = ids[0];
                        if (tabId.equals(mainTable)) {
                            Column c = getColumn(id);
                            String ope = checkOperator(jsonObj.getString("ope"));
                            Object val = jsonObj.get("val");
                            // An array value becomes an OR group on one column; e.g. ope "=" with
                            // val ["x","y"] gives "(" + clause(x) + " or " + clause(y) + ")", and
                            // array values get no % wrapping.
                            if (val instanceof JSONArray) {
                                int mm = 0 ;
                                JSONArray valArray = (JSONArray) val;
                                for (int nn = 0; nn < valArray.length(); nn++) {
                                    String v = valArray.getString(nn);
                                    if(nn == 0 ){
                                        prerequisite.append("(");
                                    }
                                    if(mm > 0){
                                        prerequisite.append(" or ");
                                    }
                                    appendWhere(prerequisite, c, ope, v, "a");
                                    mm++ ;
                                    if(nn == valArray.length() -1){
                                        prerequisite.append(")");
                                    }
                                }
                            } else {
                                String valString = val.toString();
                                if(ope.equalsIgnoreCase("like") || ope.equalsIgnoreCase("not like")){                               
                                    valString = "%"+valString+"%";
                                }
                                appendWhere(prerequisite, c, ope, valString, "a");
                            }
                        } else {
                            Column c = getColumn(id);
                            String ope = checkOperator(jsonObj.getString("ope"));
                            Object val = jsonObj.get("val");
                            // The join is added before the value handling so linkAlias has this
                            // table's alias when appendWhere needs it.
                            if (!linkSet.contains(tabId)) {
                                linkSet.add(tabId);
                                hasWhere = mkSqlTable(sql, mainTable, tabId,
                                        hasWhere);
                                linkAlias.put(tabId, this.tableLastAlias);
                            }
                            if (val instanceof JSONArray) {
                                int mm = 0 ;
                                JSONArray valArray = (JSONArray) val;
                                for (int nn = 0; nn < valArray.length(); nn++) {
                                    String v = valArray.getString(nn);
                                    if(nn == 0 ){
                                        prerequisite.append("(");
                                    }
                                    if(mm > 0){
                                        prerequisite.append(" or ");
                                    }
                                    appendWhere(prerequisite, c, ope, v, linkAlias.get(tabId));
                                    mm++ ;
                                    if(nn == valArray.length() -1){
                                        prerequisite.append(")");
                                    }
                                }
                            } else {
                                String valString = val.toString();
                                if(ope.equalsIgnoreCase("like") || ope.equalsIgnoreCase("not like")){                               
                                    valString = "%"+valString+"%";
                                }
                                appendWhere(prerequisite, c, ope, valString, linkAlias.get(tabId));
                            }

                        }
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON, a missing key or an operator rejected by checkOperator all end here
            // and are rethrown through Err.parse.
            e.printStackTrace();
            throw Err.parse(e);
        }
        // An empty prerequisite is still handed to the helper, whose result becomes the returned
        // hasWhere.
        hasWhere = CoreUtils.appendWhereClause(sql, prerequisite.toString(),
                hasWhere);

        return hasWhere;
    }

    /**
     * Column lookup by metadata id, the same form as the submitted "id" values.
     */
    public Column getColumn(String field) {
        return MetaFactory.getColumn(field);
    }

    /**
     * Accepts an operator when its trimmed text matches, ignoring case, any key of the operator
     * tables or any operator in the condition rows; the untrimmed original is returned, and null
     * or an unmatched value throws.
     */
    private String checkOperator(String ope) {
        if (ope != null) {
            String o = ope.trim();
            for (HashMap<String, String> m : operatorNameMap.values()) {
                for (String k : m.keySet()) {
                    if (k.equalsIgnoreCase(o)) {
                        return ope;
                    }
                }
            }
            if (conditionArray != null) {
                for (String[] row : conditionArray) {
                    if (row != null && row.length > 2 && row[2] != null
                            && row[2].trim().equalsIgnoreCase(o)) {
                        return ope;
                    }
                }
            }
        }
        throw new IllegalArgumentException("unsupported operator: " + ope);
    }

    /**
     * Writes one column comparison with the given table alias into sql through CoreUtils.
     */
    public void appendWhere(StringBuilder sql, Column c, String comparison,
            String value, String tableAlias) {
        CoreUtils.appendWhere(sql, c, comparison, value, tableAlias);
    }

}
