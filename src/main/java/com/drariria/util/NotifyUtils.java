/*
 * Collects the ids named in ${Type_id.field} placeholders of a template and gathers the
 * replacement data for them into a shared root map. getQueryArray and getTableArray pull out the
 * raw ids, and getUUID turns each one into a dashed key for lookup. getTableHash and the
 * getQueryHash overloads then store, for each id, a map from column name to value under "Table_"
 * or "Query_" plus the raw id. The overloads differ only in where they take connections and query
 * conditions from.
 */
package com.drariria.util;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.tallelio.query.Query;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.sql.ConnectionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Description:内容替换辅助类 </p>

 */

public class NotifyUtils {
	/**
	 * 获取替换目标字段串中的查询定义id
	 * @param content
	 * @return
	 */
	public static String[] getQueryArray(String content) {
		String[] pieces = null;
		pieces = Search.splitKey(content, "${", "}");
		ArrayList QueryList = new ArrayList();
		for (int i = 0; i < pieces.length; i++) {
			if (i % 2 != 0) { // odd segments hold the placeholder contents
				// Each placeholder body reads Type_id.field. The type is the text before the first
				// underscore, and the id runs from after it up to the first dot, so
				// "Query_abc.name" yields type "Query" and id "abc". A body with no underscore or
				// no dot makes substring throw.
				String reportObject = pieces[i].substring(0, pieces[i].indexOf("_"));
				String reportIdString = pieces[i].substring(pieces[i].indexOf("_") + 1, pieces[i].length());
				if (reportObject.equals("Query")) {
					String id = reportIdString.substring(0, reportIdString.indexOf("."));
					QueryList.add(id);
				}
			}
		}

		String[] queryArray = new String[QueryList.size()];

		QueryList.toArray(queryArray);
		queryArray = Arr.distinct(queryArray);
		return queryArray;
	}

	/**
	 * 获取替换目标字段串中的表id
	 * @param content
	 * @return
	 */
	public static String[] getTableArray(String content) {
		String[] pieces = null;
		pieces = Search.splitKey(content, "${", "}");
		ArrayList TableList = new ArrayList();
		for (int i = 0; i < pieces.length; i++) {
			if (i % 2 != 0) { // odd segments hold the placeholder contents
				String reportObject = pieces[i].substring(0, pieces[i].indexOf("_"));
				String reportIdString = pieces[i].substring(pieces[i].indexOf("_") + 1, pieces[i].length());
				// Same parsing as getQueryArray, keeping only bodies whose type is exactly
				// "Table".
				if (reportObject.equals("Table")) {
					String id = reportIdString.substring(0, reportIdString.indexOf("."));
					TableList.add(id);
				}
			}
		}

		String[] tableArray = new String[TableList.size()];

		TableList.toArray(tableArray);
		tableArray = Arr.distinct(tableArray);
		return tableArray;
	}

	/**
	 * 剔除word aut获取到的模板文本中自带的Span标签
	 * @param content
	 * @return
	 */
	public static String replaceSpan(String content) {
		StringBuffer newContent = new StringBuffer();
		String[] pieces = null;
		pieces = Search.splitKey(content, "<span contenteditable=\"false\" style=\"COLOR: #000000; BACKGROUND-COLOR: #ffff00\">", "</span>");
		for (int i = 0; i < pieces.length; i++) {
			// The pieces are joined in order with nothing between them.
			newContent.append(pieces[i]);
		}
		return newContent.toString();
	}

	/**
	 * 替换内容中的查询定义
	 * @param tag
	 * @param QueryHash
	 * @return
	 */
	public static String replaceQueryTag(String tag, Hashtable QueryHash) {
		// Hashtable.get returns null for a tag with no entry and throws NullPointerException for a
		// null tag.
		return (String) QueryHash.get(tag);
	}

	/**
	 * 获取按id 方式取得Table中的值
	 * @param EasyConnection con  plat库
	 * @param tableArray String[] 查询的表id列表
	 * @return Map
	 */
	public static Map<String, Map> getTableHash(EasyConnection con, String instanceId, String[] tableArray, PropertySet ps, Map<String, Map> root)
			throws SQLException, IOException {
		String import_data = ps.getString("dataId");
		String import_item = ps.getString("exportItem");
		String workflowToken = ps.getString("workflowToken");

		Map p = Factory.newHashMap();
		// Both dataId and exportItem must be set on ps, or root is returned untouched. exportItem
		// is only checked here.
		if (import_data == null || import_item == null) {
			return root;
		}

		for (int i = 0; i < tableArray.length; i++) {
			String table_id = tableArray[i];
			String tabId = getUUID(table_id);

			MetaTable mt = MetaFactory.getObject(tabId);

			// The order matches the four SQL placeholders: instance_id, random_string (given the
			// workflow token), table_id and data_id.
			String[] params = { instanceId, workflowToken, tabId, import_data };

			EasyConnection conWork = ConnectionManager.currentManager().getConnection("work");
		    String sql = "select json_data, file_data,clob_data,data_id from $[work].data_store where instance_id=? and random_string=? and table_id=? and data_id=? ";
	          
		    Object[] dataJson;
		    try {
		    	dataJson = conWork.queryBinaryRow(sql,params);
		    } finally {
		    	conWork.close();
		    }
			MetaColumn c = null;
			// 用于存储表单结构
			Map columMap = new HashMap();

			JSONObject tremplateJSON = null;
			// Only json_data, the first selected column, is read. An empty text leaves columMap
			// empty, but the map is still stored.
			if (dataJson[0].toString().length() > 0){
				try{
					tremplateJSON = new JSONObject(dataJson[0].toString());
					Iterator it = tremplateJSON.keys();
					while (it.hasNext()) {
						String key = it.next().toString();
						c = mt.getColumnByName(key);
						// JSON field names are resolved to MetaTable columns and stored under each
						// column's Lname. A nested object contributes its "text" field rather than
						// itself.
						if (tremplateJSON.get(key) instanceof JSONObject) {
							JSONObject val = tremplateJSON.getJSONObject(key);
							columMap.put(c.getLname(), val.getString("text"));
						} else {
							columMap.put(c.getLname(), tremplateJSON.getString(key));
						}
					}
				}catch(Exception e){
					// A parse or lookup failure is printed and ends the loop. Entries added before
					// it are still stored below.
					e.printStackTrace();
				}
			}

			// The key uses the raw undashed id, the same form getTableArray returns.
			root.put(new StringBuffer().append("Table_").append(table_id).toString(), columMap);

		}

		return root;
	}

	/**
	 * 把UUID主键从不带”-“的字符串转化为带”-“的字符串
	 * @param str String
	 * @return String
	 */
	public static String getUUID(String str) {
		// Inserts dashes after characters 8, 12, 16 and 20, so "0123456789abcdef0123456789abcdef"
		// becomes "01234567-89ab-cdef-0123-456789abcdef". Anything past 20 characters goes into
		// the last group, and fewer than 20 characters throws.
		return str.substring(0, 8) + "-" + str.substring(8, 12) + "-" + str.substring(12, 16) + "-"
				+ str.substring(16, 20) + "-" + str.substring(20, str.length());
	}

	/**
	 * 根据queryId获取查询定义里的数据与表头
	 * @param param Param
	 * @param queryArray 查询定义id列表
	 * @param root 结果集合
	 * @return 查询定义的数据与表头
	 */

	public static Map getQueryHash(Param param, String[] queryArray, Map root) {
		// Takes the Lanbeza from the "lanbeza" entry and the "plat" connection, then delegates.
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		Connection con = param.getConnection("plat");
		return getQueryHash(lanbeza, con, queryArray, root);
	}

	public static Map getQueryHash(Lanbeza lanbeza, Connection con, String[] queryArray, Map root) {
		Connection conTemp = null;
		String data_id = lanbeza.getStr("dataId"); //获取流程中的数据ID
		for (int i = 0; i < queryArray.length; i++) {
			Map p = Factory.newHashMap();
			String query_id = queryArray[i];
			String queryId = getUUID(query_id);
			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();

			QueryExtend QE = queryEF.getQueryExtend(con, queryId);
			Query query = QE.getQuery();
			//获取查询中定义的服务器连接
			String conString = QE.getConnectString();

			// A non-empty connect string names the connection the query data is read from;
			// otherwise con is used. Conditions below are still built on con.
			if (conString.length() != 0) {
				conTemp = lanbeza.getConnection(conString);
			}
			else {
				conTemp = con;
			}
			//把参数值填充到查询定义中
			//如果流程中有传递过来的数据则添加查询条件到查询定义中
			if (data_id.equals("")) {
				p = QueryExtend.getAllQuerySearchCondition(lanbeza, con, query, p);
			}
			else {
				p = QE.getQueryImportCondition(lanbeza, con, queryId);
				//把数据查询条件加入的查询定义中
				p = QueryExtend.getQuerySearchCondition(lanbeza, con, query, p);
			}
			String[] title = query.getCells();

			String[][] data = query.getData(conTemp, title, p); //流程中返回数据格式是两表头一数据，此数据还需要再研究

			// 用于存储表单结构
			Map columMap = new HashMap();
			int k, j;

			// With two or more rows the data is transposed, so each title maps to a String[] of
			// that column's values. For example, rows [a,1] and [b,2] under titles name,n give
			// name→[a,b] and n→[1,2]. A single row maps each title to a plain String, and no rows
			// leaves the map empty. title must not be longer than a row.
			if (data.length > 0) {
				if (data.length > 1) {
					String[][] newData = new String[data[0].length][data.length];
					for (k = 0; k < data.length; k++) {
						for (j = 0; j < data[0].length; j++) {
							newData[j][k] = data[k][j];
						}
					}
					for (j = 0; j < title.length; j++) {
						columMap.put(title[j], newData[j]);
					}
				}
				else {
					for (j = 0; j < title.length; j++) {
						columMap.put(title[j], data[0][j]);
					}
				}
			}
			// Stored under "Query_" plus the raw id, so it lines up with the ids from
			// getQueryArray.
			root.put(new StringBuffer().append("Query_").append(query_id).toString(), columMap);

		}

		return root;

	}
	/**
	 * 根据queryId获取查询定义里的数据与表头
	 * @param con EasyConnection
	 * @param queryArray 查询定义id列表
	 * @param ps 流程属性
	 * @param root 结果集合
	 * @return 查询定义的数据与表头
	 */

	public static Map getQueryHash(EasyConnection con, String parent_id, String[] queryArray, PropertySet ps, Map root)
			throws SQLException, IOException {

		//获取流程对应表单上传的ID(一个实例对应唯一的模板ID)
		String import_data = ps.getString("dataId");
		String import_item = ps.getString("exportItem");

		Map p = Factory.newHashMap();
		// Same guard as getTableHash: unless both dataId and exportItem are set, root comes back
		// unchanged.
		if (import_data == null || import_item == null) {
			return root;
		}

		for (int i = 0; i < queryArray.length; i++) {
			String query_id = queryArray[i];
			String queryId = getUUID(query_id);
			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
			//得到查询定义
			QueryExtend QE = queryEF.getQueryExtend(new Connection(con), queryId);
			//把参数值填充到查询定义中
			p = QE.getQueryImportCondition(queryId, import_item, import_data);
			Query query = QE.getQuery();
			String[] title = query.getCells();
			String[][] data = query.getData(new Connection(con), title, p); //流程中返回数据格式是两表头一数据，此数据还需要再研究

			// 用于存储表单结构
			Map columMap = new HashMap();
			int k, j;

			// Rows are shaped the same way as in the Lanbeza overload.
			if (data.length > 0) {
				if (data.length > 1) {
					String[][] newData = new String[data[0].length][data.length];
					for (k = 0; k < data.length; k++) {
						for (j = 0; j < data[0].length; j++) {
							newData[j][k] = data[k][j];
						}
					}
					for (j = 0; j < title.length; j++) {
						columMap.put(title[j], newData[j]);
					}
				}
				else {
					for (j = 0; j < title.length; j++) {
						columMap.put(title[j], data[0][j]);
					}
				}
			}
			root.put(new StringBuffer().append("Query_").append(query_id).toString(), columMap);

		}

		return root;

	}
	/**
	 * 根据queryId获取查询定义里的数据与表头
	 * @param lanbeza KingleParameter
	 * @param con EasyConnection
	 * @param queryArray 查询定义id列表
	 * @param root 结果集合
	 * @return 查询定义的数据与表头
	 */

	public static Map getQueryHash(KingleParameter lanbeza, EasyConnection con, String[] queryArray, Map root)
			throws SQLException, IOException {

		EasyConnection conTemp = null;

		// One parameter map from lanbeza serves as the conditions for every query in the list.
		Map p = lanbeza.getParameterMap();
		for (int i = 0; i < queryArray.length; i++) {
			String query_id = queryArray[i];
			String queryId = getUUID(query_id);

			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
			//得到查询定义
			QueryExtend QE = queryEF.getQueryExtend(new Connection(con), queryId);
			Query query = QE.getQuery();

			// The server name comes from the query definition and is resolved through lanbeza,
			// while the definition itself is read through con.
			String server = QE.getServer(new Connection(con), queryId);
			conTemp = lanbeza.getConnection(server);

			String[] title = query.getCells();
			String[][] data = query.getData(new Connection(conTemp), title, p); //流程中返回数据格式是两表头一数据，此数据还需要再研究

			// 用于存储表单结构
			Map columMap = new HashMap();
			int k, j;

			if (data.length > 0) {
				if (data.length > 1) {
					String[][] newData = new String[data[0].length][data.length];
					for (k = 0; k < data.length; k++) {
						for (j = 0; j < data[0].length; j++) {
							newData[j][k] = data[k][j];
						}
					}
					for (j = 0; j < title.length; j++) {
						columMap.put(title[j], newData[j]);
					}
				}
				else {
					for (j = 0; j < title.length; j++) {
						columMap.put(title[j], data[0][j]);
					}
				}
			}
			root.put(new StringBuffer().append("Query_").append(query_id).toString(), columMap);

		}

		return root;

	}
	public static Map getQueryHash(Param param, Connection conPlat, Map p, String[] queryArray, Map root)
			throws SQLException, IOException {
		Connection conTemp = null;
		// The factory is fetched once and reused for every query.
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();

		for (int i = 0; i < queryArray.length; i++) {
			String query_id = queryArray[i];
			String queryId = getUUID(query_id);

			//得到查询定义
			QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);

			Query query = QE.getQuery();

			String server = QE.getServer(conPlat, queryId);
			// Each query's server connection comes from ObjectManager and is registered on param
			// under the server name.
			conTemp = ObjectManager.getConnection(server);
			param.addConnection(server, conTemp);

			String[] title = query.getCells();
			// The same condition map p is passed to every query.
			String[][] data = query.getData(conTemp, title, p); //流程中返回数据格式是两表头一数据，此数据还需要再研究

			// 用于存储表单结构
			Map columMap = new HashMap();
			int k, j;

			if (data.length > 0) { //如果数据少于两行，则表头为两列；如果数据多余2行，则表头为两行。
				if (data.length > 1) {
					String[][] newData = new String[data[0].length][data.length];
					for (k = 0; k < data.length; k++) {
						for (j = 0; j < data[0].length; j++) {
							newData[j][k] = data[k][j];
						}
					}
					for (j = 0; j < title.length; j++) {
						columMap.put(title[j], newData[j]);
					}
				}
				else {
					//两表头一数据
					for (j = 0; j < title.length; j++) {
						columMap.put(title[j], data[0][j]);
					}
				}
			}
			root.put(new StringBuffer().append("Query_").append(query_id).toString(), columMap);

		}

		return root;

	}
}
