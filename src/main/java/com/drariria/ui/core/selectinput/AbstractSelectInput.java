/*
 * Backs a selection module that lists candidate rows from a configured query and stores the chosen
 * ones in a local link table. initialize must run first: it reads the column layout from
 * ctrl_input, matches it against the query's cells, and builds the queryTitle, queryColumn and
 * inputColumn arrays plus the insert, select and delete statements that later calls reuse. getData
 * runs the query with the client filter to produce "options", and reads the current local rows as
 * "selected". saveAndUpdate deletes the local rows under the navigator condition and reinserts the
 * selected ones in one transaction. Both go through createSql, so reads and deletes cover the same
 * rows.
 */
package com.drariria.ui.core.selectinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.bi.QuerySearch;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Factory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.tallelio.query.Query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

public class AbstractSelectInput implements SelectInput {

	private static final long serialVersionUID = 1L;
	
	protected String dbLink;
	protected String objectId;
	/**
	 * Sized in initialize to the table's primary key count; createSqlParams reads row positions
	 * from it.
	 */
	protected int[] pkQueryMap = null;
	protected String queryId;
	protected String tableId;
	/**
	 * Query cells to select: the query's first cell, then each cell matched to a column, in column
	 * definition order.
	 */
	protected String[] queryTitle;
	/**
	 * Columns written by saveSql, in placeholder order: the query-matched columns plus those with
	 * widget id "-2".
	 */
	protected InputColumn[] inputColumn;
	/**
	 * Only the query-matched columns; their pnames key the JSON of both options and selected, and
	 * their expressions form getSql.
	 */
	protected InputColumn[] queryColumn;
	//所有字段
	private InputColumn[] columns;
	protected String title;
	protected String lname;
	
	/**
	 * Built once in initialize from the table name; delSql and getSql get their where clause only
	 * through createSql.
	 */
	protected String saveSql;
	protected String delSql;
	protected String getSql;
	
	public AbstractSelectInput(String objectId){
		this.objectId=objectId;
	}
	
	/**
	 * Expects each result row to hold the key in column 0 followed by one value per title, the
	 * layout the query over queryTitle returns. For title {"a","b"} and row {"7","x","y"} the
	 * option row is {"7", {"a":"x","b":"y"} as text, "false"}.
	 */
	protected JSONValue createItems(String[][] result,
			String[] title,boolean selected) {
		String[][] options=new String[result.length][3];
		int colen=title.length;
		int j=0;
		for(int i=0;i<result.length;i++){
			options[i][0]=result[i][0];
			JSONObject rowJSON=new JSONObject();
			try {
				for(j=0;j<colen;j++){
					rowJSON.put(title[j], result[i][j+1]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			options[i][1]=rowJSON.toString();
			options[i][2]=selected?"true":"false";
		}
		// Passes true for columns 0 and 2 and false for the JSON text in column 1.
		boolean[] zs=new boolean[3];
		zs[0]=true;zs[2]=true;
		return CoreUtils.table2Json(options, zs);
	}
	/**
	 * Like createItems but for rows from getSql, which selects only queryColumn values, so value j
	 * maps to title j with no offset and the key is the first column's value.
	 */
	protected JSONValue createResultItems(String[][] result,
			String[] title,boolean selected) {
		String[][] options=new String[result.length][3];
		int colen=title.length;
		int j=0;
		for(int i=0;i<result.length;i++){
			JSONObject rowJSON=new JSONObject();
			try {
				for(j=0;j<colen;j++){
					rowJSON.put(title[j], result[i][j]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			options[i][0]=result[i][0];
			options[i][1]=rowJSON.toString();
			options[i][2]=selected?"true":"false";
		}
		boolean[] zs=new boolean[3];
		zs[0]=true;zs[2]=true;
		return CoreUtils.table2Json(options, zs);
	}
	/**
	 * Picks row values at the positions held in pkQueryMap; for example, map {2,0} with row
	 * {"a","b","c"} gives {"c","a"}.
	 */
	protected String[] createSqlParams(String[] row) {
		String[] ps=new String[pkQueryMap.length];
		for(int i=0;i<ps.length;i++){
			ps[i]=row[pkQueryMap[i]];
		}
		return ps;
	}
	public JSONPart getData(Param param) throws Err {
		Lanbeza lanbeza=(Lanbeza)param.get("lanbeza");
		JSONPart jpart = new JSONPart();
		Connection conPlat=param.getConnection("plat");
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QueryExtend QE = queryEF.getQueryExtend(conPlat,queryId);
		Query query = QE.getQuery();
		String server = QE.getServer(conPlat,""+queryId);
		Connection conTemp = param.getConnection(server);
		// An empty filter is replaced by "{}" so parsing succeeds with no search terms; malformed
		// JSON raises Err.
		String retQuery = param.getStr("filter");
		if (retQuery.equals("")) {
			retQuery = "{}";
		}
		JSONObject searchJson = null;
		try {
			searchJson = new JSONObject(retQuery);
		} catch (JSONException e) {
			throw new Err(Err.CODE_ERROR, "JSON格式解析错误", e);
		}
		Map<?,?> p = Factory.newHashMap();
		p = QE.getQueryImportCondition(lanbeza, conPlat, String.valueOf(queryId));
		p = QueryExtend.getQuerySearchCondition(lanbeza, conPlat, query, p,searchJson);
		// The SQL selects the queryTitle cells, giving the key-plus-values layout createItems
		// expects.
		String sql = QE.parseSql(lanbeza,conTemp,queryTitle,p);
		String[][] result = conTemp.get(sql, null);
		String[] tempTitle=new String[queryColumn.length];
		for(int i=0;i<queryColumn.length;i++){
			tempTitle[i]=queryColumn[i].getPname();
		}
		if(result!=null&&result.length>0){
			jpart.join("options", createItems(result,tempTitle,false));
		}else{
			// With no candidates the client still receives an options array, holding one empty
			// row.
			jpart.join("options", new JSONValue("[[]]"));
		}
		Connection conLocal = param.getConnection("local");
		// Reads the current links from the local table under the navigator condition; "selected"
		// is left out when there are none.
		result = conLocal.get(createSql(param,getSql), null);
		if(result!=null&&result.length>0){
			jpart.join("selected", createResultItems(result,tempTitle,true));
		}
		return jpart;
	}
	/**
	 * Appends the where clause NavgatorHandler derives from param and tableId's metadata.
	 * saveAndUpdate deletes under the same condition, so only rows getData can show are replaced.
	 */
	protected String createSql(Param param, String sql){
		StringBuilder sb = new StringBuilder(sql);
		CoreUtils.appendWhereClause(sb,NavgatorHandler.generateCondition(param,MetaFactory.getObject(tableId),null),false);
		return sb.toString();
	}
	public String getLocalLink() {
		return dbLink;
	}

	public JSONPart getModel(Param param) throws Err {
		JSONPart ret = new JSONPart();
		Connection conPlat=param.getConnection("plat");
		// Form events are loaded only when a JS extension is defined for this object.
		if(JSExtend.getInstance().hasDefined(objectId)){
			appendModelEvents(param, conPlat, ret);
		}
		Lanbeza lanbeza=(Lanbeza)param.get("lanbeza");
		String userId = param.getString("userId");
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QueryExtend QE = queryEF.getQueryExtend(conPlat,queryId);
		QuerySearch qs=null;
		// objectId "-1" uses the full search definition and skips the button lookup in this
		// branch.
		if(!objectId.equals("-1")){
			qs = QE.getQuerySearch(conPlat);
			JSONValue jval=ButtonFactory.getJson(conPlat, objectId, userId);
			if(jval!=null){
				ret.join("buttonArray",jval);
			}
		}else{
			qs = QE.getFullQuerySearch(conPlat);
		}
		JSONObject searchFacet=qs.getSearchFacet(lanbeza, conPlat);
		// searchFacet is left out when it has no entries.
		if(searchFacet.length()>0){
			ret.join("searchFacet", searchFacet);
		}
		ret.join("buttonArray",ButtonFactory.getJson(conPlat, objectId, userId));
		return ret;
	}

	public String getObjectId() {
		return objectId;
	}

	/**
	 * Must run before getData or saveAndUpdate, which read the arrays and SQL built here.
	 */
	public void initialize(Param param) throws Err {

		Connection conPlat=param.getConnection("plat");
		String[][] cols = getColumnDefine(param, conPlat);
		// Err passes through unchanged; any other failure while building columns is reported as a
		// layout that must be customised again.
		try{
			columns = createInputColumns(param, conPlat, cols);
		}catch(Err e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
			throw new Err(Err.DEFINED_ERROR, "未定制录入界面或定制数据错误，需要重新定制录入界面。",
					"<ol><li>1、返回应用管理->模块设计。</li>"
							+ "<li>2、找到并打开当前程序，点击设置录入界面按钮</li>"
							+ "<li>3、在新出来的页面中点击重置按钮，再定制此模块录入界面</li></ol>");
		}
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QueryExtend QE = queryEF.getQueryExtend(conPlat,queryId);
		Query query = QE.getQuery();
		String[] title = query.getCells();
		MetaTable mt = MetaFactory.getObject(tableId);
		dbLink=mt.getDblink();
		ArrayList<InputColumn> columnList=new ArrayList<InputColumn>();
		ArrayList<InputColumn> queryColumnList=new ArrayList<InputColumn>();
		ArrayList<String> titleList=new ArrayList<String>();
		// The query's first cell leads queryTitle and becomes the option key column.
		titleList.add(title[0]);
		for(int k=0;k<columns.length;k++){
			for(int i=0;i<title.length;i++){
				// A column is added once for every title equal to its query column, so a repeated
				// cell adds it more than once.
				if(title[i].equals(columns[k].getQueryColumn())){
					columnList.add(columns[k]);
					queryColumnList.add(columns[k]);
					titleList.add(title[i]);
				}
			}
			// Columns with widget id "-2" are saved but not queried.
			if(columns[k].getWidgetId().equals("-2")){
				columnList.add(columns[k]);
			}
		}
		
		queryTitle=new String[titleList.size()];
		titleList.toArray(queryTitle);
		queryColumn=new InputColumn[queryColumnList.size()];
		queryColumnList.toArray(queryColumn);
		inputColumn=new InputColumn[columnList.size()];
		columnList.toArray(inputColumn);
		// Only the key count is used here; a table without a primary key is rejected.
		pkQueryMap=new int[mt.getPrimaryKeys().length];
		if(pkQueryMap.length==0){
			throw new Err(Err.DEFINED_ERROR, 
					"{0}关联的表{1}（id:{2}）未定义主键,本模块所引用的关联表必须设定主键",
					new String[]{lname,mt.getLname(),tableId},
					"<ol><li>1、返回应用管理->数据库管理。</li>"
						+ "<li>2、搜索关联表"+"(ID:{2})</li>"
						+ "<li>3、点击‘约束管理’按钮，然后点击左侧树上的‘主键’项。</li>"
						+ "<li>4、设置完毕后点击保存。</li></ol>");
		}
		StringBuilder sav=new StringBuilder();
		StringBuilder get=new StringBuilder();
		// Example: inputColumn pnames a and b, with b a date column of the default format, give
		// insert into T(a,b) values (?,$str_date(?,111)).
		sav.append("insert into ").append(mt.getName()).append("(");
		get.append("select ");
		// getSql selects only the queryColumn expressions; getData adds the where clause later.
		for(int i=0;i<queryColumn.length;i++){
			if(i>0){
				get.append(",");
			}
			CoreUtils.appendSelect(get, queryColumn[i]);
		}
		for(int i=0;i<inputColumn.length;i++){
			if(i>0){
				sav.append(",");
			}
			sav.append(inputColumn[i].getPname());
		}
		sav.append(") values (");
		get.append(" from ").append(mt.getName());
		for(int i=0;i<inputColumn.length;i++){
			if(i>0){
				sav.append(",");
			}
			sav.append(transInterrogation(inputColumn[i]));
		}
		sav.append(")");
		saveSql=sav.toString();
		// There is no where clause here; createSql adds it each time the statement is used.
		StringBuilder del=new StringBuilder();
		del.append("delete from ").append(mt.getName());
		delSql=del.toString();
		getSql=get.toString();
	}
	
	/**
	 * Rows come back ordered by row_index, and their field positions are the indices
	 * createInputColumns reads. A null or empty result throws the error telling the user to
	 * customise the layout again.
	 */
	protected String[][] getColumnDefine(Param param, Connection conPlat)
			throws Err {
		String[][] cols = conPlat
				.get("select tabitem_id, ctrl_type, max_length, width, wrap_flag, link_widget, hide_flag, readonly_flag, plus, title, annotation, query_id, query_column, min_length, textreport_id, regex, regextext,default_value,option_id,fieldset_id,extension from $[plat].ctrl_input where object_id=? and tab_id=?  order by row_index ",
						new String[] { objectId, tableId }, 0);
		if (cols == null || cols.length == 0) {
			throw new Err(
					Err.DEFINED_ERROR, "未定制录入界面或定制数据错误，需要重新定制录入界面。",
					"<ol><li>1、返回应用管理->模块设计。</li>"
							+ "<li>2、找到并打开当前程序，点击设置录入界面按钮</li>"
							+ "<li>3、在新出来的页面中点击重置按钮，再定制此模块录入界面</li></ol>");
		}
		return cols;
	}
	/**
	 * Placeholder for one insert value: date columns wrap ? in $str_date with a code chosen by
	 * SpecialSet, and all others stay a plain ?.
	 */
	protected String transInterrogation(Column c){
		if(c.getDataType() == DataType.DATE){
			if(c.getSpecialSet() == SpecialSet.YYYYMMDDHHMMSS){
				return "$str_date(?,15)";
			}else if(c.getSpecialSet() == SpecialSet.YYYYMMDDHHMM){
				return "$str_date(?,115)";
			}else{
				return "$str_date(?,111)";
			}
		}
		return "?";
	}

	/**
	 * Expects "save" as a JSON array of objects, each with a boolean selected and a value object
	 * keyed by pname; unselected entries are ignored and keys missing from value stay null. An
	 * empty array deletes and inserts nothing. Otherwise every row under the navigator condition
	 * is deleted, even when no entry is selected, before the batch insert and commit.
	 */
	public void saveAndUpdate(Param param) throws Err {
		Connection conLocal = param.getConnection("local");
		try {
			// With auto-commit off, the delete and the inserts commit together.
			conLocal.setAutoCommit(false);
			JSONArray jarr = new JSONArray(param.getStr("save"));
			String[] tempTitle = new String[inputColumn.length];
			for (int i = 0; i < inputColumn.length; i++) {
				tempTitle[i] = inputColumn[i].getPname();
			}
			if (jarr.length() > 0) {
				ArrayList<String[]> result = new ArrayList<String[]>();
				JSONObject jso = null;
				for (int i = 0; i < jarr.length(); i++) {
					jso = jarr.getJSONObject(i);
					String[] data = new String[tempTitle.length];
					if (jso.getBoolean("selected")) {
						JSONObject dataObj = jso.getJSONObject("value");
						NavgatorHandler.addExportParam(param, dataObj, tableId,inputColumn);
						for (int k = 0; k < tempTitle.length; k++) {
							if (dataObj.has(tempTitle[k])) {
								data[k] = dataObj.getString(tempTitle[k]);
							}
						}
						result.add(data);
					}
				}
				conLocal.exec(createSql(param, delSql));
				if(result.size()>0){
					conLocal.exec(saveSql, result
							.toArray(new String[result.size()][]));
				}
			}
			conLocal.commit();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Err(Err.OPERATION_ERROR, "保存数据格式错误");
		} catch (SQLException e) {
			throw Err.parse(e);
		}
	}
	/**
	 * Only rows whose field_name is "0" are parsed as FormPanel events. They are merged into one
	 * object and added as "events" when non-empty, and a JSON error directs the user to the JS
	 * extension.
	 */
	protected void appendModelEvents(Param param, Connection conPlat,
			JSONPart fixed) throws Err {
		Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?",
				new String[] { String.valueOf(objectId) });
		JSONObject formEvent = new JSONObject();
		try {
			for (int i = 0; i < enventBody.length; i++) {
				if (enventBody[i][0].toString().equals("0")) {
					CtrlEvent.parseEventBody(enventBody[i],
							CtrlEvent.isUserDefine("FormPanel", (String) enventBody[i][1]), CtrlEvent
									.getEvent("FormPanel", (String) enventBody[i][1]), formEvent);
				}
			}
			if (formEvent.length() > 0) {
				fixed.join("events", formEvent);
			}
		} catch (JSONException e) {
			throw new Err(Err.DEFINED_ERROR, "自定义事件解析错误", null, e,
					"<ol><li>1、返回应用管理->模块设计，点击js扩展。</li>"
							+ "<li>2、查看语法</li></ol>");
		}
	}
	/**
	 * Builds one InputColumn per layout row, with id tableId + MetaFactory.idDelimiter +
	 * tabitem_id. Width falls back to 200 when it is not an integer, and link widget, query id and
	 * text report id fall back to "-999" when empty. Flag fields are true only for the exact text
	 * "true". Each column is then passed with the table's foreign keys to
	 * CoreUtils.isCombinedData.
	 */
	protected InputColumn[] createInputColumns(Param param,Connection conPlat,
			String[][] cols) throws Err {
		InputColumn[] cs = new InputColumn[cols.length];
		Constraint[] fks = MetaFactory.getObject(tableId).getForeignKeyAndReference();
		for (int i = 0; i < cols.length; i++) {
			String columnComboId = new StringBuilder(20).append(tableId)
					.append(MetaFactory.idDelimiter).append(cols[i][0])
					.toString();
			CtrlType ctrlType = CtrlType.parseCtrlType(cols[i][1]);
			cs[i] = new InputColumn(columnComboId, ctrlType, cols[i][2], getInt(
					cols[i][3], 200), cols[i][4].equals("true"), 
						getString(cols[i][5], "-999"), cols[i][6]
							.equals("true"), cols[i][7].equals("true"),
						cols[i][8], cols[i][9], cols[i][10], 
							getString(cols[i][11], "-999"),
						cols[i][12], cols[i][13], getString(cols[i][14], "-999"),
						cols[i][15],cols[i][16],cols[i][17],cols[i][18],cols[i][19],cols[i][20]);
			CoreUtils.isCombinedData(conPlat, cs[i], fks);
		}
		return cs;
	}
	/**
	 * Returns fieldValue unless it is null or empty; for example, ("", "-999") gives "-999".
	 */
	protected String getString(String fieldValue, String defaultValue) {
		if (fieldValue != null && !fieldValue.equals("")) {
			defaultValue = fieldValue;
		}
		return defaultValue;
	}

	/**
	 * Any parse failure, including null, returns the default; for example, ("abc", 200) gives 200.
	 */
	protected int getInt(String fieldValue, int defaultValue) {
		try {
			defaultValue = Integer.parseInt(fieldValue);
		} catch (Exception e) {
			//ignore exception
		}
		return defaultValue;
	}
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		return CoreUtils.programLocalize(objectId, t, true, json);
	}

	/**
	 * Drops this object's cached entry, keyed by objectId.
	 */
	public void destroy(Param param) {
		CustomizeFactory.removeFromCache(objectId);
	}
}
