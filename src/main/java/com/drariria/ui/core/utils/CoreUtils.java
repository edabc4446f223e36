/*
 * Builds the text this UI layer sends to the browser and to the database: JSON target descriptors
 * for program nodes, escaped JSON and JavaScript literals, SQL select expressions, where
 * conditions and left-outer-join clauses for metadata columns, and script-loading calls for
 * library names. The SQL builders append to a StringBuilder the caller supplies, so the order of
 * calls sets the order of clauses. mkSqlTable keeps the next output column index and the last
 * table alias in the Param, so successive calls continue numbering from where the last one
 * stopped. appendTrans is the escaping step shared by the JSON, JavaScript and SQL literal
 * builders, and the class has no fields.
 */
package com.drariria.ui.core.utils;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.ProgramNode;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class CoreUtils {

	/**
	 * Returns {type} alone when targetType is "0"; otherwise target and targetTask are split on
	 * commas and paired by index into one row per program id. For example, target "p1,p2" with
	 * targetTask "f1,f2" gives two rows, each with id, programType and frame. targetTask needs at
	 * least as many entries as target, or frame[k] throws.
	 */
	public static JSONObject targetEncode(Connection conPlat,String targetType,String[] targetId,
			String target, String targetTask, int winPercent, boolean isModal) throws JSONException {
		JSONObject tar = new JSONObject();
		tar.put("type", targetType);
		if (!targetType.equals("0")) {
			JSONArray jsa = new JSONArray();
			String[] id = target.split(",");
			String[] frame = targetTask.split(",");
			for (int k = 0; k < id.length; k++) {
				// Ids with no node are skipped, so the targets array can be shorter than the id
				// list.
				ObjectNode prg = ObjectManager.getObject(id[k]);
				if (prg != null) {
					JSONObject row = new JSONObject();
					// order is written only when targetId has an entry at the same index.
					if(targetId.length>k)
						row.put("order", targetId[k]);
					String prgType = ((ProgramNode) prg).getProgramType()
							.toString();
					String prgName = ((ProgramNode) prg).getName();
					// A link program is replaced by the program it links to: its type is used and
					// id[k] is overwritten, so the row carries the linked id.
					if (prgType.equals("ProgramLink")) {
						prgType = ((ProgramNode) prg).getProgramType()
								.toString();
						Program prog = ProgramFactory.getInstance().getProgram(
								conPlat, prg.getId());
						ObjectNode linkProg = ObjectManager.getObject(prog
								.getLinkId());
						prgType = ((ProgramNode) linkProg).getProgramType()
								.toString();
						prgName = ((ProgramNode) linkProg).getName();
						id[k] = prog.getLinkId();
					}
					// The node must have a parent and a grandparent, or this throws.
					ObjectNode grandParentNode = prg.getParent().getParent();
					// Under a workflow activity, the listed Program* types are renamed to
					// Workflow*; any other type stays as it is.
					if (grandParentNode.getType() == ObjectType.WORKFLOWACT) {
						if (prgType.equals("ProgramInput"))
							prgType = "WorkflowInput";
						else if (prgType.equals("ProgramList"))
							prgType = "WorkflowList";
						else if (prgType.equals("ProgramListInput"))
							prgType = "WorkflowListInput";
						else if (prgType.equals("ProgramLinkInput"))
							prgType = "WorkflowLinkInput";
						else if (prgType.equals("ProgramSelectInput"))
							prgType = "WorkflowSelectInput";
						else if (prgType.equals("ProgramCrossInput"))
							prgType = "WorkflowCrossInput";
					}
					row.put("id", id[k]);
					row.put("programType", prgType);
					row.put("frame", frame[k]);
					// Only target type "1" carries the window size and modality.
					if (targetType.equals("1")) {
						row.put("winSize", winPercent);
						row.put("isModal", isModal);
					}
					jsa.put(row);
				}
			}
			tar.put("targets", jsa);
		}
		return tar;
	}

	public static void appendTrans(StringBuilder sb, char toBeTrans,
			String toBeAppendString) {
		// Uses a backslash as the escape: toBeTrans '"' turns a"b into a\"b.
		appendTrans(sb, toBeTrans, toBeAppendString, "\\");
	}

	/**
	 * 将给定的源字符串中的指定字符进行转译后追加到缓存中，实现js串的拼接
	 * @param sb 拼接后的字串所存储的StringBuilder缓冲区
	 * @param toBeTrans 需要转译的字符
	 * @param toBeAppendString 源字符串
	 * @param escapeCharacter 用于转译字符，一般为"\"
	 */
	public static void appendTrans(StringBuilder sb, char toBeTrans,
			String toBeAppendString, String escapeCharacter) {
		if (toBeAppendString == null) {
			// A null source appends the word null; callers that wrap the result in quotes
			// therefore get the string "null".
			sb.append("null");
		} else {
			char c;
			for (int pos = -1, len = toBeAppendString.length(); ++pos < len;) {
				c = toBeAppendString.charAt(pos);
				// The escape goes before the matching character, and the switch still runs
				// afterwards. In the SQL callers ('\'' escaped with "'"), O'Neil becomes O''Neil.
				// Backslash, CR and LF are always rewritten whatever toBeTrans is, so a\b becomes
				// a\\b.
				if (c == toBeTrans) {
					sb.append(escapeCharacter);
				}
				switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\n':
					sb.append("\\n");
					break;
				default:
					sb.append(c);
				}
			}
		}
	}

	/**
	 * 将一个N×M的二维矩阵转换为json结构单数组，每行为一个数组
	 * <table>a, b, c<br>d, e, f</table>
	 * ==> <code>[[a, b, c], [d, e, f]]</code>
	 * @param stringRow 为true的列，将标记为string类型，
	 *  <p>如果没有值，则所有为string类型
	 * @return json数据
	 */
	public static JSONValue table2Json(String[][] data, boolean[] stringRow) {
		if (stringRow == null) { // 如果没有值，则所有为string类型
			// With no flags, the array is sized from the first row, so data must have at least one
			// row.
			stringRow = new boolean[data[0].length];
			Arrays.fill(stringRow, true);
		}

		StringBuilder buf = new StringBuilder(2048);
		buf.append('[');
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append('[');
			// Every row is read to the width of the first row, so shorter rows throw.
			for (int j = 0; j < data[0].length; j++) {
				if (j > 0) {
					buf.append(',');
				}
				if (j >= stringRow.length) { // 指定列为空，则按string处理
					buf.append('"');
					appendTrans(buf, '"', data[i][j]);
					buf.append('"');
				} else if (stringRow[j]) {
					buf.append('"');
					appendTrans(buf, '"', data[i][j]); // 转译双引号是为了防止字符串中有双引号而造成程序不正常运行
					buf.append('"');
				} else {
					// Non-string columns go in unquoted: data {{"a","1"}} with flags {true,false}
					// gives [["a",1]].
					buf.append(data[i][j]);
				}
			}
			buf.append(']');
		}
		buf.append(']');
		return new JSONValue(buf.toString());
	}

	/**
	 * Example: text He said "hi" gives {"text":"He said \"hi\"","value":...}; a null text or value
	 * becomes the string "null".
	 */
	public static String createTextValueJSON(String text, String value) {
		StringBuilder sb=new StringBuilder();
		sb.append("{\"text\":\"");
		appendTrans(sb, '\"',text);
		sb.append("\",\"value\":\"");
		appendTrans(sb, '\"',value);
		sb.append("\"}");
		return sb.toString();
	}

	public static void applyIf(JSONObject obj, JSONObject config)throws JSONException {
		for (Iterator<?> it = config.keys(); it.hasNext();) {
			String key = it.next().toString();
			// Only keys that obj lacks are copied, so obj's existing values win.
			if (!obj.has(key))
				obj.put(key, config.get(key));
		}
	}

	public static void apply(JSONObject obj, JSONObject config)throws JSONException {
		for (Iterator<?> it = config.keys(); it.hasNext();) {
			String key = it.next().toString();
			// Unlike applyIf, each key in config overwrites obj's value.
			obj.put(key, config.get(key));
		}
	}

	public static void appendSelect(StringBuilder sql, Column c) {
		appendSelect(sql,c,null);
	}

	public static void appendSelect(StringBuilder sql,Column c,String tableAlias) {
		// DATE columns are wrapped in $date_str with a style number chosen by the special set. For
		// example, alias b and a plain date column BIRTH give $date_str(b.BIRTH,111). Other types
		// are emitted as alias.column.
		if(c.getDataType()==DataType.DATE){
			sql.append("$date_str(");
			if(tableAlias!=null) sql.append(tableAlias).append(".");
			sql.append(c.getPname());
			if(c.getSpecialSet()==SpecialSet.YYYYMMDDHHMMSS)
				sql.append(",15)");
			else if(c.getSpecialSet()==SpecialSet.YYYYMMDDHHMM)
				sql.append(",115)");
			else
				sql.append(",111)");
		}else{
			if(tableAlias!=null) sql.append(tableAlias).append(".");

			sql.append(c.getPname());
		}
	}

	public static void appendWhere(StringBuilder sql, Column c, String sign, String value) {
		appendWhere(sql, c,sign,value,null);
	}

	public static void appendWhere(StringBuilder sql, Column c, String sign, String value, String tableAlias) {
		appendWhere(sql, c,sign,value,tableAlias,null,null);
	}

	public static void appendWhere(StringBuilder sql, String c, String sign, String value,String tableAlias,String prefix,String suffix) {
		// isIn compares the sign as given, while isLike compares it trimmed.
		boolean isIn=sign.toLowerCase().equals("in");
		boolean isLike = sign.trim().toLowerCase().equals("like");
		// Without prefix or suffix, the name is written bare and tableAlias is ignored.
		if(prefix==null && suffix==null){
			sql.append(c);
		}else{
			if(prefix!=null) sql.append(prefix);
			if(tableAlias!=null) sql.append(tableAlias).append(".");
			sql.append(c);
			if(suffix!=null) sql.append(suffix);
		}
		int nullIndex = sign.toLowerCase().indexOf("null");
		// Any sign containing null, such as "is not null", ends the condition without a value.
		if(nullIndex != -1){
			sql.append(" ").append(sign);
		}else{
			sql.append(" ").append(sign).append(" ");
			if(isIn) sql.append("(");
			// Only like wraps the value in quotes, and quotes inside it are doubled. name, like
			// and %O'N% give name like '%O''N%'. Other signs append the value unquoted.
			if(isLike) sql.append("'");
			if(value.equals("null"))
				sql.append(value);
			else
				appendTrans(sql,'\'',value,"'");
			if(isLike) sql.append("'");
			if(isIn) sql.append(")");
		}
	}

	/**
	 * 将给定的查询条件添加到SQL语句中
	 * @param sql 查询条件关联到的SQL的StringBuilder缓冲区
	 * @param c 字段
	 * @param sign 比较符（=、>、in等）
	 * @param value 值
	 * @param tableAlias 表别名，可为null
	 * @param prefix 字段前附加的内容，可为null
	 * @param suffix 字段后附加的内容，可为null
	 */
	public static void appendWhere(StringBuilder sql, Column c, String sign, String value, String tableAlias,String prefix,String suffix) {
		boolean isIn=sign.toLowerCase().equals("in");
		// A DATE compared with = or in is matched by turning the column into a string. Other DATE
		// comparisons instead convert the value with $str_date.
		boolean dateEqual=(c.getDataType()==DataType.DATE) && (sign.equals("=") || isIn);
		// When a prefix or suffix is given, the column is not wrapped for dates.
		if(prefix==null && suffix==null){
			if(dateEqual){
				sql.append("$date_str(");
				if(tableAlias!=null) sql.append(tableAlias).append(".");
				sql.append(c.getPname());
				if(c.getSpecialSet()==SpecialSet.YYYYMMDDHHMMSS)
					sql.append(",120)");
				else if(c.getSpecialSet()==SpecialSet.YYYYMMDDHHMM)
					sql.append(",119)");
				else
					sql.append(",111)");
			}else{
				if(tableAlias!=null) sql.append(tableAlias).append(".");
				sql.append(c.getPname());
			}
		}else{
			if(prefix!=null) sql.append(prefix);
			if(tableAlias!=null) sql.append(tableAlias).append(".");
			sql.append(c.getPname());
			if(suffix!=null) sql.append(suffix);
		}
		int nullIndex = sign.toLowerCase().indexOf("null");
		if(nullIndex != -1){
			sql.append(" ").append(sign);
		}else{
			sql.append(" ").append(sign).append(" ");
			if(isIn) sql.append("(");
			if(c.getDataType()==DataType.DATE && !dateEqual) sql.append("$str_date(");
			// Numeric columns, the ? placeholder and in lists are appended raw, so an in value
			// must already be a formatted list. An INT column ID with > and 5 gives ID > 5.
			if(c.getDataType()==DataType.INT || c.getDataType()==DataType.FLOAT || value.equals("?") || isIn)
				sql.append(value);
			else{
				if(value.equals("null"))
					sql.append(value);
				else{
					sql.append("'");
					appendTrans( sql, '\'', value, "'");
					sql.append("'");
				}
			}
			// Closes the $str_date call: a plain DATE column D with >= and ? gives D >=
			// $str_date(?,111).
			if(c.getDataType()==DataType.DATE && !dateEqual){
				if(c.getSpecialSet()==SpecialSet.YYYYMMDDHHMMSS)
					sql.append(",120)");
				else if(c.getSpecialSet()==SpecialSet.YYYYMMDDHHMM)
					sql.append(",119)");
				else
					sql.append(",111)");
			}
			if(isIn) sql.append(")");
		}
	}

	/**
	 * 将给定的查询条件添加到SQL语句中（等于）
	 * @param sql 查询条件关联到的SQL的StringBuilder缓冲区
	 * @param c 字段
	 * @param value 值
	 */
	public static void appendWhere(StringBuilder sql, Column c, String value) {
		appendWhere(sql, c,"=",value);
	}


	/**
	 * 根据给定的表名称，查询出数据库中对应表的主键，将其作为where子句中的查询条件
	 * @param param 包含前台传入的参数
	 * @param mt 数据库中的表
	 * @param noWhere 判断开始是否有where
	 * @return where后的字符串 ," where kh = ? and sn = ?"
	 */
	public static String getSqlWhere(Param param, MetaTable mt, boolean noWhere) {
		// Writes one "column = ?" per primary key, in key order, and the caller must bind
		// parameters in that order. Keys kh and sn with noWhere true give " where kh = ? and sn =
		// ?". A table with no primary keys gives an empty string.
		StringBuilder sbf = new StringBuilder(100);

		for (MetaColumn col : mt.getPrimaryKeys()) {

			if (noWhere) {
				sbf.append(" where ");
				noWhere = false;
			} else {
				sbf.append(" and ");
			}
			appendWhere(sbf,col,"?");
		}
		return sbf.toString();
	}

	/**
	 * 处理出现的异常
	 * @param lanbeza jacper实例
	 * @param e 出现的异常
	 */
	public static void dealException(Lanbeza lanbeza, Exception e) {
		// Writes a fixed failure message to the response and the stack trace to standard error.
		lanbeza.print("{success:false,message:'内部错误,请联系系统管理员.'}");
		e.printStackTrace();
	}

	/**
	 * 将给定的一组库名称转换为加载脚本，.css文件使用loadcss，其他使用using
	 * @param libs 库名称集合，名称末尾四个字符为扩展名
	 * @return JavaScript字符，例如，将名称GridPager1.jss转成字符串“using('GridPager1');”
	 */
	public static String libsToString(Set<String> libs) {
		// Cuts the last four characters off each name, so names shorter than four throw.
		// {"grid.css","GridPager1.jss"} gives loadcss('grid');using('GridPager1'); in set
		// iteration order.
		int len = libs == null ? 0 : libs.size();
		StringBuilder sb = new StringBuilder(len * 40);
		if (len > 0) {
			for (String name : libs) {
				if (name.endsWith(".css")) {
					sb.append("loadcss('");
				} else {
					sb.append("using('");
				}
				sb.append(name.substring(0, name.length() - 4)).append("');");
			}
		}

		return sb.toString();
	}

	/**
	 * 将给定的一组库名称去掉末尾四个字符的扩展名后，加上.jss依次拼接成字符串
	 * @param libs 库名称集合
	 * @return 拼接后的字符串
	 */
	public static String libsToStr(Set<String> libs) {
		int len = libs == null ? 0 : libs.size();
		StringBuilder sb = new StringBuilder(len * 40);
		if (len > 0) {
			for (String name : libs) {
				// Names are joined with no separator: a.css and b.jss give a.jssb.jss.
				sb.append(name.substring(0, name.length() - 4)).append(".jss");
			}
		}
		return sb.toString();
	}

	/**
	 * 将字段作为查询条件添加到SQL语句中
	 * @param sb 查询条件关联到的SQL语句
	 * @param condition 查询条件
	 */
	public static boolean appendWhereClause(StringBuilder sb, String condition) {
		// Finds an existing where by a case-sensitive search for " where " anywhere in the buffer.
		return appendWhereClause(sb, condition,
				sb.indexOf(" where ") != -1);
	}

	/**
	 * 将字段作为查询条件添加到SQL语句中
	 * @param sb 查询条件关联到的SQL语句
	 * @param condition 查询条件
	 * @param haveWhere 是否有where子句
	 */
	public static boolean appendWhereClause(StringBuilder sb, String condition,
			boolean haveWhere) {
		// An empty condition appends nothing and returns false; true tells the caller a where
		// clause now exists.
		if (condition.length() > 0) {
			sb.append(haveWhere ? " and " : " where ").append(condition);
			return true;
		}
		return false;
	}

	public static void mkSqlTable(Param param, MetaTable mt,
			ICombineValueColumn[] columns, StringBuilder sqlTable,
			StringBuilder sqlSelect) throws Err {
		// Both values are read from param and written back at the end, so the next call goes on
		// from the same alias and column index.
		int maxColumnIndex = param.getInt("maxColumnIndex"); // 下一个附加输出列的序号
		String tableLastAlias = param.getString("tableLastAlias");
		Constraint[] fks = mt.getForeignKeyAndReference(); // 该表的参照或被参照表的约束

		for (ICombineValueColumn lc : columns) {
			// A sign table of "-1" marks a column that isCombinedData set up to need no join.
			if (lc.isCombine() && !lc.getSignTab().equals("-1")) {
				String ltab = lc.getSignTab(); // 具有标识的引用表
				MetaTable ftab = MetaFactory.getObject(ltab);
				if (ftab == null) {
					throw new Err(Err.DEFINED_ERROR,
							"引用的表（{0}）标识列设置错误!",
							new String[] { lc.getLname() },
							"<ol><li>1、返回应用管理->数据库管理，找到当前表（{0}）。</li><li>2、查找本表中能够描述每行数据意义的字段"
									+ "</li><li>3、点击该列前的图标，在弹出菜单中选择修改，"
									+ "</li><li>4、在弹出窗口中，勾选标识项。</li></ol>");
				}

				MetaColumn s = ftab.getSignedColumn(); // 具有标识的引用列
				if (s == null) {
					throw new Err(Err.DEFINED_ERROR,
							"引用的表（{0}）未设置标识列!",
							new String[] { ftab.getLname() },
							"<ol><li>1、返回应用管理->数据库管理，找到当前表（{0}）。</li><li>2、查找本表中能够描述每行数据意义的字段"
									+ "</li><li>3、点击该列前的图标，在弹出菜单中选择修改，"
									+ "</li><li>4、在弹出窗口中，勾选标识项。</li></ol>");
				}

				// Each joined table gets a fresh alias; a null stored alias starts at "a".
				tableLastAlias = nextTableAlias(tableLastAlias);

				sqlSelect.append(",");
				appendSelect(sqlSelect,s,tableLastAlias);

				// The signed column just selected lands at output position maxColumnIndex, which
				// is recorded on the column before the counter advances.
				lc.setTargetRow(maxColumnIndex++);

				sqlTable.append("left outer join $[").append(ftab.getDblink())
						.append("].");
				sqlTable.append(ftab.getPname()).append(" ").append(
						tableLastAlias).append(" on ");

				boolean appAnd = false;

				// 查找对应的FK名称
				String cname = "";
				// First pass: finds the name of the constraint that links this column to the
				// referenced table.
				for (Constraint inc : fks) {
					if (inc.getLinkTable().equals(ltab)
							&& inc.getColumnId() == lc.getId()) {
						cname = inc.getConstraintName();
						break;
					}
				}

				// Second pass: emits every column pair sharing that constraint name, joined with
				// and, so multi-column keys join on all their columns. The main table is referred
				// to as a.
				for (Constraint inc : fks) {
					if (inc.getConstraintName().equals(cname)) { // 相同FK
						if (appAnd) {
							sqlTable.append(" and ");
						} else {
							appAnd = true;
						}
						sqlTable.append("a.").append(
								mt.getColumn(inc.getColumnId()).getPname());
						sqlTable
								.append("=")
								.append(tableLastAlias)
								.append(".")
								.append(
										ftab.getColumn(inc.getLinkColumn())
												.getPname());
					}
				}
				// The trailing space keeps the next join apart.
				sqlTable.append(" ");
			}
		}

		param.put("maxColumnIndex", maxColumnIndex);
		param.put("tableLastAlias", tableLastAlias);
	}

	/**
	 * 得到下一个表的别名，例如将字符串a转换为b
	 * @param alias
	 */
	public static String nextTableAlias(String alias) {
		// Counts in base 26 over a to z with carry: null gives a, a gives b, az gives ba, zz gives
		// aaa.
		if (alias == null || alias.length() == 0) {
			return "a";
		}

		// 对表起别名
		int last = alias.length() - 1;
		// When the last letter is z, scan left for the first letter below z, raise it by one, and
		// reset every letter after it to a.
		if (alias.charAt(last) >= 'z') {
			while (--last > -1) {
				if (alias.charAt(last) < 'z') {
					char[] str = alias.toCharArray();
					str[last]++;
					Arrays.fill(str, last + 1, str.length, 'a');
					alias = new String(str);
					break;
				}
			}
			// When every letter is z, the alias grows by one and becomes all a.
			if (last == -1) {
				char[] str = new char[alias.length() + 1];
				Arrays.fill(str, 'a');
				alias = new String(str);
			}
		} else {
			char[] str = alias.toCharArray();
			str[last]++;
			alias = new String(str);
		}

		return alias;
	}

	/**
	 * 用户输入字段是否为具有组合样式的数据，组合样式数据：可修改进行标识的字段
	 * @param c	所要查看的字段
	 * @param fks 要看的字段的具有约束性质的字段
	 * @param conPlat 数据库连接
	 * @throws Err
	 */
	public static void isCombinedData(Connection conPlat,ICombineValueColumn c, final Constraint[] fks)throws Err {
		// Sets the column's combine state. Date formats, dictionary and the other listed special
		// sets get "-1", meaning no join.
		switch (c.getSpecialSet()) {		// 特殊列，则不必处理
		case IntegrateID:	// 综合ID
		case Dict: 			// 数据字典
		case YYYY:			// 年份yyyy
		case YYYYS:
		case YYYYMMDD:		// 年月日yyyymmdd
		case YYYYMMDDHHMMSS: // 年月日时分秒yyyymmddhhmmss
		case YYYYMMDDHHMM: 	// 年月日时分yyyymmddhhmm
		case YYYYMM:		// 年月yyyymm
		case S:
			c.setCombineState("-1", null,true);
			break;

		case SelectDeptID:
		case CreatorDeptID:
		case SelectUserID:
		case CreatorUserID:
		case OperatorUserID:
		case SelectOrgID:
			// Non-VARCHAR user, department and org ids get "-1"; VARCHAR ids are left untouched.
			if (c.getDataType() != DataType.VARCHAR){
				// 若是varchar类型则直接BuildCombinedColumn，否则不做特殊处理
				c.setCombineState("-1", null, true);
			}
			break;

		case CreatorOrgID:
			if (c.getDataType() != DataType.VARCHAR){
				// 若是varchar类型则直接BuildCombinedColumn，否则不做特殊处理
				c.setCombineState("-1", null, true);
			}
			break;
		default:
			String widgetId="";
			// An empty widget id is looked up as "-999".
			if(c.getWidgetId().equals(""))
				widgetId="-999";
			else
				widgetId=c.getWidgetId().trim();
			ObjectNode node = ObjectManager.getObject(widgetId);
			// Nothing changes unless the id names a widget node and constraints were passed.
			if(node!=null && node.getType()==ObjectType.WIDGET && fks != null){
				Widget widget = WidgetFactory.getWidget(conPlat, c
						.getWidgetId());
				if (widget == null) {
					throw new Err(Err.DEFINED_ERROR,
							"引用的控件（id:{0},name:{1}）丢失。",
							new String[] { c.getWidgetId(), c.getLname() },
							"<ol><li>1、返回应用管理->模块管理，找到当前模块需要引用的控件，查找丢失的那个（通常显示为控件id）。</li>"
									+ "<li>2、返回控件管理，重新定制丢失的控件。</li>"
									+ "<li>3、返回模块管理，将新定制的控件重新绑定到模块上。</li></ol>");
				}
				String tab = widget.getTab1Id();
				Constraint cfk=null;
				// With no break, the last constraint whose link table is the widget's main table
				// is used.
				for(Constraint fc:fks){
					if(fc.getLinkTable().equals(tab))
						cfk=fc;
				}
				if(cfk!=null){
					c.setCombineState(tab, cfk.getConstraintName(), true);
				}else{
					throw new Err(Err.DEFINED_ERROR,
							"引用的控件（id:{0},name:{1}）的主表关联外键被删除",
							new String[] { c.getWidgetId(), c.getLname() },
							"<ol><li>1、返回应用管理->模块管理，找到当前模块需要引用的控件，并找到模块主表。</li>"
									+ "<li>2、返回控件管理，找到控件主表。</li><li>3、打开应用管理->数据库管理，建立两表间外键或引用关系。</li></ol>");
				}
			}
			break;
		}
	}

	/**
	 * 输出sql执行语句
	 * @param prefix
	 * @param sql
	 * @param param
	 * @return
	 */
	public static String printSql(String prefix, String sql, String[] param) {
		if (prefix == null)
			prefix = "";
		// Example: prefix SQL:, sql select ? and params {"1","x"} give SQL:select ? [1,x]. A null
		// or empty param list gives prefix plus sql.
		if (param == null || param.length == 0) {
			return prefix + sql;
		} else {
			StringBuilder sb = new StringBuilder(sql.length()
					+ param.length * 15);
			sb.append(prefix).append(sql).append(" [");
			for (int i = 0; i < param.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(param[i]);
			}
			return sb.append("]").toString();
		}
	}

	/**
	 * 判断是否对数据库操作有sql语句攻击
	 * @param str 输入的检查字段
	 * @return 是否有攻击
	 */
	public static boolean isContainSqlInjectionChar(String str){
		// Returns true if str contains any listed token as a case-sensitive substring, even inside
		// a longer word; a null str throws.
		String inj_str="'|and|exec|insert|select|delete|update|count|*|%|chr|mid|master|truncate|char|declare|;|or|-|+|,";
		String[] inj_stra=inj_str.split("\\|");
		for (int i=0;i < inj_stra.length;i++ ){
			if (str.indexOf(inj_stra[i])>=0 ){
				return true;
			}
		}
		return false;
	}

	public static JSONPart programLocalize(String objectId, Translator t,
			final boolean transButton, JSONPart json) {
		JSONPart p = new JSONPart();
		ObjectNode pnode = ObjectManager.getObject(objectId);
		// The node must exist, or getName throws; the result maps the node name, and optionally
		// each button name, to its translation.
		p.join(pnode.getName(), t.trans(pnode.getName()));

		if (transButton) {
			for (String buttonName : ButtonFactory.getButtonNames(objectId)) {
				p.join(buttonName, t.trans(buttonName));
			}

			return p;
		}
		return p;
	}

	/**
	 * 根据字段名称以及字段数值拼凑出js字段，例如：new
	 * Ext.data.SimpleStore({'fields':['aaaa','bbbb'],'data':[['20','2.0']]})
	 *
	 * @param title
	 * @param values
	 * @return
	 */
	public static String getJSStore(String[] title, String[][] values) {
		StringBuilder js = new StringBuilder(20);
		for (int i = 0; i < values.length; i++) {
			js.append(",['");
			for (int j = 0; j < values[i].length; j++) {
				// Single quotes in values get a backslash, and each row becomes ['v1','v2']
				// preceded by a comma.
				appendTrans( js, '\'', values[i][j]);
				if (j != values[i].length - 1)
					js.append("','");
			}
			js.append("']");
		}
		String javascriptArray = "";
		// The leading comma is dropped. No rows gives [[]], so title {"aaaa","bbbb"} with
		// {{"20","2.0"}} yields the store shown in the doc comment.
		if (js.toString().length() > 0)
			javascriptArray = "[" + js.toString().substring(1) + "]";
		else
			javascriptArray = "[[]]";
		StringBuilder store = new StringBuilder(100);
		store.append("new Ext.data.SimpleStore({'fields':['");
		for (int j = 0; j < title.length; j++) {
			appendTrans( store, '\'', title[j]);
			if (j != title.length - 1)
				store.append("','");
		}
		store.append("'],'data':");
		store.append(javascriptArray).append("})");
		return store.toString();
	}
}
