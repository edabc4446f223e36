/*
 * Turns a stored query definition (name, body, columns, imports and parameters) into SQL and runs
 * it through a Connection. Every builder follows the same path. It emits a select list of "point
 * as C<order>" expressions, and parseParam rewrites each ${name} into a numbered ${n} slot whose
 * value goes into a shared paramList. It then appends a from/where tail and replaces bracketed
 * [alias] and [alias.column] tokens by building each imported Query through QueryFactory and
 * splicing it in as a subquery. The public wrappers then bind the ${n} slots as ? parameters or
 * inline them as quote-doubled literals.
 */
package com.tallelio.query;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleException;
import com.drariria.util.Arr;
import com.drariria.util.DefaultValue;
import com.drariria.util.Matrix;
import com.drariria.util.Numbers;
import com.drariria.util.Search;
import org.apache.commons.collections.FastHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Query implements Serializable{
	/**
	 * Prefix of every generated column alias: the column at position 3 is selected as "C3", and
	 * enclosing queries reach it as "alias.C3".
	 */
	private static final char CNAME							    = 'C';
	private static final String SQL_QUERY				  = "select query_name,content,is_join from $[plat].app_query where query_id=?";
	private static final String SQL_COLUMN				= "select column_name,point from $[plat].app_query_column where query_id=? order by order_id";
	private static final String SQL_IMPORT				= "select alias,import_name,param_name,param_value from $[plat].app_query_import where query_id=?";
	private static final String SQL_PARAM				  = "select param_name,perfix,suffix,nullable,utype,default_value from $[plat].app_query_param where query_id=? order by order_id";
	private static final QueryFactory factory			= QueryFactory.getInstance();
	
	private final String id;
	private final String name;
	private final ParamNode[] params;
	private final ColumnNode[] columns;
	private final ImportQuery[] imports;
	private final String where;
	/**
	 * Maps each import alias to its raw import name, brackets included for query imports; when an
	 * alias repeats, the last row's name wins.
	 */
	private final HashMap importsMap			= new HashMap();
	private final String from;
	/**
	 * True when is_join is "1"; the from clause then stays empty and the stored body follows the
	 * select list directly.
	 */
	private final boolean level;
	public Query(Connection con,String id){
		// Runs the four metadata statements with the same id and passes their row arrays to the
		// row-based constructor.
		this(id, con.get(SQL_QUERY,new String[]{id + ""}),con.get(SQL_COLUMN,new String[]{id + ""}),
			con.get(SQL_IMPORT,new String[]{id + ""}),con.get(SQL_PARAM,new String[]{id + ""}));
	}
	public Query(String id, String[][] query_info, String[][] column_info, String[][] import_info, 
			String[][] param_info){
		this.id = id;
		// Only row 0 is read: columns 0, 1 and 2 are name, body and join flag, and an empty result
		// aborts with the id in the message.
		if(query_info.length < 1){
			throw new KingleException("查询名称提交错误,请检查 : " + id);
		}else{
			name = query_info[0][0];
			where = query_info[0][1];
			level = query_info[0][2].equals("1");
		}
		int len = column_info.length;
		columns = new ColumnNode[len];
		for(int i=0;i < len;i++){
			// The loop index becomes the column's order, so C<order> aliases follow the order_id
			// sort of SQL_COLUMN.
			columns[i] = new ColumnNode(name, column_info[i][0], column_info[i][1], i);
		}
		len = import_info.length;
		StringBuffer tmpFrom = new StringBuffer();
		FastHashMap map = new FastHashMap();
		for(int i=0;i < len;i++){
			// A comma goes before every import row after the first, and only when the query is not
			// a join.
			if(!level && i != 0){
				tmpFrom.append(',');
			}
			String rename = import_info[i][0];
			String importName = import_info[i][1];
			importsMap.put(rename, importName);
			// An unbracketed name is a plain table written as "table alias". A bracketed name is
			// an imported query whose id is the text between the brackets. Rows sharing an alias
			// collect their param_name/param_value pairs into one Matrix, and the from clause gets
			// an "[alias]" token that the builders later replace with the subquery.
			if(!importName.startsWith("[")){
				if(!level){
					tmpFrom.append(importName).append(" ").append(rename);
				}
			}else{
				Matrix mx;
				if(!map.containsKey(rename)){
					mx = new Matrix(2);
					mx.setName(importName.substring(1, importName.length() - 1));
					map.put(rename, mx);
				}else{
					mx = (Matrix)map.get(rename);
				}
				mx.add(new String[]{import_info[i][2], import_info[i][3]});
				if(!level){
					tmpFrom.append('[').append(rename).append(']');
				}
			}
		}
		from = tmpFrom.toString();
		// The imports array is filled from the key set, so its order follows the map's iteration
		// order, not the row order.
		Set arr = map.keySet();
		len = arr.size();
		String[] renames = new String[len];
		arr.toArray(renames);
		imports = new ImportQuery[len];
		for(int i=0;i < len;i++){
			String rename = renames[i];
			Matrix mx = (Matrix)map.get(rename);
			imports[i] = new ImportQuery(this, rename, mx.getName(), mx.toArray());
		}
		
		// A null param_info leaves no parameters, so any ${name} in the body later fails in
		// getParam.
		if(param_info != null){
			len = param_info.length;
		}else{
			len = 0;
		}
		params = new ParamNode[len];
		for(int i=0;i < len;i++){
			String paramName = param_info[i][0];
			String perfix = param_info[i][1];
			String suffix = param_info[i][2];
			// nullable "1" makes the parameter required in parseParam; single quotes are stripped
			// from the default value.
			boolean notnull = param_info[i][3].equals("1");
			String utype = param_info[i][4];
			String defaultValue = param_info[i][5].replaceAll("'", "");
			params[i] = new ParamNode(name, paramName, perfix, suffix, notnull, utype, defaultValue);
		}
	}

	/**
	 * Uses every defined column, in column order.
	 */
	public String[][] getCallableData(Connection con,Map paramMap){
		return getCallableData(con, getCells(), paramMap);
	}
	
	/**
	 * Each ${n} slot becomes ? and the paramList entry with that number is bound in text order.
	 * Example: "a=${1} and b=${0}" with list [x,y] gives "a=? and b=?" bound as [y,x].
	 */
	public String[][] getCallableData(Connection con,String[] cells,Map paramMap){
		ArrayList list = new ArrayList();
		String[] arr = Search.splitKey(parseSql(con,cells,paramMap,list), "${", "}");
		StringBuffer sql = new StringBuffer();
		ArrayList list2 = new ArrayList();
		for(int i=0;i < arr.length;i++){
			if((i%2) == 0){
				sql.append(arr[i]);
			}else{
				sql.append('?');
				list2.add(list.get(Numbers.toInt(arr[i])));
			}
		}
		String[] param = new String[list2.size()]; 
		list2.toArray(param);
		try
		{
			return con.get(sql.toString(),param);
		}
		catch (KingleException e)
		{
			// The generated statement is appended to the exception's sysMsg before rethrowing, so
			// the error shows the SQL that failed.
			String sysMsg = e.sysMsg;
			e.sysMsg = sysMsg + "\n" + sql.toString();
			throw e;
		}
	}
	
	public String[][] getData(Connection con,Map paramMap){
		return getData(con, getCells(), paramMap);
	}
	
	public String[][] getData(Connection con,String[] cells,Map paramMap){
		ArrayList values = new ArrayList();
		String sql = parseBoundSql(con,cells,paramMap,values);
		return con.get(sql, (String[])values.toArray(new String[values.size()]));
	}
	
	/**
	 * Same as the three-argument form, with start and limit passed through to Connection.get for
	 * paging.
	 */
	public String[][] getData(Connection con,String[] cells,Map paramMap,int start, int limit){
		ArrayList values = new ArrayList();
		String sql = parseBoundSql(con,cells,paramMap,values);
		return con.get(sql, (String[])values.toArray(new String[values.size()]), start, limit);
	}
	
	/**
	 * Builds SQL with numbered slots, then bindParams resolves each slot number as an index into
	 * list; values receives only the values bound as ?.
	 */
	private String parseBoundSql(Connection con,String[] cells,Map paramMap,ArrayList values){
		ArrayList list = new ArrayList();
		String[] arr = Search.splitKey(parseSql(con,cells,paramMap,list), "${", "}");
		return bindParams(arr, key -> list.get(Numbers.toInt(key)), values);
	}
	
	/**
	 * 把按 ${ } 切开的SQL模板拼回: 参数值以 ? 绑定并依次放入values, 模板中把它整个包住的一对引号随之去掉;
	 * 处在更长的字符串常量内时(如 '%值%')只能双写引号留在常量内; 取不到值(null)的参数略去
	 */
	public static String bindParams(String[] arr,Function<String,Object> valueOf,ArrayList values){
		// Even pieces of arr are template text and odd pieces are slot keys. arr[i + 1] is
		// rewritten in place when a quote pair is removed, so the caller's array changes.
		StringBuffer sql = new StringBuffer();
		int quotes = 0;
		for(int i=0;i < arr.length;i++){
			if((i%2) == 0){
				sql.append(arr[i]);
				// Running count of single quotes in all text so far; an odd count means the next
				// placeholder lies inside a string constant.
				quotes += arr[i].length() - arr[i].replace("'", "").length();
				continue;
			}
			Object value = valueOf.apply(arr[i]);
			// With parseBoundSql's lookup this branch is not reached, because parseParam only ever
			// adds non-null values to paramList.
			if(value == null){
				continue;
			}
			// Example: arr = ["a='", "0", "' and b=1"] with value x. The count is 1, the previous
			// piece ends in a quote and the next starts with one, so both quotes are removed and
			// the count drops to 0. The result is "a=? and b=1" with values [x].
			if(quotes%2 == 1 && arr[i - 1].endsWith("'") && i + 1 < arr.length && arr[i + 1].startsWith("'")){
				sql.setLength(sql.length() - 1);
				arr[i + 1] = arr[i + 1].substring(1);
				quotes--;
			}
			// Example: "like '%${0}%'" leaves the count odd without a wrapping pair, so the value
			// is inlined with its quotes doubled, giving "like '%ab''c%'".
			if(quotes%2 == 1){
				sql.append(toLiteral(value));
			}else{
				sql.append('?');
				values.add(String.valueOf(value));
			}
		}
		return sql.toString();
	}
	
	/**
	 * Inlines every slot with toLiteral. toLiteral adds no delimiters, so the template's own
	 * quotes around ${name} must supply them.
	 */
	public String parseSql(Connection con,String[] cells,Map paramMap){
		ArrayList list = new ArrayList();
		
		String[] arr = Search.splitKey(parseSql(con,cells,paramMap,list), "${", "}");
		StringBuffer sql = new StringBuffer();
		for(int i=0;i < arr.length;i++){
			if((i%2) == 0){
				sql.append(arr[i]);
			}else{
				sql.append(toLiteral(list.get(Numbers.toInt(arr[i]))));
			}
		}
						
		return sql.toString();
	}
	
	
	/**
	 * Core builder. Imported queries append to the same paramList, so slot numbers stay unique
	 * across all nesting levels.
	 */
	public String parseSql(Connection con,String[] cells,Map paramMap,ArrayList paramList){
		StringBuffer tmp = new StringBuffer();
		tmp.append("select ");
		for(int i=0;i < cells.length;i++){
			if(i != 0){
				tmp.append(',');
			}
			tmp.append(getColumnPoint(cells[i]));
		}
		String select = tmp.toString();
		// Slots are numbered in call order (select, where, from) rather than in text order. The
		// binders look values up by number, so the two orders need not agree.
		select = parseParam(select, paramMap, paramList);
		String where = parseParam(this.where, paramMap, paramList);
		String sql;
		if(!level){
			String from = parseParam(this.from, paramMap, paramList);
			String tmpWhere = where.toLowerCase().trim();
			// A body starting with "and " gets "where 0=0" in front so the leading and stays
			// valid. A body starting with order or group, or an empty body, is appended without a
			// where.
			if(tmpWhere.startsWith("and ")){
				where = " where 0=0 " + where;
			}else if(!tmpWhere.startsWith("order ") && !tmpWhere.startsWith("group ") && !tmpWhere.equals("")){
				where = " where " + where;
			}
			sql = select + " from " + from + where;
		}else{
			sql = select + " " + where;
		}
		
		FastHashMap importNode = new FastHashMap();
		FastHashMap columnMap = new FastHashMap();
		for(int i=0;i < imports.length;i++){
			importNode.put(imports[i].getRename(),new ArrayList());
		}
		String[] sqlArr = new String[]{sql};
		// @[key] markers are resolved by DefaultValue with a fresh Object as context.
		if(sql.indexOf("@[") != -1){
			String[] sqlDeafraultArr = Search.splitKey(sql,"@[","]");
			StringBuffer tempSQLbuffer = new StringBuffer();
			for(int i=0;i < sqlDeafraultArr.length;i++){
				if((i%2) == 0){
					tempSQLbuffer.append(sqlDeafraultArr[i]);
				}else{
					tempSQLbuffer.append(DefaultValue.getInstance().replace(new Object(),"@["+sqlDeafraultArr[i]+"]"));
				}
			}
			sql = tempSQLbuffer.toString();
		}
		
		// Splitting on [ ] would also cut $[key] markers, so a piece ending in "$" is glued back
		// to its key and the text after it. Example: "from $[p].t [a]" splits into "from $", "p",
		// ".t ", "a", "" and regroups as "from $[p].t ", "a", "", which leaves only alias tokens
		// at odd positions.
		if(sql.indexOf("$[") != -1){
			String[] sqlTempArr = Search.splitKey(sql,"[","]");
			ArrayList<String> sqlTempList = new ArrayList<String>();
			StringBuffer tempSQLbuffer = new StringBuffer();
			for(int i=0;i < sqlTempArr.length;i++){
				if(sqlTempArr[i].endsWith("$")){
					tempSQLbuffer.append(sqlTempArr[i]).append("[");
						i++;
						tempSQLbuffer.append(sqlTempArr[i]).append("]");
				}else{
					tempSQLbuffer.append(sqlTempArr[i]);
					sqlTempList.add(tempSQLbuffer.toString());
					tempSQLbuffer.setLength(0);
				}
			}
			sqlArr = new String[sqlTempList.size()];
			sqlTempList.toArray(sqlArr);
		}else{
			String[] tempArr = Search.splitKey(sql, "[", "]");
			sqlArr = new String[tempArr.length];
			System.arraycopy(tempArr, 0, sqlArr, 0, tempArr.length);
		}
		// An odd token with a dot names a column of an imported query and is recorded under that
		// alias. A token without a dot, such as "a", is the subquery slot itself. An unknown alias
		// throws.
		for(int i=0;i < sqlArr.length;i++){
			if((i%2) == 1){
				String[] arr = Search.split(sqlArr[i], '.', 2);
				if(arr.length == 1){
					continue;
				}
				ArrayList sqlList = (ArrayList)importNode.get(arr[0]);
				if(sqlList == null){
					throw new KingleException("查询异常", "字段: [" + arr[0] + "] 在此查询中不存在");
				}
				sqlList.add(arr[1]);
			}
		}
		// Each import is built with only the distinct columns referenced for it and with a
		// parameter map derived from this one. columnMap then receives "alias" → "(subsql) alias"
		// and, through setOrder, "alias.column" → "alias.C<order>".
		for(int i=0;i<imports.length;i++){
			String rename = imports[i].getRename();
			Query query = factory.getQuery(con, imports[i].getImportId());
			ArrayList list = (ArrayList)importNode.get(rename);
			String[] arr = new String[list.size()];
			list.toArray(arr);
			String tmpSql = query.parseSql(con, Arr.distinct(arr), imports[i].getParamMap(paramMap), paramList);
			columnMap.put(rename, '(' + tmpSql + ") " + rename);
			query.setOrder(rename,columnMap);
		}
		tmp.delete(0, tmp.length());
		// Reassembly: text pieces are kept and every token is replaced by its columnMap entry.
		for(int i = 0;i < sqlArr.length;i++){
			if((i%2) == 1){
				tmp.append(columnMap.get(sqlArr[i]));
			}else{
				tmp.append(sqlArr[i]);
			}
		}
		return tmp.toString();
	}
	
	/**
	 * Inlines the no-condition SQL's slots as quote-doubled literals, as the three-argument
	 * parseSql does.
	 */
	public String parseNoConditionSql(Connection con,String[] cells,Map paramMap){
		ArrayList list = new ArrayList();
		String[] arr = Search.splitKey(parseNoConditionSql(con,cells,paramMap,list), "${", "}");
		StringBuffer sql = new StringBuffer();
		for(int i=0;i < arr.length;i++){
			if((i%2) == 0){
				sql.append(arr[i]);
			}else{
				sql.append(toLiteral(list.get(Numbers.toInt(arr[i]))));
			}
		}
		return sql.toString();
	}
	//生成不带条件的SQL,去掉参数部分,只保留group by
	public String parseNoConditionSql(Connection con,String[] cells,Map paramMap,ArrayList paramList){
		// Parameter placeholders are cut out of the select list and from clause instead of being
		// filled. The body is reduced to its tail from " group " onward, or to a single space when
		// there is none. There is no @[ ] handling in this variant.
		StringBuffer tmp = new StringBuffer();
		tmp.append("select ");
		
		for(int i=0;i < cells.length;i++){
			if(i != 0){
				tmp.append(',');
			}
			tmp.append(getColumnPoint(cells[i]));
		}
		
		String select = tmp.toString();
		String[] arr = Search.splitKey(select, "${", "}");
		tmp = new StringBuffer();
		for(int i=0,len = arr.length;i<len;i++){
			if((i%2) == 0){
			   tmp.append(arr[i]);
			}
		}
		select = tmp.toString();
		
		
		// Both calls go through parseParam, so required parameters are still checked and their
		// values still reach paramList.
		String whereString = parseParam(where, paramMap, paramList);
		String tempWhere = parseParam(where, paramMap, paramList).toLowerCase();
		String groupBy = " ";
		if(tempWhere.indexOf(" group ") != -1){
			// Example: body "a=1 group by b" finds " group " at index 3, giving " group by b" in
			// the original case. The index and end come from the lowercased copy.
			groupBy = whereString.substring(tempWhere.indexOf(" group "),tempWhere.length());
		}
		String sql;
		if(!level){
		  arr =	Search.splitKey(this.from, "${", "}");
			tmp = new StringBuffer();
			for(int i=0,len = arr.length;i<len;i++){
				if((i%2) == 0){
				   tmp.append(arr[i]);
				}
			}
			String from = tmp.toString();
			sql = select + " from " + from + groupBy;

		}else{
			sql = select  + groupBy;
		}
		
		FastHashMap importNode = new FastHashMap();
		FastHashMap columnMap = new FastHashMap();
		for(int i=0;i < imports.length;i++){
			importNode.put(imports[i].getRename(),new ArrayList());
		}
		String[] sqlArr = new String[]{sql};
		
		if(sql.indexOf("$[") != -1){
			String[] sqlTempArr = Search.splitKey(sql,"[","]");
			ArrayList<String> sqlTempList = new ArrayList<String>();
			StringBuffer tempSQLbuffer = new StringBuffer();
			for(int i=0;i < sqlTempArr.length;i++){
				if(sqlTempArr[i].endsWith("$")){
					tempSQLbuffer.append(sqlTempArr[i]).append("[");
						i++;
						tempSQLbuffer.append(sqlTempArr[i]).append("]");
				}else{
					tempSQLbuffer.append(sqlTempArr[i]);
					sqlTempList.add(tempSQLbuffer.toString());
					tempSQLbuffer.setLength(0);
				}
			}
			sqlArr = new String[sqlTempList.size()];
			sqlTempList.toArray(sqlArr);
		}else{
			String[] tempArr = Search.splitKey(sql, "[", "]");
			sqlArr = new String[tempArr.length];
			System.arraycopy(tempArr, 0, sqlArr, 0, tempArr.length);
		}
		
		for(int i=0,len = sqlArr.length;i < len;i++){
			if((i%2) == 1){
				String[] arr2 = Search.split(sqlArr[i], '.', 2);
				if(arr2.length == 1){
					continue;
				}
				ArrayList sqlList = (ArrayList)importNode.get(arr2[0]);
				if(sqlList == null){
					throw new KingleException("查询异常", "字段: [" + arr2[0] + "] 在此查询中不存在");
				}
				sqlList.add(arr2[1]);
			}
		}
		
		for(int i=0;i<imports.length;i++){
			String rename = imports[i].getRename();
			Query query = factory.getQuery(con, imports[i].getImportId());
			ArrayList list = (ArrayList)importNode.get(rename);
			String[] arr2 = new String[list.size()];
			list.toArray(arr2);
			// Imports receive the outer paramMap unchanged, whereas parseSql maps it through
			// getParamMap first.
			String tmpSql = query.parseNoConditionSql(con, Arr.distinct(arr2), paramMap, paramList);
			columnMap.put(rename, '(' + tmpSql + ") " + rename);
			query.setOrder(rename,columnMap);
		}
		tmp.delete(0, tmp.length());
		for(int i = 0,len1 = sqlArr.length;i < len1;i++){
			if((i%2) == 1){
				tmp.append(columnMap.get(sqlArr[i]));
			}else{
				tmp.append(sqlArr[i]);
			}
		}
		return tmp.toString();
	}
	
	/**
	 * 使用DefaultValue.getInstance().replace(lanbeza,key)解决@[]符号的替换
	 */
	public String parseSql(Object lanbeza,Connection con,String[] cells,Map paramMap,ArrayList paramList){
		// Identical to the four-argument parseSql except that lanbeza is the DefaultValue context
		// for @[ ] markers; imports still recurse through the four-argument parseSql.
		StringBuffer tmp = new StringBuffer();
		tmp.append("select ");
		for(int i=0;i < cells.length;i++){
			if(i != 0){
				tmp.append(',');
			}
			tmp.append(getColumnPoint(cells[i]));
		}
		String select = tmp.toString();
		select = parseParam(select, paramMap, paramList);
		String where = parseParam(this.where, paramMap, paramList);
		String sql;
		if(!level){
			String from = parseParam(this.from, paramMap, paramList);
			String tmpWhere = where.toLowerCase().trim();
			if(tmpWhere.startsWith("and ")){
				where = " where 0=0 " + where;
			}else if(!tmpWhere.startsWith("order ") && !tmpWhere.startsWith("group ") && !tmpWhere.equals("")){
				where = " where " + where;
			}
			sql = select + " from " + from + where;
		}else{
			sql = select + " " + where;
		}
		
		FastHashMap importNode = new FastHashMap();
		FastHashMap columnMap = new FastHashMap();
		for(int i=0;i < imports.length;i++){
			importNode.put(imports[i].getRename(),new ArrayList());
		}
		String[] sqlArr = new String[]{sql};
		
		if(sql.indexOf("@[") != -1){
			String[] sqlDeafraultArr = Search.splitKey(sql,"@[","]");
			StringBuffer tempSQLbuffer = new StringBuffer();
			for(int i=0;i < sqlDeafraultArr.length;i++){
				if((i%2) == 0){
					tempSQLbuffer.append(sqlDeafraultArr[i]);
				}else{
					tempSQLbuffer.append(DefaultValue.getInstance().replace(lanbeza,"@["+sqlDeafraultArr[i]+"]"));
				}
			}
			sql = tempSQLbuffer.toString();
		}
		
		if(sql.indexOf("$[") != -1){
			String[] sqlTempArr = Search.splitKey(sql,"[","]");
			ArrayList<String> sqlTempList = new ArrayList<String>();
			StringBuffer tempSQLbuffer = new StringBuffer();
			for(int i=0;i < sqlTempArr.length;i++){
				if(sqlTempArr[i].endsWith("$")){
					tempSQLbuffer.append(sqlTempArr[i]).append("[");
						i++;
						tempSQLbuffer.append(sqlTempArr[i]).append("]");
				}else{
					tempSQLbuffer.append(sqlTempArr[i]);
					sqlTempList.add(tempSQLbuffer.toString());
					tempSQLbuffer.setLength(0);
				}
			}
			sqlArr = new String[sqlTempList.size()];
			sqlTempList.toArray(sqlArr);
		}else{
			String[] tempArr = Search.splitKey(sql, "[", "]");
			sqlArr = new String[tempArr.length];
			System.arraycopy(tempArr, 0, sqlArr, 0, tempArr.length);
		}
		for(int i=0;i < sqlArr.length;i++){
			if((i%2) == 1){
				String[] arr = Search.split(sqlArr[i], '.', 2);
				if(arr.length == 1){
					continue;
				}
				ArrayList sqlList = (ArrayList)importNode.get(arr[0]);
				if(sqlList == null){
					throw new KingleException("查询异常", "字段: [" + arr[0] + "] 在此查询中不存在");
				}
				sqlList.add(arr[1]);
			}
		}
		for(int i=0;i<imports.length;i++){
			String rename = imports[i].getRename();
			Query query = factory.getQuery(con, imports[i].getImportId());
			ArrayList list = (ArrayList)importNode.get(rename);
			String[] arr = new String[list.size()];
			list.toArray(arr);
			String tmpSql = query.parseSql(con, Arr.distinct(arr), imports[i].getParamMap(paramMap), paramList);
			columnMap.put(rename, '(' + tmpSql + ") " + rename);
			query.setOrder(rename,columnMap);
		}
		tmp.delete(0, tmp.length());
		for(int i = 0;i < sqlArr.length;i++){
			if((i%2) == 1){
				tmp.append(columnMap.get(sqlArr[i]));
			}else{
				tmp.append(sqlArr[i]);
			}
		}
		return tmp.toString();
	}
	
	//SQL标准化 --替换表名
	public String parseFinaleSql(Lanbeza lanbeza,Connection con,String[] cells,Map paramMap,ArrayList paramList){
		// Like the Object-context builder, but each $[key] marker is rewritten into a
		// catalog/schema name from the connection instead of kept as text; imports recurse through
		// the four-argument parseFinaleSql.
		StringBuffer tmp = new StringBuffer();
		tmp.append("select ");
		for(int i=0;i < cells.length;i++){
			if(i != 0){
				tmp.append(',');
			}
			tmp.append(getColumnPoint(cells[i]));
		}
		String select = tmp.toString();
		select = parseParam(select, paramMap, paramList);
		
		String where = parseParam(this.where, paramMap, paramList);
		String sql;
		if(!level){
			String from = parseParam(this.from, paramMap, paramList);
			String tmpWhere = where.toLowerCase().trim();
			if(tmpWhere.startsWith("and ")){
				where = " where 0=0 " + where;
			}else if(!tmpWhere.startsWith("order ") && !tmpWhere.startsWith("group ") && !tmpWhere.equals("")){
				where = " where " + where;
			}
			sql = select + " from " + from + where;
		}else{
			sql = select + " " + where;
		}
		
		FastHashMap importNode = new FastHashMap();
		FastHashMap columnMap = new FastHashMap();
		for(int i=0;i < imports.length;i++){
			importNode.put(imports[i].getRename(),new ArrayList());
		}
		String[] sqlArr = new String[]{sql};
		
		if(sql.indexOf("@[") != -1){
			String[] sqlDeafraultArr = Search.splitKey(sql,"@[","]");
			StringBuffer tempSQLbuffer = new StringBuffer();
			for(int i=0;i < sqlDeafraultArr.length;i++){
				if((i%2) == 0){
					tempSQLbuffer.append(sqlDeafraultArr[i]);
				}else{
					tempSQLbuffer.append(DefaultValue.getInstance().replace(lanbeza,"@["+sqlDeafraultArr[i]+"]"));
				}
			}
			sql = tempSQLbuffer.toString();
		}
		
		if(sql.indexOf("$[") != -1){
			String catalog = "";
			String schema = "";
			String[] sqlTempArr = Search.splitKey(sql,'[',']');
			ArrayList<String> sqlTempList = new ArrayList<String>();
			StringBuffer tempSQLbuffer = new StringBuffer();
			for(int i=0;i < sqlTempArr.length;i++){
				if(sqlTempArr[i].endsWith("$")){
						// The trailing "$" is dropped and the bracketed key goes to
						// parseObjectName; a getCatalog exception is ignored, leaving catalog as
						// "". Example: "from $[p].t" with catalog c and schema s becomes "from
						// c.s.t".
						tempSQLbuffer.append(sqlTempArr[i].substring(0, sqlTempArr[i].length()-1));
						i++;
						catalog = "";
						schema = con.parseObjectName(sqlTempArr[i]);
						try {
							catalog = con.getCatalog();
						} catch (Exception e) {
						}
						
						if(catalog != null)
							tempSQLbuffer.append(catalog).append(".");
						if(schema != null)
							tempSQLbuffer.append(schema);
				}else{
					tempSQLbuffer.append(sqlTempArr[i]);
					sqlTempList.add(tempSQLbuffer.toString());
					tempSQLbuffer.setLength(0);
				}
			}
			sqlArr = new String[sqlTempList.size()];
			sqlTempList.toArray(sqlArr);
		}else{
			String[] tempArr = Search.splitKey(sql, "[", "]");
			sqlArr = new String[tempArr.length];
			System.arraycopy(tempArr, 0, sqlArr, 0, tempArr.length);
		}
		for(int i=0;i < sqlArr.length;i++){
			if((i%2) == 1){
				String[] arr = Search.split(sqlArr[i], '.', 2);
				if(arr.length == 1){
					continue;
				}
				ArrayList sqlList = (ArrayList)importNode.get(arr[0]);
				if(sqlList == null){
					throw new KingleException("查询异常", "字段: [" + arr[0] + "] 在此查询中不存在");
				}
				sqlList.add(arr[1]);
			}
		}
		for(int i=0;i<imports.length;i++){
			String rename = imports[i].getRename();
			Query query = factory.getQuery(con, imports[i].getImportId());
			ArrayList list = (ArrayList)importNode.get(rename);
			String[] arr = new String[list.size()];
			list.toArray(arr);
			String tmpSql = query.parseFinaleSql(con, Arr.distinct(arr), imports[i].getParamMap(paramMap), paramList);
			columnMap.put(rename, '(' + tmpSql + ") " + rename);
			query.setOrder(rename,columnMap);
		}
		tmp.delete(0, tmp.length());
		for(int i = 0;i < sqlArr.length;i++){
			if((i%2) == 1){
				tmp.append(columnMap.get(sqlArr[i]));
			}else{
				tmp.append(sqlArr[i]);
			}
		}
		return tmp.toString();
	}
	
	//SQL标准化 --替换表名
		public String parseFinaleSql(Connection con,String[] cells,Map paramMap){
			// Inlines the slots of the catalog-resolved SQL as quote-doubled literals.
			ArrayList list = new ArrayList();
			String[] arr = Search.splitKey(parseFinaleSql(con,cells,paramMap,list), "${", "}");
			StringBuffer sql = new StringBuffer();
			for(int i=0;i < arr.length;i++){
				if((i%2) == 0){
					sql.append(arr[i]);
				}else{
					sql.append(toLiteral(list.get(Numbers.toInt(arr[i]))));
				}
			}
			return sql.toString();
		}
	//SQL标准化 --替换表名
	public String parseFinaleSql(Connection con,String[] cells,Map paramMap,ArrayList paramList){
		// Same as the Lanbeza form without @[ ] substitution.
		StringBuffer tmp = new StringBuffer();
		tmp.append("select ");
		for(int i=0;i < cells.length;i++){
			if(i != 0){
				tmp.append(',');
			}
			tmp.append(getColumnPoint(cells[i]));
		}
		String select = tmp.toString();
		select = parseParam(select, paramMap, paramList);
		
		String where = parseParam(this.where, paramMap, paramList);
		String sql;
		if(!level){
			String from = parseParam(this.from, paramMap, paramList);
			String tmpWhere = where.toLowerCase().trim();
			if(tmpWhere.startsWith("and ")){
				where = " where 0=0 " + where;
			}else if(!tmpWhere.startsWith("order ") && !tmpWhere.startsWith("group ") && !tmpWhere.equals("")){
				where = " where " + where;
			}
			sql = select + " from " + from + where;
		}else{
			sql = select + " " + where;
		}
		
		FastHashMap importNode = new FastHashMap();
		FastHashMap columnMap = new FastHashMap();
		for(int i=0;i < imports.length;i++){
			importNode.put(imports[i].getRename(),new ArrayList());
		}
		String[] sqlArr = new String[]{sql};
		
		if(sql.indexOf("$[") != -1){
			String catalog = "";
			String schema = "";
			String[] sqlTempArr = Search.splitKey(sql,'[',']');
			ArrayList<String> sqlTempList = new ArrayList<String>();
			StringBuffer tempSQLbuffer = new StringBuffer();
			for(int i=0;i < sqlTempArr.length;i++){
				if(sqlTempArr[i].endsWith("$")){
						tempSQLbuffer.append(sqlTempArr[i].substring(0, sqlTempArr[i].length()-1));
						i++;
						catalog = "";
						schema = con.parseObjectName(sqlTempArr[i]);
						try {
							catalog = con.getCatalog();
						} catch (Exception e) {
						}
						
						if(catalog != null)
							tempSQLbuffer.append(catalog).append(".");
						if(schema != null)
							tempSQLbuffer.append(schema);
				}else{
					tempSQLbuffer.append(sqlTempArr[i]);
					sqlTempList.add(tempSQLbuffer.toString());
					tempSQLbuffer.setLength(0);
				}
			}

			sqlArr = new String[sqlTempList.size()];
			sqlTempList.toArray(sqlArr);
		}else{
			String[] tempArr = Search.splitKey(sql, "[", "]");
			sqlArr = new String[tempArr.length];
			System.arraycopy(tempArr, 0, sqlArr, 0, tempArr.length);
		}
		for(int i=0;i < sqlArr.length;i++){
			if((i%2) == 1){
				String[] arr = Search.split(sqlArr[i], '.', 2);
				if(arr.length == 1){
					continue;
				}
				ArrayList sqlList = (ArrayList)importNode.get(arr[0]);
				if(sqlList == null){
					throw new KingleException("查询异常", "字段: [" + arr[0] + "] 在此查询中不存在");
				}
				sqlList.add(arr[1]);
			}
		}
		for(int i=0;i<imports.length;i++){
			String rename = imports[i].getRename();
			Query query = factory.getQuery(con, imports[i].getImportId());
			ArrayList list = (ArrayList)importNode.get(rename);
			String[] arr = new String[list.size()];
			list.toArray(arr);
			String tmpSql = query.parseFinaleSql(con, Arr.distinct(arr), imports[i].getParamMap(paramMap), paramList);
			columnMap.put(rename, '(' + tmpSql + ") " + rename);
			query.setOrder(rename,columnMap);
		}
		tmp.delete(0, tmp.length());
		for(int i = 0;i < sqlArr.length;i++){
			if((i%2) == 1){
				tmp.append(columnMap.get(sqlArr[i]));
			}else{
				tmp.append(sqlArr[i]);
			}
		}
		return tmp.toString();
	}
	
	/**
	 * Column names in definition order; the one-query data and callable methods select all of
	 * them.
	 */
	public String[] getCells(){
		int len = columns.length;
		String[] cells = new String[len];
		for(int i=0;i < len;i++){
			cells[i] = columns[i].getColumnName();
		}
		return cells;
	}
	
	/**
	 * Pairs each column's "alias.name" with its "alias.C<order>" select alias, the same mapping
	 * setOrder writes into a map.
	 */
	private String[][] getOrder(String rename){
		int len = columns.length;
		String[][] orders = new String[len][2];
		for(int i=0;i < len;i++){
			orders[i][0] = rename + '.' + columns[i].getColumnName();
			orders[i][1] = rename + '.' + CNAME + columns[i].getOrder();
		}
		return orders;
	}
	
	/**
	 * Linear search by exact name; an unknown name throws with the query name in the message.
	 */
	ParamNode getParam(String paramName){
		for(int i=0;i < params.length;i++){
			if(params[i].getParamName().equals(paramName)){
				return params[i];
			}
		}
		throw new KingleException("查询异常!", "查询[" + name + "] 中不包含此参数 : " + paramName);
	}
	
	/**
	 * Example: base "a=${x}" with prefix and suffix both "'" and two values already in paramList
	 * gives "a='${2}'" and stores the value at index 2. A null or empty value throws for a
	 * required parameter; otherwise the whole placeholder, prefix and suffix included, is dropped.
	 */
	private String parseParam(String base,Map paramMap,ArrayList paramList){
		String[] arr = Search.splitKey(base, "${", "}");
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<arr.length;i++){
			if((i%2) == 0){
				sb.append(arr[i]);
			}else{
				ParamNode pn = getParam(arr[i]);
				Object value = paramMap.get(arr[i]);
				if(value == null || value.equals("")){
					if(pn.isNotNull()){
						throw new KingleException("查询 [" + name + "] 中的参数 (" + arr[i] + ") 必须提供");
					}
				}else{
					sb.append(pn.getPerfix()).append("${").append(paramList.size()).append('}').append(pn.getSuffix());
					paramList.add(value);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Doubles single quotes only; the surrounding quotes come from the template or the parameter's
	 * prefix and suffix.
	 */
	private static String toLiteral(Object value){
		return String.valueOf(value).replace("'", "''");
	}
	
	private String getColumnPoint(String columnName){
		for(int i=0;i < columns.length;i++){
			if(columns[i].getColumnName().equals(columnName)){
				// Example: the column at order 2 with point "t.amt" yields "t.amt as C2".
				return columns[i].getPoint() + " as " + CNAME + columns[i].getOrder();
			}
		}
		throw new KingleException("查询(" + name + ")中不存在该列 : " + columnName);
	}
	/**
	 * Lets an enclosing query rewrite "[alias.column]" tokens to the C<order> alias this query
	 * selects.
	 */
	private void setOrder(String rename,Map map){
		int len = columns.length;
		for(int i=0;i < len;i++){
			map.put(rename + '.' + columns[i].getColumnName(), rename + '.' + CNAME + columns[i].getOrder());
		}
	}
	public String getName(){
	    return this.name;
    }
	/**
	 * Returns the internal map itself, so changes by the caller are visible to this query.
	 */
	public HashMap getFinalImportsMap() {
		return importsMap;
	}
	
	public String getWhere(){
		return where;
	}
	/**
	 * Each child element of config names a query by its id attribute, and its own children supply
	 * name/value parameters. One child's result is returned as is. Otherwise the rows are
	 * concatenated: results of 3 and 2 rows give 5, with the second starting at row 3, copied by
	 * reference. No children yields an empty array.
	 */
	public static String[][] getData(Connection con,String[] columns,Element config){
		ArrayList list = new ArrayList();
		int size = 0;
		NodeList nodes = config.getChildNodes();
		int len = nodes.getLength();
		for(int i=0;i < len;i++){
			Element e = (Element)nodes.item(i);
			String qID = e.getAttribute("id");
			FastHashMap map = new FastHashMap();
			NodeList p = e.getChildNodes();
			for(int j=0;j < p.getLength();j++){
				Element c = (Element)p.item(j);
				map.put(c.getAttribute("name"), c.getAttribute("value"));
			}
			String[][] data = factory.getQuery(con, qID).getData(con,columns, map);
			list.add(data);
			size += data.length;
		}
		if(len == 1){
			return (String[][])list.get(0);
		}
		String[][] redata = new String[size][columns.length];
		int point = 0;
		for(int i =0;i < list.size();i++){
			String[][] data = (String[][])list.get(i);
			System.arraycopy(data, 0, redata, point, data.length);
			point += data.length;
		}
		return redata;
	}
	public ParamNode[] getParamNode(){
		return params;
	}
	public ColumnNode[] getColumnNode(){
		return columns;
	}
	
	public ImportQuery[] getImportQuery(){
		return imports;
	}
	
	public boolean getLevel(){
		return level;
	}
}
/**
 * 查询对象,解析该查询由查询工厂根据传入的ID号和参数解析出查询语句和参数列表
 * @see com.tallelio.query.QueryFactory,com.tallelio.query.ImportQuery,com.tallelio.query.ColumnNode
 */
