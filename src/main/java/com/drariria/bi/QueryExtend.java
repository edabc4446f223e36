/*
 * Wraps one stored query, loaded by id, and builds the parameter maps and SQL text used to run it.
 * The constructor collects the query's not-null parameters and traces each to the physical column
 * it is compared with, following imports through nested queries via getFinalItem. It stores that
 * column name, plus the names of primary-key columns it references by foreign key, in
 * sourceColumnMap and finalTabItem. The getQueryImportCondition methods later match exported item
 * names against those names to fill parameter values. The static condition builders fill a
 * caller's map from request fields, JSON or defaults, and parseSql/getData render and run the
 * query.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.util.DefaultValue;
import com.drariria.util.Factory;
import com.drariria.util.Numbers;
import com.drariria.util.Search;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tallelio.query.ColumnNode;
import com.tallelio.query.ParamNode;
import com.tallelio.query.Query;
import com.tallelio.query.QueryFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class QueryExtend implements Serializable {

	/**
	 * Loaded once in the constructor; every instance method reads the where clause, parameter
	 * nodes and import map from it.
	 */
	private Query query;

	/**
	 * Server name from getServer for this query id, or "plat" when the query has no import rows.
	 */
	public String conString = "";

	/**
	 * Resolved "schema.table.column" text for the not-null parameter being processed; overwritten
	 * on each loop pass in the constructor.
	 */
	private String finalParams;

	/**
	 * Names of the parameters flagged not-null, in parameter-node order; only these get values
	 * from the getQueryImportCondition methods.
	 */
	private String[] notNullParams;

	/**
	 * Maps a not-null parameter name to a String[] of column names that may carry its value: the
	 * resolved column itself plus primary-key columns it references by foreign key.
	 */
	private HashMap sourceColumnMap = new HashMap();

	/**
	 * Raw where clause of the query, copied in the constructor.
	 */
	private String sourceCol = null;

	/**
	 * Upper-cased column name resolved for a not-null parameter; with several such parameters it
	 * holds the last one resolved.
	 */
	private String finalTabItem = "";
	private String query_id;

	/**
	 * The steps run in a fixed order: the where clause and not-null names come first, then each
	 * parameter is traced to its column and its match set is stored. A parameter whose table alias
	 * has no import entry gets no sourceColumnMap entry and keeps finalTabItem unchanged.
	 */
	public QueryExtend(Connection con, String query_id) {
		this.query_id = query_id;
		query = QueryFactory.getInstance().getQuery(con, query_id);
		String sourceTempCol = query.getWhere();
		this.sourceCol = sourceTempCol;
		// Splits on the whole word "and" in any case, so "[tab1.cust]=${p1} AND [tab1.reg]=${p2}"
		// yields two conditions, while a column such as "brand" is not split.
		String[] condition = sourceTempCol.split("(?i)\\band\\b");
		ParamNode[] paramNodes = query.getParamNode();
		ArrayList notNullParamsList = new ArrayList();
		for (int i = 0; i < paramNodes.length; i++) {
			if (paramNodes[i].isNotNull()) {
				notNullParamsList.add(paramNodes[i].getParamName());
			}
		}
		notNullParams = new String[notNullParamsList.size()];
		notNullParamsList.toArray(notNullParams);
		conString = getServer(con, (query_id + ""));

		query.getImportQuery();
		// Each row holds the name and id of a primary-key column, then the object id and column id
		// of a foreign-key column that links to it. It is fetched once and reused for every
		// parameter below.
		String[][] fkArray = con
				.get(
						"select distinct c.pname,c.id,d.object_id,e.column_id from $[plat].meta_column c,$[plat].meta_constraint d,$[plat].meta_constraint_detail e where c.id=e.LINK_COLUMN and  d.object_id=e.object_id  and (d.constraint_type='F' or d.constraint_type='R') and  d.constraint_name=e.constraint_name and  c.id in (select column_id from $[plat].meta_constraint a,$[plat].meta_constraint_detail b where a.object_id=b.object_id and a.constraint_name=b.constraint_name and a.constraint_type='P')",
						new String[] {});
		if (this.notNullParams.length != 0) {
			for (int i = 0; i < this.notNullParams.length; i++) {
				String paramsName = this.notNullParams[i];
				String paramsCol = "";
				String srcTab = "";
				for (int k = 0; k < condition.length; k++) {
					String conditionString = condition[k];
					if (conditionString.indexOf("where") != -1) {
						conditionString = conditionString.substring(
								(conditionString.indexOf("where") + 1),
								conditionString.length());
					}
					// The first condition that mentions the parameter name and holds a "${"
					// placeholder wins. For "[tab1.cust]=${p1}" the alias is "tab1" (between "["
					// and ".") and the column is "cust" (between "." and "]").
					if ((conditionString.indexOf(paramsName) != -1)
							&& (conditionString.indexOf("${") != -1)) {// 包含参数的列名
						paramsCol = conditionString.substring((conditionString
								.indexOf(".") + 1), conditionString
								.indexOf("]"));
						srcTab = conditionString.substring((conditionString.indexOf("[") + 1), (conditionString
								.indexOf(".")));
						break;
					}
				}
				String importName = "";
				HashMap importMap = query.getFinalImportsMap();
				// The alias is looked up in the query's final import map; with no entry importName
				// stays empty and the whole block below is skipped.
				if (importMap.containsKey(srcTab)) {
					importName = importMap.get(srcTab).toString();
				}

				if (!importName.equals("")) {
					// A plain import such as "$[db1].orders" gives "$[db1].orders.cust" directly.
					// An import of the form "[id]" names another query, so the column is resolved
					// through that query by getFinalItem.
					if (!importName.substring(0, 1).equals("[")) {
						this.finalParams = importName + "." + paramsCol;
					} else {
						String temp_query = "0";
						temp_query = importName.substring(1, importName
								.indexOf("]"));
						this.finalParams = getFinalItem(con, temp_query,
								paramsCol);
					}
					// Expects three dot-separated parts. "$[db1].orders.cust" gives schema "DB1"
					// (two leading and one trailing character dropped), table "ORDERS" and item
					// "CUST", all upper-cased to match the $upper(...) comparisons in the lookup
					// below.
					String[] paramsArr = this.finalParams.split("\\.");
					String finalSchema = paramsArr[0].trim().substring(2,
							(paramsArr[0].length() - 1)).toUpperCase();
					String finalTabName = paramsArr[1].trim().toUpperCase();
					this.finalTabItem = paramsArr[2].trim().toUpperCase();
					if (paramsArr != null) {
						// Fetches the object id and column id of the resolved column so it can be
						// matched against the foreign-key rows.
						String[][] tabArray = con
								.get(
										"Select a.object_id,a.id from $[plat].meta_column a,$[plat].meta_table b where a.object_id=b.object_id and $upper(b.DBLINK)=? and $upper(b.pname)=? and $upper(a.pname)=?",
										new String[] { finalSchema,
												finalTabName, this.finalTabItem });
						HashSet sourceArraysSet = new HashSet();
						sourceArraysSet.add(this.finalTabItem);
						// A foreign-key row matches when both its object id and column id equal
						// the resolved column's. The referenced primary-key column name is then
						// added, so an exported value named after the key column can also fill
						// this parameter.
						for (int j = 0; j < tabArray.length; j++) {
							for (int k = 0; k < fkArray.length; k++) {
								if (fkArray[k][2].equals(tabArray[j][0])
										&& fkArray[k][3]
												.equals(tabArray[j][1])) {
									sourceArraysSet.add(fkArray[k][0]);
								}
							}
						}
						String[] sourceArray = new String[sourceArraysSet
								.size()];
						sourceArraysSet.toArray(sourceArray);
						if (sourceArray != null) {
							this.sourceColumnMap.put(paramsName, sourceArray);
						}
					}
				}
			}
		}
	}

	public String getConnectString() {
		return this.conString;
	}

	/**
	 * Delegates to QuerySearchFactory with fullSearch=true; the plain overload passes false.
	 */
	public QuerySearch getFullQuerySearch(Connection con) {
		return getQuerySearch(con, true);
	}

	public QuerySearch getQuerySearch(Connection con) {
		return getQuerySearch(con, false);
	}

	public QuerySearch getQuerySearch(Connection con, boolean fullSearch) {
		return QuerySearchFactory.getInstance().getQuerySearch(con, query_id,
				fullSearch);
	}

	public Query getQuery() {
		return this.query;
	}

	/**
	 * Renders the query with all of its configured cells and runs it.
	 */
	public String[][] getData(Lanbeza lanbeza, Connection con, Map paramMap) {
		return getData(lanbeza, con, getQuery().getCells(), paramMap);
	}

	public String[][] getData(Lanbeza lanbeza, Connection con, String[] cells,
			Map paramMap) {
		String sql = parseSql(lanbeza, con, cells, paramMap);
		return con.get(sql);
	}

	/**
	 * Same as the overload above, but start and limit are passed to the connection for a paged
	 * fetch, with a null argument array.
	 */
	public String[][] getData(Lanbeza lanbeza, Connection con, String[] cells,
			Map paramMap, int start, int limit) {
		String sql = parseSql(lanbeza, con, cells, paramMap);
		return con.get(sql, null, start, limit);
	}

	/**
	 * query.parseSql returns SQL with "${n}" markers and fills list with the values. The loop
	 * treats even-indexed pieces of the split as literal text and odd-indexed pieces as indexes
	 * into list. For "a=${0}" with list ["5"] the result is "a=5". A marker that is not a valid
	 * index into list makes list.get throw.
	 */
	public String parseSql(Object lanbeza, Connection con, String[] cells,
			Map paramMap) {
		ArrayList list = new ArrayList();
		String[] temp = Search.splitKey(query.parseSql(lanbeza, con, cells,
				paramMap, list), "${", "}");
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < temp.length; i++) {
			if ((i % 2) == 0) {
				sql.append(temp[i]);
			} else {
				sql.append(list.get(Numbers.toInt(temp[i])));
			}
		}
		return sql.toString();
	}

	/**
	 * Same substitution as parseSql, applied to the text from query.parseFinaleSql.
	 */
	public String parseFinaleSql(Lanbeza lanbeza, Connection con,
			String[] cells, Map paramMap) {
		ArrayList list = new ArrayList();
		String[] temp = Search.splitKey(query.parseFinaleSql(lanbeza, con, cells,
				paramMap, list), "${", "}");
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < temp.length; i++) {
			if ((i % 2) == 0) {
				sql.append(temp[i]);
			} else {
				sql.append(list.get(Numbers.toInt(temp[i])));
			}
		}
		return sql.toString();
	}

	/**
	 * Follows the import chain to a server name. The first import row is used. "[42]" recurses
	 * into query 42, "$[db1].orders" gives "db1" and "db1.orders" gives "db1". A query with no
	 * import row gives "plat". The query_id argument is reused as the recursion variable.
	 */
	public final String getServer(Connection con, String query_id) {
		String server = "";
		String importName = "";
		String[][] importArr = con.get(
				"select import_name from $[plat].app_query_import where query_id=?",
				new String[] { query_id });
		if (importArr.length != 0) {
			importName = importArr[0][0];
			if (importName.substring(0, 1).equals("[")) {
				query_id = importName.substring(1, importName.indexOf("]"));
				server = getServer(con, query_id);
			} else {
				if (importName.indexOf("$[") != -1) {
					server = importName.substring(2, importName.indexOf("]"));
				} else {
					server = importName
							.substring(0, importName.indexOf("."));
				}

			}
		} else {
			server = "plat";
		}
		return server;
	}

	/**
	 * Like getServer but orders imports by alias and returns the table reference in
	 * "$[schema].table" form. "db1.orders" becomes "$[db1].orders" and "$[db1].orders" is returned
	 * as is. A name with neither "$[" nor "." gives "", and so does a query with no imports.
	 */
	public final String getMainTable(Connection con, String query_id) {
		String mainTab = "";
		String importName = "";
		String[][] importArr = con
				.get(
						"select import_name from $[plat].app_query_import where query_id=? order by alias",
						new String[] { query_id });
		if (importArr.length != 0) {
			importName = importArr[0][0];
			if (importName.substring(0, 1).equals("[")) {
				query_id = importName.substring(1, importName.indexOf("]"));
				mainTab = getMainTable(con, query_id);
			} else {
				if (importName.indexOf("$[") == -1) {
					int ppos = importName.indexOf(".");
					if (ppos != -1) {
						mainTab = "$[" + importName.substring(0, ppos) + "]"
								+ importName.substring(ppos);
					}
				} else {
					mainTab = importName;
				}
			}
		}
		return mainTab;
	}

	/**
	 * Resolves a column of a query to the physical "import.column" text it reads, recursing
	 * through imports that name other queries. When no column has the given name, colPoint stays
	 * empty and the method returns null at the dot check.
	 */
	public static final String getFinalItem(Connection con, String query_id,
			String col) {
		String finalItem = "";
		String baseTab = "";
		String colPoint = "";
		Query finalQuery = QueryFactory.getInstance().getQuery(con, query_id);
		ColumnNode[] finalColumn = finalQuery.getColumnNode();
		for (int i = 0; i < finalColumn.length; i++) {
			if (finalColumn[i].getColumnName().equals(col)) {
				colPoint = finalColumn[i].getPoint();
				break;
			}
		}
		// A "::"-separated point is handled segment by segment. Each table reference is resolved
		// and appended after a "::" separator, and the leading two characters are stripped
		// afterwards.
		if (colPoint.indexOf("::") != -1) {
			String[] colArray = colPoint.split("::");
			for (int i = 0; i < colArray.length; i++) {
				colPoint = colArray[i];
				// Only the first bracketed key of a segment is kept, re-wrapped in brackets.
				if (colPoint.indexOf("[") != -1) {
					colPoint = "["
							+ Search.getKeys(colArray[i], "[", "]")[0] + "]";
				}
				if (colPoint.substring(0, 1).equals("[")
						|| colPoint.substring(0, 3).equals("tab")) {
					if (colPoint.substring(0, 1).equals("[")) {
						baseTab = colPoint.substring(1, colPoint.indexOf("."));
					} else {
						baseTab = colPoint.substring(0, colPoint.indexOf("."));
					}
					String importName = "";
					HashMap importMap = finalQuery.getFinalImportsMap();
					if (importMap.containsKey(baseTab)) {
						importName = importMap.get(baseTab).toString();
					}
					if (importName.substring(0, 1).equals("[")) {
						query_id = importName.substring(1, importName
								.indexOf("]"));
						col = colPoint.substring(colPoint.indexOf(".") + 1,
								colPoint.indexOf("]"));
						finalItem = finalItem + "::"
								+ getFinalItem(con, query_id, col);
					} else {
						// The column keeps its leading dot and stops at "]" when present, so
						// "[tab1.amt]" with import "$[db1].orders" yields "$[db1].orders.amt".
						col = colPoint.substring(colPoint.indexOf("."),
								colPoint.indexOf("]") != -1 ? colPoint.indexOf("]") : colPoint.length());
						finalItem = finalItem + "::" + importName + col;
					}
				} else {
					finalItem = colPoint;
				}
			}
			finalItem = finalItem.substring(2);
		} else {
			// Only the last bracketed key is kept. "x+[tab1.amt]" becomes "[tab1.amt]", whose
			// alias is then resolved through the import map.
			if (colPoint.indexOf("[") != -1) {
				String[] colPoints = Search.getKeys(colPoint, "[", "]");
				colPoint = "[" + colPoints[colPoints.length - 1] + "]";
			}
			if ((colPoint.indexOf("[") != -1)
					&& (!colPoint.substring(0, 1).equals("["))
					&& (!colPoint.substring(0, 3).equals("tab"))) {
				finalItem = finalItem + colPoint;
			} else {
				if ((colPoint.indexOf("[") != -1)
						&& colPoint.substring(0, 1).equals("[")) {
					baseTab = colPoint.substring(1, colPoint.indexOf("."));
				} else {
					int pos = colPoint.indexOf(".");
					// A point with no dot cannot name a table alias, so null is returned to the
					// caller.
					if (pos == -1)
						return null;
					baseTab = colPoint.substring(0, pos);
				}
				String importName = "";
				HashMap importMap = finalQuery.getFinalImportsMap();
				if (importMap.containsKey(baseTab)) {
					importName = importMap.get(baseTab).toString();
				}
				// An import that is "[id]" points to another query; the column is resolved
				// recursively there, for example "[tab2.amt]" with import "[42]" calls
				// getFinalItem(con, "42", "amt").
				if ((importName.indexOf("[") != -1)
						&& importName.substring(0, 1).equals("[")) {

					query_id = importName.substring(1, importName.indexOf("]"));
					col = colPoint.substring(colPoint.indexOf(".") + 1,
							colPoint.indexOf("]"));
					finalItem = finalItem
							+ getFinalItem(con, query_id, col);

				} else {
					col = colPoint.substring(colPoint.indexOf("."),
							colPoint.indexOf("]") != -1 ? colPoint.indexOf("]") : colPoint.length());
					finalItem = finalItem + importName + col;
				}
			}
		}
		return finalItem;
	}

	/**
	 * Pairs exportItem entries (comma-separated) with exportData values ("::"-separated) by
	 * position, so exportData needs at least as many values as there are items. Only not-null
	 * parameters are filled; the map is empty when there are none.
	 */
	public Map getQueryImportCondition(Lanbeza lanbeza, Connection con,
			String query_id) {
		// 得到前面传递过来的参数以及参数名称
		String import_data = lanbeza.getStr("exportData");
		String import_item = lanbeza.getStr("exportItem");
		String[] importValues = import_data.split("::");
		String[] importItems = import_item.split(",");
		ParamNode[] params = query.getParamNode();
		Map p = Factory.newHashMap();
		HashSet paramSet = new HashSet();
		if (this.notNullParams.length != 0) {
			// With no exported data, or an item list of "-99999", each not-null parameter takes
			// its default expanded by DefaultValue, or "-99999" when the default is empty.
			if ((import_data.length() == 0) || import_item.equals("-99999")) {
				for (int i = 0; i < this.notNullParams.length; i++) {
					String paramsName = this.notNullParams[i];
					for (int j = 0; j < params.length; j++) {
						if (params[j].getParamName().equals(paramsName)) {
							String tempValue = params[j].getDefaultValue();
							if (!"".equals(tempValue)) {
								tempValue = DefaultValue.getInstance().replace(
										lanbeza, tempValue);
								p.put(paramsName, tempValue);
							} else {
								p.put(paramsName, "-99999");
							}
						}
					}
				}
			} else {

				for (int i = 0; i < this.notNullParams.length; i++) {
					String paramsName = this.notNullParams[i];
					boolean haveImport = false;
					if (this.sourceCol != null) {
						for (int j = 0; j < importItems.length; j++) {
							if (sourceColumnMap.containsKey(paramsName)) {
								String[] srcCol = (String[]) sourceColumnMap
										.get(paramsName); // 源里面的列
								for (int m = 0; m < srcCol.length; m++) {
									// An item matches when it equals, ignoring case, one of the
									// parameter's source columns or the parameter name itself. For
									// exportItem "CUST,REGION" and exportData "17::north", a
									// parameter whose set holds "CUST" gets "17".
									if (srcCol[m]
											.equalsIgnoreCase(importItems[j])
											|| paramsName
													.equalsIgnoreCase(importItems[j])) {
										paramSet.add(paramsName);
										p.put(paramsName, importValues[j]);
										haveImport = true;
										break;
									}
								}
							}
							// A second chance through finalTabItem or the parameter name. It only
							// fills a parameter that is still unset, and it stops scanning items
							// once it does.
							if (finalTabItem.equalsIgnoreCase(importItems[j])
									|| paramsName
											.equalsIgnoreCase(importItems[j])) {
								if (!p.containsKey(paramsName)) {
									p.put(paramsName, importValues[j]);
									haveImport = true;
									break;
								}
							}

						}
					} else {
						p.put(paramsName, "-99999");
					}
					// A parameter that matched no item is set to "-99999" so the map always holds
					// a key for each not-null parameter.
					if (!haveImport) {
						for (int j = 0; j < importItems.length; j++) {
							p.put(paramsName, "-99999");
						}
					}
				}
			}
		}
		return p;
	}

	/**
	 * Same pairing as the request-based overload, but parameter names are not matched and no
	 * defaults are used. Without breaks, a later matching source column overwrites an earlier one.
	 * A finalTabItem match sets haveImport even when it stores nothing because the key exists.
	 */
	public Map getQueryImportCondition(String query_id, String import_item,
			String import_data) {
		// 得到前面传递过来的参数以及参数名称
		String[] importValues = import_data.split("::");
		String[] importItems = import_item.split(",");
		Map p = Factory.newHashMap();
		if (this.notNullParams.length != 0) {
			// Empty data or an item list of "-99999" gives every not-null parameter "-99999".
			if ((import_data.length() == 0) || import_item.equals("-99999")) {
				for (int i = 0; i < this.notNullParams.length; i++) {
					String paramsName = this.notNullParams[i];
					p.put(paramsName, "-99999");
				}
			} else {
				for (int i = 0; i < this.notNullParams.length; i++) {
					String paramsName = this.notNullParams[i];
					boolean haveImport = false;
					if (this.sourceCol != null) {
						for (int j = 0; j < importItems.length; j++) {
							if (sourceColumnMap.containsKey(paramsName)) {
								String[] srcCol = (String[]) sourceColumnMap.get(paramsName);
								for (int m = 0; m < srcCol.length; m++) {
									if (srcCol[m].equalsIgnoreCase(importItems[j])) {
										p.put(paramsName, importValues[j]);
										haveImport = true;
									}
								}
							}
							if (finalTabItem.equalsIgnoreCase(importItems[j])) {
								if (!p.containsKey(paramsName)) {
									p.put(paramsName, importValues[j]);
								}
								haveImport = true;
							}

						}
					} else {
						p.put(paramsName, "-99999");
					}
					if (!haveImport) {
						for (int j = 0; j < importItems.length; j++) {
							p.put(paramsName, "-99999");
						}
					}
				}
			}
		}
		return p;
	}
	/**
	 * @param p :将要返回的参数Map
	 */
	public static Map getQueryNotNullCondition(Lanbeza lanbeza, Connection con,
			Query query, Map p) {
		// 得到前面传递过来的参数以及参数名称
		String flename = "searchfield"; //查询窗体的名称
		// The request field "param" lists parameter names separated by "::". The value for the
		// name at position k is read from field "searchfield"+k, and the last matching position
		// wins. For "a::b", b's value comes from "searchfield1".
		String[] paramArr = null; //参数名称数组
		String param = lanbeza.getStr("param").trim();
		paramArr = param.split("::");
		ParamNode[] params = query.getParamNode(); //查询面板的参数节点
		String paramCol = "";
		for (int j = 0; j < params.length; j++) {
			
			if(params[j].isNotNull()){//必填项
				
				paramCol = params[j].getParamName();
				String tempStr = "";
				for (int k = 0; k < paramArr.length; k++) {
					if (paramCol.trim().equals(paramArr[k].trim())) {
						tempStr = lanbeza.getStr(flename + k);
					}
			
				}
				// Empty or "-99999" input counts as absent and falls back to the expanded default,
				// then to "-99999". Only not-null parameters are written into the caller's map,
				// which is also returned.
				if ((!"".equals(tempStr)) && (!"-99999".equals(tempStr))) {
					p.put(paramCol, tempStr);
				} else {
					String tempValue = params[j].getDefaultValue();
					if (!"".equals(tempValue)) {
						tempValue = DefaultValue.getInstance().replace(lanbeza,
								tempValue);
						p.put(paramCol, tempValue);
					} else {
						p.put(paramCol, "-99999");
					}

				}
			}
		}
		return p;
	}
	
	
	public static Map getQuerySearchCondition(Connection con, Query query, Map p,
			JSONObject result) {
		// 前台传过来的查询参数
		
		ParamNode[] paramNode = query.getParamNode();
		for (ParamNode node : paramNode) {
			String value = "";
			// Only optional parameters with a non-empty prefix or suffix are considered; not-null
			// ones are left to the import and not-null builders.
			String perfix = node.getPerfix() + node.getSuffix();
			if (!node.isNotNull() && perfix.length() > 0) {

				// A missing JSON key throws JSONException, which is swallowed so the default below
				// is used.
				try {
					value = result.getString(node.getParamName());
				} catch (JSONException ex) {
				}
				if (value == null || value.equals("")) {
					value = DefaultValue.getInstance().replace(
							node.getDefaultValue());
				}
				// A parameter with neither a value nor a default is left out of the map rather
				// than given "-99999".
				if (!value.equals("")) {
					p.put(node.getParamName(), value); 
				} 
			}
		}
		return p;
	}

	
	
	public static Map getQuerySearchCondition(Lanbeza lanbeza, Connection con, Query query, Map p, JSONObject result) {
		ParamNode[] paramNode = query.getParamNode();
		for (ParamNode node : paramNode) {
			String value = "";
			String perfix = node.getPerfix() + node.getSuffix();
			if (!node.isNotNull() && perfix.length() > 0) {
				try {
					Object val = result.get(node.getParamName());
					// A JSON array becomes a quoted, comma-joined list with single quotes doubled.
					// ["a","O'b"] gives "'a','O''b'"; the leading comma is dropped after the loop.
					// Other values use their toString.
					if(val instanceof JSONArray){
						JSONArray JArray = result.getJSONArray(node.getParamName());
						for(int mm=0;mm<JArray.length();mm++){
							value += (",'" + JArray.getString(mm).replace("'", "''") + "'");
						}
						if (value.length() > 0) {
							value = value.substring(1);
						}
					}else{
						value = val.toString();
					}
				} catch (JSONException ex) {
				}
				// Unlike the overload without a request object, the default is expanded with the
				// request passed in.
				if (value == null || value.equals("")) {
					value = DefaultValue.getInstance().replace(lanbeza,node.getDefaultValue());
				}
				if (!value.equals("")) {
					p.put(node.getParamName(), value); 
				} 
			}
		}
		return p;
	}
	
	public static Map getQuerySearchCondition(Lanbeza lanbeza, Connection con,
			Query query, Map p) {
		// 得到前面传递过来的参数以及参数名称
		String flename = "searchfield";
		String[] paramArr = null;
		String param = lanbeza.getStr("param").trim();
		paramArr = param.split("::");
		int paramNum = 0;
		String paramCol = "";
		ParamNode[] params = query.getParamNode();
		// Reads optional, prefixed or suffixed parameters by position in "param", as
		// getQueryNotNullCondition does. A blank value falls back to a non-blank default. With
		// neither, the key is left out and no "-99999" is written.
		for (int j = 0; j < params.length; j++) {
			String perfix = params[j].getPerfix() + params[j].getSuffix();
			if (!params[j].isNotNull() && perfix.length() > 0) {
				paramCol = params[j].getParamName();
				String tempStr = "";
				for (int k = 0; k < paramArr.length; k++) {
					if (paramCol.trim().equals(paramArr[k].trim())) {
						tempStr = lanbeza.getStr(flename + k);
					}
					
				}
				if ((!"".equals(tempStr.trim()))) {
					 
					p.put(paramCol,tempStr);
					 
				}
				else{
					paramCol = params[j].getParamName();
					String tempValue = params[j].getDefaultValue();
					if(!"".equals(tempValue.trim())){
						tempValue = DefaultValue.getInstance().replace(lanbeza,tempValue);
						p.put(paramCol,tempValue);
					}
				}
			}
		}
		return p;
	}

	public static Map getAllQuerySearchCondition(Lanbeza lanbeza,
			Connection con, Query query, Map p, JSONObject result) {
		// 前台传过来的查询参数
		ParamNode[] paramNode = query.getParamNode();
		// Covers every parameter, not-null or not. Each key is always written: the JSON value,
		// else the expanded default, else "-99999".
		for (ParamNode node : paramNode) {
			String value = "";
			try {
				value = result.getString(node.getParamName());
			} catch (JSONException ex) {
			}
			if (value == null || value.equals("")) {
				value = DefaultValue.getInstance().replace(lanbeza,
						node.getDefaultValue());
			}
			if(value.equals("")){
				value = "-99999";
			}
			p.put(node.getParamName(), value);
		}
		return p;
	}
	

	public static Map getAllQuerySearchCondition(Lanbeza lanbeza,
			Connection con, Query query, Map p) {
		// 得到前面传递过来的参数以及参数名称
		String flename = "searchfield";
		String[] paramArr = null;
		// "param" is split without the outer trim; each piece is trimmed when compared. Every
		// parameter gets a value, with empty or "-99999" input falling back to the default and
		// then to "-99999".
		String param = lanbeza.getStr("param");
		paramArr = param.split("::");
		int paramNum = 0;
		String paramCol = "";
		ParamNode[] params = query.getParamNode();
		for (int j = 0; j < params.length; j++) {
			paramCol = params[j].getParamName();
			paramCol = paramCol.trim();
			String tempStr = "";
			for (int k = 0; k < paramArr.length; k++) {
				if (paramCol.equals(paramArr[k].trim())) {
					tempStr = lanbeza.getStr(flename + k);
				}
			}
			if ((!"".equals(tempStr)) && (!"-99999".equals(tempStr))) {
				p.put(paramCol, tempStr);
			} else {
				paramCol = params[j].getParamName();
				String tempValue = params[j].getDefaultValue();
				if (!"".equals(tempValue)) {
					tempValue = DefaultValue.getInstance().replace(lanbeza,
							tempValue);
					p.put(paramCol, tempValue);
				} else {
					p.put(paramCol, "-99999");
				}

			}
		}
		return p;
	}

	public static Map getChartQuerySearchCondition(Lanbeza lanbeza,
			Connection con, Query query, Map p) {
		// 得到前面传递过来的参数以及参数名称
		int paramNum = 0;
		String paramCol = "";
		ParamNode[] params = query.getParamNode();
		// Reads each optional, prefixed or suffixed parameter straight from the request field of
		// the same name rather than from the "searchfield"+index fields. "-99999" counts as
		// absent, and with no default the key is omitted.
		for (int j = 0; j < params.length; j++) {
			String perfix = params[j].getPerfix() + params[j].getSuffix();
			if (!params[j].isNotNull() && perfix.length() > 0) {
				paramCol = params[j].getParamName();
				String tempStr = "";
				tempStr = lanbeza.getStr(paramCol);
				if ((!"".equals(tempStr)) && (!"-99999".equals(tempStr))) {
					p.put(paramCol, tempStr);
				} else {
					paramCol = params[j].getParamName();
					String tempValue = params[j].getDefaultValue();
					if (!"".equals(tempValue)) {
						tempValue = DefaultValue.getInstance().replace(lanbeza,
								tempValue);
						p.put(paramCol, tempValue);
					}
				}
			}
		}
		return p;
	}

}
