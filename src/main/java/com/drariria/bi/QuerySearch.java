/*
 * Builds the search-field description of a saved query. For each query parameter it resolves the
 * database column behind it and reads that column's metadata row. The constructor fills the scolum
 * rows and a set of parallel lists from those rows. The JSON methods then read the lists by the
 * same index to produce field descriptions or editor configurations. Parameter references are
 * followed through import aliases, and getFinalItem does this recursively when an alias names
 * another query.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.ui.core.parser.SearchEditorBuilder;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.DefaultValue;
import com.drariria.util.Search;
import com.drariria.util.Strings;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.tallelio.query.ParamNode;
import com.tallelio.query.Query;
import com.tallelio.query.QueryFactory;

import java.util.ArrayList;

/**
 * 
 * 查询信息接口
 * 
 */
public final class QuerySearch {

	/**
	 * 存放控件字段标识列表
	 */
	protected ArrayList<String> idList = new ArrayList<String>();

	/**
	 * 存放控件显示文字列表
	 */
	protected ArrayList<String> titleList = new ArrayList<String>();

	/**
	 * 存放查询参数名称
	 */
	protected ArrayList<String> paramNameList = new ArrayList<String>();

	/**
	 * 存放控件字段数据类型列表
	 */
	protected ArrayList<String> dataTypeList = new ArrayList<String>();

	/**
	 * 存放参数默认值列表
	 */
	protected ArrayList<String> defaultValueList = new ArrayList<String>();

	/**
	 * 存放控件字段特殊属性列表
	 */
	protected ArrayList<String> specialSetList = new ArrayList<String>();

	/**
	 * 存放控件字段是否必须输入列表
	 */
	protected ArrayList<String> notNullList = new ArrayList<String>();

	/**
	 * 存放控件字段的可选项列表
	 */
	protected ArrayList<String> optionList = new ArrayList<String>();

	/**
	 * 存放控件字段的参数类型列表
	 */
	protected ArrayList<String> paramTypeList = new ArrayList<String>();

	/**
	 * 存放控件字段的meta_table对象ID列表
	 */
	protected ArrayList<String> tabIdList = new ArrayList<String>();

	/**
	 * query的查询类控件列表
	 */
	protected String scolum[][];

	/**
	 * 标志:是否获取所有控件
	 */
	protected boolean fullSearch = false;

	/**
	 * 构造函数
	 * 
	 * @param con
	 *            平台连接池
	 * @param query_id
	 *            查询ID
	 * @param fullSearch
	 *            全部查询字段
	 */
	public QuerySearch(Connection con, String query_id, boolean fullSearch) {
		// The parameter list drives two passes: one counts the rows to allocate, and one fills
		// them.
		Query query = QueryFactory.getInstance().getQuery(con,
				query_id);
		ParamNode[] params = query.getParamNode();
		int[] seq = null;
		int paramNum = 0;
		// 如果不是全部查询控件
		if (!fullSearch) {
			// Non-full mode counts with the same test the non-full fill loop uses, so paramNum
			// equals the number of rows that loop writes. In full mode every parameter gets a row.
			for (int j = 0; j < params.length; j++) {
				String perfix = params[j].getPerfix() + params[j].getSuffix();
				if (!params[j].isNotNull() && perfix.length() > 0)//参数不是必须输入的,并且参数前缀后缀拼起来是有数值的
					paramNum++;
			}
		} else {
			// 全部查询控件,控件数目就设置为参数数目.
			paramNum = params.length;
		}
		// Each row is later replaced by the row getRow returns, whose columns are: 0 column id, 1
		// parameter name used as title, 2 parameter type, 3 default value, 4 data type, 5 special
		// set, 6 option value, 7 required flag 'y' or 'n', 8 column pname, 9 table object id.
		String[][] scolum = new String[paramNum][10];
		// seq[h] records which parameter index j produced row h.
		seq = new int[paramNum];
		int h = 0;
		this.fullSearch = fullSearch;
		if (fullSearch) {
			for (int j = 0; j < params.length; j++) {
				String perfix = "";
				String baseTab = "";
				String paramName = "";
				String paramCol = "";
				String defaultValue = "";
				// 如果参数是必须输入的
				if (params[j].isNotNull()) {
					String[] import_arr = null;
					String[] sourceCol = null;
					// For required parameters the column is located by scanning the query's stored
					// content, not from the parameter prefix.
					sourceCol = con
							.getRow(
									"Select content from $[plat].app_query where query_id=?",
									new String[] { "" + query_id });
					paramCol = params[j].getParamName();
					defaultValue = params[j].getDefaultValue();
					String paramsName = params[j].getParamName();
					String paramsCol = "";
					String srcTab = "";
					String splitStr = "";
					// split内容字符串来分析参数在哪个表哪个字段
					String[] condition = sourceCol[0].split("(?i)\\band\\b");
					for (int k = 0; k < condition.length; k++) {
						if (condition[k].indexOf(paramsName) != -1) {
							// For a condition such as "[t1.cust_id] = ..." this gives paramsCol
							// "cust_id" (after the first dot, up to "]") and srcTab "t1" (after
							// the last "[" before the first dot).
							splitStr = condition[k].substring(condition[k]
									.indexOf(".") + 1);
							paramsCol = splitStr.substring(0, splitStr
									.indexOf("]"));
							splitStr = condition[k].substring(0,
									condition[k].indexOf("."));
							srcTab = splitStr.substring(splitStr
									.lastIndexOf("[") + 1);
							break;
						}
					}
					// 得到参数对应的表名或暗表查询名
					import_arr = con
							.getRow(
									"select import_name from $[plat].app_query_import where query_id=? and alias=?",
									new String[] { query_id + "", srcTab });
					String importName = "";
					String finalParams = "";
					String temp_query = "0";
					if (import_arr != null) {
						importName = import_arr[0];
					}
					// An import name starting with "[", such as "[t1]", names another query that must
					// be resolved further; a table's, such as "$[plat].t", is used as it is.
					if (importName.startsWith("[")) {// 如果import_name是暗表格式如[t1]
						importName = "["
								+ Search.getKeys(importName, "[", "]")[0]
								+ "]";
					}
					if (!importName.substring(0, 1).equals("[")) {// 如果import_name不是暗表格式如[t1
						// As in the other branches a dot separates the table from paramsCol.
						finalParams += importName + "." + paramsCol;
					} else {
						temp_query = importName.substring(1, importName
								.indexOf("]"));
						finalParams = getFinalItem(con, temp_query, paramsCol);
					}
					// For example, "$[plat].customer.cust_id" splits into "$[plat]", "customer"
					// and "cust_id".
					String[] paramsArr = finalParams.split("\\.");// finalParams应该为db_link.table.col格式
					String[] tcolum = null;
					seq[h] = j;
					String paramType = params[seq[h]].getType();
					// Characters from index 2 up to the last one are kept, so "$[plat]" becomes
					// "PLAT". This value is matched against the table's dblink in upper case.
					String finalSchema = paramsArr[0].trim().substring(2,
							paramsArr[0].length() - 1).toUpperCase();
					String finalTabName = paramsArr[1].trim().toUpperCase();
					String finalTabItem = paramsArr[2].trim().toUpperCase();
					// The parameter name, type and default value are embedded as SQL literals with
					// their quotes doubled, while the three lookup keys are bound as parameters.
					// The literal 'y' marks the field as required.
					tcolum = con
							.getRow(
									"select a.id,'"
											+ escapeLiteral(paramCol)
											+ "','"+escapeLiteral(paramType)+"','"+escapeLiteral(defaultValue)+"',a.data_type,a.special_set,c.value,'y',a.pname,b.object_id from $[plat].meta_column a "
											+ "inner join $[plat].meta_table b on a.object_id=b.object_id "
											+ "left outer join $[plat].meta_appendix c on c.field_name='option_id' and c.COLUMN_ID=a.id "
											+ "where $upper(b.dblink)=? and $upper(b.pname)=? and $upper(a.pname)=?",
									new String[] {
											finalSchema,
											finalTabName, finalTabItem });
					// No metadata column matching gives an empty row, which the copy loop below and
					// the readers of getSearchColum skip.
					scolum[h] = tcolum == null ? new String[0] : tcolum;
					h++;
				} else {
					paramCol = params[j].getParamName();
					defaultValue = params[j].getDefaultValue();
					perfix = params[j].getPerfix() + params[j].getSuffix();
					// With a prefix plus suffix of "[t1.cust_id]", paramName is "cust_id" (between
					// the first dot and "]") and baseTab is "t1" (between "[" and the first dot).
					paramName = perfix.substring(perfix.indexOf(".") + 1, perfix
							.indexOf("]"));
					baseTab = perfix.substring(perfix.indexOf("[") + 1, perfix
							.indexOf("."));
					String[] import_arr = con
							.getRow(
									"select import_name from $[plat].app_query_import where query_id=? and alias=?",
									new String[] { query_id + "", baseTab });
					String temp_query = "0";
					String importName = "";
					String finalParams = "";
					if (import_arr != null) {
						importName = import_arr[0];
					}
					if (importName.startsWith("[")) {
						importName = "["
								+ Search.getKeys(importName, "[", "]")[0]
								+ "]";
					}
					if (!importName.substring(0, 1).equals("[")) {
						finalParams = finalParams + importName + "."
								+ paramName;
					} else {
						temp_query = importName.substring(1, importName
								.indexOf("]"));
						finalParams = getFinalItem(con, temp_query, paramName);
					}
					String[] paramsArr = finalParams.split("\\.");
					String finalSchema = paramsArr[0].trim().substring(2,
							paramsArr[0].length() - 1).toUpperCase();
					String finalTabName = paramsArr[1].trim().toUpperCase();
					String finalTabItem = paramsArr[2].trim().toUpperCase();
					String[] tcolum = null;
					seq[h] = j;
					String paramType = params[seq[h]].getType();
					if (paramsArr != null) {
						// Same metadata lookup as the required branch, except that the literal 'n'
						// marks the field as optional.
						tcolum = con
								.getRow(
										"select a.id,'"
												+ escapeLiteral(paramCol)
												+ "','"+escapeLiteral(paramType)+"','"+escapeLiteral(defaultValue)+"',a.data_type,a.special_set,c.value,'n',a.pname,b.object_id from $[plat].meta_column a "
												+ "inner join $[plat].meta_table b on a.object_id=b.object_id "
												+ "left outer join $[plat].meta_appendix c on c.field_name='option_id' and c.column_id=a.id "
												+ "where $upper(b.dblink)=? and $upper(b.pname)=? and $upper(a.pname)=?",
										new String[] {
												finalSchema,
												finalTabName, finalTabItem });
					}
					scolum[h] = tcolum == null ? new String[0] : tcolum;
					h++;
				}
			}
		} else {
			// 关联字段的字段列表
			for (int j = 0; j < params.length; j++) {
				String perfix = params[j].getPerfix() + params[j].getSuffix();
				String baseTab = "";
				String paramName = "";
				String paramCol = "";
				String defaultValue = "";
				// 参数为非必须输入,如果不为非必须输入就会放入查询字段参数去了
				if (!params[j].isNotNull() && perfix.length() > 0) {
					paramCol = params[j].getParamName();
					defaultValue = params[j].getDefaultValue();
					paramName = perfix.substring(perfix.indexOf(".") + 1,
							perfix.indexOf("]"));
					baseTab = perfix.substring(perfix.indexOf("[") + 1, perfix
							.indexOf("."));//得到表的别名
					String[] import_arr = con
							.getRow(
									"select import_name from $[plat].app_query_import where query_id=? and alias=?",
									new String[] { query_id + "", baseTab });
					String temp_query = "0";
					String importName = "";
					String finalParams = "";
					if (import_arr != null) {
						importName = import_arr[0];
					}
					if (importName.startsWith("[")) {// 如果import_name还是暗表格式如[t1]
						importName = "["
								+ Search.getKeys(importName, "[", "]")[0]
								+ "]";
					}
					if (!importName.substring(0, 1).equals("[")) {// 如果import_name非暗表格式如[t1
						finalParams = finalParams + importName + "."
								+ paramName;
					} else {
						temp_query = importName.substring(1, importName
								.indexOf("]"));
						finalParams = getFinalItem(con, temp_query, paramName);
					}
					String[] paramsArr = finalParams.split("\\.");
					String finalSchema = paramsArr[0].trim().substring(2,
							paramsArr[0].length() - 1).toUpperCase();
					String finalTabName = paramsArr[1].trim().toUpperCase();
					String finalTabItem = paramsArr[2].trim().toUpperCase();
					String[] tcolum = null;
					seq[h] = j;
					String paramType = params[seq[h]].getType();
					if (paramsArr != null) {
						tcolum = con
								.getRow(
										"select a.id,'"
												+ escapeLiteral(paramCol)
												+ "','"+escapeLiteral(paramType)+"','"+escapeLiteral(defaultValue)+"',a.data_type,a.special_set,c.value,'n',a.pname,b.object_id from $[plat].meta_column a "
												+ "inner join $[plat].meta_table b on a.object_id=b.object_id "
												+ "left outer join $[plat].meta_appendix c on c.field_name='option_id' and c.column_id=a.id "
												+ "where $upper(b.dblink)=? and $upper(b.pname)=? and $upper(a.pname)=?",
										new String[] {
												finalSchema,
												finalTabName, finalTabItem });
					}
					scolum[h] = tcolum == null ? new String[0] : tcolum;
					// paramNameList is filled only in non-full mode, one entry per matched
					// parameter, including those whose metadata row came back empty.
					paramNameList.add(paramName);
					h++;
				}
			}
		}
		// scolum keeps every row, empty ones included. The lists below hold only non-empty rows,
		// so list index i need not equal scolum row i.
		this.scolum = scolum;
		if (scolum.length>0) {
			for (int i = 0; i < scolum.length; i++) {
				// Every list gets one entry per kept row, which keeps all of them aligned by index
				// for the JSON methods.
				if (scolum[i].length == 0) continue;
				String paramType=scolum[i][2];
				paramTypeList.add(paramType);
				
				String id = scolum[i][0];
				idList.add(id);

				String title = scolum[i][1];
				titleList.add(title);
				
				String defaultValue= scolum[i][3];
				defaultValueList.add(defaultValue);

				String dataType = scolum[i][4];
				dataTypeList.add(dataType);

				String specialSet = scolum[i][5];
				specialSetList.add(specialSet);

				String notNull = scolum[i][7];
				notNullList.add(notNull);

				String optionId = scolum[i][6];
				optionList.add(optionId);

				tabIdList.add(scolum[i][9]);
			}
		}
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeLiteral(String value) {
		// Doubling quotes keeps a value such as O'Brien inside its literal as 'O''Brien'. A null
		// value is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 获取查询JSON
	 * 
	 * @return
	 */
	public JSONArray getSearchJSON() {
		// Produces one object per kept row, read from the parallel lists at the same index.
		JSONArray searchJSONArray = new JSONArray();
		try {
			for (int i = 0; i < idList.size(); i++) {
				JSONObject searchFieldJSON = new JSONObject("{}");
				searchFieldJSON.put("id", idList.get(i));
				searchFieldJSON.put("title", titleList.get(i));
				searchFieldJSON.put("data_type", dataTypeList.get(i));
				searchFieldJSON.put("special_set", specialSetList.get(i));
				searchFieldJSON.put("not_null", notNullList.get(i));
				searchFieldJSON.put("param_type", paramTypeList.get(i));
				searchFieldJSON.put("default_value", defaultValueList.get(i));
				searchFieldJSON.put("option_id", optionList.get(i));
				searchJSONArray.put(searchFieldJSON);
			}
			return searchJSONArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return searchJSONArray;
	}

	/**
	 * 获取查询控制器
	 * 
	 * @return
	 */
	public JSONObject getSearchEditor(Lanbeza lanbeza, Connection conPlat) {
		// Editors are built through a single SearchEditorBuilder that is reset with a new JSON
		// object for each column. Columns whose metadata MetaFactory cannot find are skipped.
		JSONObject retj = new JSONObject();
		try {
			Param param = new Param();
			param.put("plat", conPlat);
			param.put("lanbeza", lanbeza);
			SearchEditorBuilder sep = new SearchEditorBuilder();

			JSONArray editors = new JSONArray();
			for (int i = 0; i < idList.size(); i++) {
				MetaColumn mc = MetaFactory.getColumn(tabIdList.get(i)
						+ MetaFactory.idDelimiter + idList.get(i));
				if (mc != null) {
					sep.setJSON(new JSONObject());
					String paramType=paramTypeList.get(i);
					// An empty type is treated as "0", which counts as numeric and not above 100,
					// so it takes the plain deal path.
					if(paramType.equals("")) paramType="0";
					// Numeric types above 100, and all non-numeric types, are looked up as
					// widgets. For example, "105" tries a widget and "3" goes to deal. When no
					// widget is found, deal is used.
					if(Strings.isNumeric(paramType) && Integer.parseInt(paramType) > 100 || !Strings.isNumeric(paramType)){
						Widget wid = WidgetFactory.getWidget((Connection) param.getObject("plat"), paramType);
						if(wid!=null)
							sep.dealWidget(param, mc, wid);
						else
							sep.deal(param, mc);
					}else{
						sep.deal(param, mc);
					}
					JSONObject js = sep.getJSON();
					if(js !=null){
						js.put("xtitleList", titleList.get(i));
						// The flag 'y' comes from column 7 of the metadata row, so only parameters
						// handled in the required branch of full mode get allowBlank false.
						if(notNullList.get(i).equals("y")){
							js.put("allowBlank", false);
							js.put("blankText",titleList.get(i)+"必须填写" );
						}
						if(!defaultValueList.get(i).equals("")){
							// The stored default passes through DefaultValue with the current
							// Lanbeza before it is set as the editor value.
							String tempValue=DefaultValue.getInstance().replace(lanbeza,defaultValueList.get(i)) ;
							js.put("value", tempValue);
						}
						if(!js.has("width")){
							js.put("width", 120);
						}
						// Each field adds three entries in order: a "title:" label, the editor
						// object and a single-space spacer.
						editors.put(titleList.get(i)+":");
						editors.put(js);
						editors.put(" ");
					}
				}
			}
			
			// Libs are read once, after the loop, from the builder that handled every column.
			// Neither key is set when no editor was produced.
			if (editors.length() > 0) {
				retj.put("editors", editors);
				retj.put("libs", sep.getLibString());
			}
			return retj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retj;
	}
	
	/**
	 * 获取查询控制器
	 * 
	 * @return
	 */
	public JSONObject getSearchFacet(Lanbeza lanbeza, Connection conPlat) {
		JSONObject retj = new JSONObject();
		try {
			Param param = new Param();
			param.put("plat", conPlat);
			param.put("lanbeza", lanbeza);
			SearchEditorBuilder sep = new SearchEditorBuilder();

			JSONArray editors = new JSONArray();
			for (int i = 0; i < idList.size(); i++) {
				MetaColumn mc = MetaFactory.getColumn(tabIdList.get(i)
						+ MetaFactory.idDelimiter + idList.get(i));
				if (mc != null) {//是查询字段设置
					sep.setJSON(new JSONObject());
					String paramType=paramTypeList.get(i);//取得参数类型
					if(paramType.equals("")) paramType="0";//如果参数类型不存在置默认为0
					// Unlike getSearchEditor, only non-numeric types are looked up as widgets.
					// Every numeric type, including those above 100, goes to deal.
					if(!Strings.isNumeric(paramType)){
						Widget wid = WidgetFactory.getWidget((Connection) param.getObject("plat"), paramType);
						if(wid!=null)//如果自定义小部件存在
							sep.dealWidget(param, mc, wid);
						else {//非自定义小部件
							sep.deal(param, mc);
						}
						
					}else{//系统默认
						sep.deal(param, mc);
					}
					JSONObject js = sep.getJSON();
					if(js !=null){
						js.put("xtitleList", titleList.get(i));
						if(notNullList.get(i).equals("y")){
							js.put("allowBlank", false);
							js.put("blankText",titleList.get(i)+"必须填写" );
						}
						if(!defaultValueList.get(i).equals("")){
							String tempValue=DefaultValue.getInstance().replace(lanbeza,defaultValueList.get(i)) ;
							js.put("value", tempValue);
						}
						if(!js.has("width")){
							js.put("width", 120);
						}
						// Facet editors carry their own label and field name instead of separate
						// label and spacer entries.
						js.put("fieldLabel",titleList.get(i));
						js.put("name", mc.getPname());
						editors.put(js);
					}
				}
			}
			
			if (editors.length() > 0) {
				retj.put("editors", editors);
				retj.put("libs", sep.getLibString());
			}
			return retj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retj;
	}

	/**
	 * Resolves column col of query query_id to an import-name-plus-column string. It follows
	 * aliases that point at another query recursively until an alias maps to a name not starting
	 * with "[".
	 */
	private static final String getFinalItem(Connection con, String query_id,
			String col) {
		String finalItem = "";
		String[] import_arr = null;
		String importName = "";
		String baseTab = "";
		String colPoint = "";
		String[] colArr = con
				.getRow(
						"select point from $[plat].app_query_column where query_id=? and column_name=?",
						new String[] { query_id + "", col });
		if (colArr != null) {
			colPoint = colArr[0];
		}
		// A point containing "[" is rebuilt as the first key that Search.getKeys returns, wrapped
		// in brackets.
		if (colPoint.indexOf("[") != -1) {
			colPoint = "["
					+ Search.getKeys(colPoint, "[", "]")[0]
					+ "]";
		}
		// Only points starting with "[" or "tab" are treated as alias references. Any other point
		// is returned as it is.
		if (colPoint.substring(0, 1).equals("[")
				|| colPoint.substring(0, 3).equals("tab")) {
			if (colPoint.substring(0, 1).equals("[")){
				// For "[t2.amount]" the alias is "t2"; for "tab1.amount" it is "tab1".
				baseTab = colPoint.substring(1, colPoint.indexOf("."));
			}
			else{
				baseTab = colPoint.substring(0, colPoint.indexOf("."));
			}
			import_arr = con
					.getRow(
							"select import_name from $[plat].app_query_import where query_id=? and alias=?",
							new String[] {  query_id + "", baseTab });
			if (import_arr != null) {
				importName = import_arr[0];
			}
			// A bracketed import name names another query, so the lookup repeats there with the
			// column between the dot and "]".
			if (importName.substring(0, 1).equals("[")) {
				query_id = importName.substring(1, importName.indexOf("]"));
				col = colPoint.substring(colPoint.indexOf(".") + 1,colPoint.indexOf("]"));
				finalItem += getFinalItem(con, query_id, col);
			} else 
			{
				// The part from the dot onward is kept, without a trailing "]". For example,
				// "[t2.amount]" with import "$[plat].orders" gives "$[plat].orders.amount".
				col = colPoint.substring(colPoint.indexOf("."), colPoint.endsWith("]") ? colPoint.length() - 1 : colPoint.length());
				finalItem += importName + col;
			}
		} else {
			finalItem = colPoint;
		}
		return finalItem;
	}

	/**
	 * 获取查询控件
	 * 
	 */
	public String[][] getSearchColum() {
		// The returned rows are in parameter order and include empty arrays for parameters with no
		// metadata match.
		return scolum;
	}
}
