/*
 * Turns a JSON tree of conditions into a SQL where fragment, and separately loads a stored
 * condition for a view. praseSql parses the request text into a JSONObject and hands it to
 * parseNode. parseNode recurses: group nodes wrap their children in parentheses joined by their
 * and/or action, and leaf nodes check their operator and column against the MetaTable before
 * CoreUtils.appendWhere writes the clause. getCondition reads sql_src for a view id, fills default
 * values and swaps in the table alias.
 */
package com.drariria.ui.core.list;

import com.drariria.Connection;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.DefaultValue;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Package com.drariria.ui.core.list 
 * @ClassName: ListExtendCondition 
 * @Description:将前台传来的json树结构条件解析为sql where语句
 *
 */
public class ListExtendCondition {

	/** 条件中可用的比较符 */
	private static final String OPERATORS = "=|<>|!=|<|>|<=|>=|like|not like|in|not in|is null|is not null";

	/** 是否是条件中可用的比较符(不计大小写和前后空白) */
	public static boolean isOperator(String sign) {
		// matches needs the whole string to match, so "like" passes but "likes" does not.
		return sign.trim().toLowerCase().matches(OPERATORS);
	}

	public static String getCondition(Param param, Connection conPlat, String viewId) {
		return getCondition(param, conPlat, viewId, "a");
	}

	/**
	 * 
	 * @Title: getCondition   查询对象配置的sql条件，替换默认值，并将别名占位符替换为tableAliasName
	 * @param @param param
	 * @param @param conPlat
	 * @param @param viewId
	 * @param @param tableAliasName
	 * @param @return
	 * @return String    返回类型 将拼接好的sql直接返回出去
	 */
	public static String getCondition(Param param, Connection conPlat, String viewId, String tableAliasName) {
		String result = "";
		String temp = null;
		try {
			String sql = "select sql_src from $[plat].prg_query where object_id=?";
			// Only the first column of the returned row (rs[0]) is read.
			String[] rs = conPlat.getRow(sql, new String[] { viewId });
			if (rs != null && rs.length > 0) {	  
				temp = rs[0];
				result = DefaultValue.getInstance().replace(param, temp);
			}
			// With no row, result stays "" and the replacement leaves it empty; any exception is
			// printed and the text built so far is returned.
			result = result.replaceAll("_A_L_I_A_S", tableAliasName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 
	 * @Title: parseNode   解析节点(将前台传过来的json对象转换成where 支持带简单的函数)
	 * @param @param node
	 * @param @param sql
	 * @param @param mt
	 * @param @param tableAliasName
	 * @param @throws JSONException   设定文件
	 * @return void    返回类型 直接拼接sql
	 */
	private static void parseNode(JSONObject node, StringBuilder sql, MetaTable mt, String tableAliasName) throws JSONException {
		String sign = node.getString("action").toLowerCase().trim();
		// Leaf nodes must carry a comparison operator and group nodes only and/or, so only a
		// checked, lower-cased word ever reaches the SQL.
		if (!sign.matches(node.has("leaf") ? OPERATORS : "and|or")) {
			throw new JSONException("Unknown action: " + sign);
		}
		if (node.has("leaf")) {      // 叶子节点
			String colName = node.getString("name");   // 字段名 
			String upStr = null;
			String lowStr = null;
			// Example: "substr(name,1,3)" gives upStr "substr(", lowStr ",1,3)" and colName
			// "name"; "upper(name)" gives "upper(", ")" and "name".
			if (colName.indexOf("(") != -1) {    //是否包含(
				if (colName.indexOf(",") != -1) {  // 是否包含 , 函数带有多个参数
					upStr = colName.substring(0, colName.indexOf("(") + 1);
					lowStr = colName.substring(colName.indexOf(","), colName.length());
					colName = colName.substring(colName.indexOf("(") + 1, colName.indexOf(","));
				} else {
					upStr = colName.substring(0, colName.indexOf("(") + 1);
					lowStr = ")";
					colName = colName.substring(colName.indexOf("(") + 1, colName.indexOf(")"));
				}
			}
			MetaColumn c = mt.getColumnByName(colName);
			String value = node.getString("value");
			// The regex lets the function through only with constant arguments: "substr(" +
			// ",1,3)" matches, while a column or expression as a later argument fails and throws.
			if (c != null && colName.indexOf("'") == -1    // 是否存在这个字段, 函数只带常量参数
					&& (upStr == null || (upStr + lowStr).matches("\\w+\\((,\\s*('[^']*'|-?[\\d.]+))*\\s*\\)"))) {
				// 如果是varchar的like条件则模糊查询
				if (c.getDataType() == DataType.VARCHAR && (sign.equals("like") || sign.equals("not like"))) {
					// Example: a varchar value "ab" becomes "%ab%".
					value = '%' + value + '%';
				}
				CoreUtils.appendWhere(sql, c, sign, value, tableAliasName, upStr, lowStr);   //拼接sql，upStr、lowStr为函数的前后部分
			} else {     //字段不存在时不拼接
				throw new JSONException("Unknown column: " + colName);
			}
		} else if (node.has("children")) {
			// An empty children array yields "()", and a node with neither leaf nor children adds
			// nothing.
			sql.append("(");
			JSONArray arr = node.getJSONArray("children");
			for (int i = 0; i < arr.length(); i++) {
				if (i > 0) {
					// Children are joined by the parent's action, e.g. "(x and y)".
					sql.append(" ").append(sign).append(" ");
				}
				parseNode(arr.getJSONObject(i), sql, mt, tableAliasName);
			}
			sql.append(")");
		}
	}

	/**
	 * 解析数据
	 * 
	 * @param group
	 * @param mt
	 * @return
	 * @throws JSONException
	 */
	public static StringBuilder praseSql(String group, MetaTable mt) throws JSONException {
		return praseSql(group, mt, null);
	}

	/**
	 * 将请求的where条件解析为sql语句
	 * 
	 * @param group
	 * @param mt
	 * @return
	 * @throws JSONException
	 */
	public static StringBuilder praseSql(String group, MetaTable mt, String tableAliasName) throws JSONException {
		StringBuilder sql = new StringBuilder();
		// Malformed text, or text whose top level is not an object, throws JSONException.
		JSONObject root = new JSONObject(group);
		parseNode(root, sql, mt, tableAliasName);
		return sql;

	}
}
