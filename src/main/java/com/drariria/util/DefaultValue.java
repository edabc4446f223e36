/*
 * Expands placeholders written as @[name] inside a string, such as SQL text, into values: a
 * current or shifted date or time, a session attribute, a request parameter, or one cell of a
 * stored query's result. One shared instance holds a table from each recognised name to a category
 * code. replace and getValue look names up in that table and dispatch to calculateTime,
 * getSession, getParam or getQueryValue. The context object may be a Lanbeza, Param or
 * KingleParameter, and each helper branches on which one it gets.
 */
package com.drariria.util;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.ui.core.utils.Param;
import com.tallelio.query.Query;
import com.torletor.api.core.model.Dept;
import com.evdedex.core.KingleParameter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DefaultValue {
	/**
	 * Created eagerly; because the constructor is private, every caller shares this one table,
	 * which is filled only in the constructor.
	 */
	private static DefaultValue _instance = new DefaultValue();

	public static DefaultValue getInstance() {
		return _instance;
	}

	private static String TIME_SPLITTER = "/";

	private static String TIME_SPLITTER2 = ":";

	/**
	 * Category codes are: 1 current date or time, with an optional +n or -n offset; 2 one period
	 * back; 3 one period forward; 4 session value; 5 request parameter. For codes 1 to 3, the name
	 * without its prefix (current, previous, next) picks the unit in calculateTime.
	 */
	private HashMap<String, Integer> dataHash;

	private DefaultValue() {
		dataHash = new HashMap<String, Integer>(30);
		// 1表示时间
		dataHash.put("currentMonth", 1);
		dataHash.put("currentYear", 1);
		dataHash.put("currentDay", 1);
		dataHash.put("currentTime", 1);

		// 2表示上一周期
		dataHash.put("previousYear", 2);
		dataHash.put("previousMonth", 2);
		dataHash.put("previousDay", 2);
		dataHash.put("previousMonthDay", 2);

		// 3表示下一周期
		dataHash.put("nextYear", 3);
		dataHash.put("nextMonth", 3);
		dataHash.put("nextDay", 3);
		dataHash.put("nextMonthDay", 3);

		// 4session相关
		dataHash.put("ip", 4);
		dataHash.put("orgId", 4);
		dataHash.put("deptId", 4);
		dataHash.put("realName", 4);
		dataHash.put("roleName", 4);
		dataHash.put("status", 4);

		dataHash.put("portalId", 4);
		dataHash.put("roleId", 4);
		dataHash.put("userId", 4);
		dataHash.put("parentDept", 4);
		dataHash.put("allParentDept", 4);

		// 5表数据相关
		dataHash.put("exportData", 5);

		dataHash.put("dataId", 5);

	}

	/**
	 * True only for names registered in the constructor; the "session:" and "param:" forms that
	 * replace also accepts give false here.
	 */
	public Boolean contains(String key) {
		return dataHash.containsKey(key);
	}

	/**
	 * Pads to two digits: 7 becomes "07" and 12 stays "12".
	 */
	private String getDWord(int i) {
		return (i < 10) ? ("0" + i) : String.valueOf(i);
	}

	/**
	 * Formats the present moment, moved by offset units of the kind named by time. Day and
	 * MonthDay give yyyy/MM/dd, Month gives yyyyMM with no separator, Year gives yyyy and Time
	 * gives HH:mm:ss. Calendar.add carries into larger fields, so Month with offset -1 in January
	 * yields December of the year before. Any other unit returns "".
	 */
	private String calculateTime(String time, int offset) {
		// time 为去掉前缀后的部分，如 Month
		Calendar cale = Calendar.getInstance();
		StringBuilder result = new StringBuilder();
		if (time.equals("Day")) {
			if (offset != 0) {
				cale.add(Calendar.DAY_OF_MONTH, offset);
			}
			result.append(cale.get(Calendar.YEAR)).append(TIME_SPLITTER);
			// Calendar.MONTH counts from zero, hence the +1.
			result.append(getDWord(cale.get(Calendar.MONTH) + 1)).append(TIME_SPLITTER);
			result.append(getDWord(cale.get(Calendar.DAY_OF_MONTH)));
		} else if (time.equals("Month")) {
			if (offset != 0) {
				cale.add(Calendar.MONTH, offset);
			}
			result.append(cale.get(Calendar.YEAR));
			result.append(getDWord(cale.get(Calendar.MONTH) + 1));
		} else if (time.equals("Year")) {
			if (offset != 0) {
				cale.add(Calendar.YEAR, offset);
			}
			result.append(cale.get(Calendar.YEAR));
		} else if (time.equals("MonthDay")) {
			// MonthDay moves by months but prints the day as well; Calendar.add clamps the day, so
			// the 31st moved into a 30-day month prints as the 30th.
			if (offset != 0) {
				cale.add(Calendar.MONTH, offset);
			}
			result.append(cale.get(Calendar.YEAR)).append(TIME_SPLITTER);
			result.append(getDWord(cale.get(Calendar.MONTH) + 1)).append(TIME_SPLITTER);
			result.append(getDWord(cale.get(Calendar.DAY_OF_MONTH)));
		} else if (time.equals("Time")) {
			// Time ignores offset, so @[currentTime+5] prints the same as @[currentTime].
			result.append(getDWord(cale.get(Calendar.HOUR_OF_DAY))).append(TIME_SPLITTER2);
			result.append(getDWord(cale.get(Calendar.MINUTE))).append(TIME_SPLITTER2);
			result.append(getDWord(cale.get(Calendar.SECOND)));
		}
		return result.toString();
	}

	/**
	 * 获取参数
	 * 
	 * @param lanbeza
	 * @param name
	 * @return
	 */
	private String getParam(Object lanbeza, String name) {
		// Reads the named value from whichever context type was passed; a Param value is turned
		// into text with String.valueOf, and any other context type gives null.
		if (lanbeza instanceof Lanbeza) {
			return ((Lanbeza) lanbeza).getStr(name);
		} else if (lanbeza instanceof Param) {
			return String.valueOf(((Param) lanbeza).get(name));
		} else if (lanbeza instanceof KingleParameter) {
			return ((KingleParameter) lanbeza).getString(name);
		}
		return null;
	}

	/**
	 * 获取查询结果
	 * 
	 * @param lanbeza
	 * @param name
	 * @return
	 */
	private String getQueryValue(Object lanbeza, String name) {
		// The query definition is loaded through the "plat" connection. The text after the first
		// underscore of name is split at its first dot into query id and column, so
		// "Query_12.total" gives query "12" and column "total".
		Connection conTemp = null;
		Connection con = null;
		if (lanbeza instanceof Lanbeza) {
			con = ((Lanbeza) lanbeza).getConnection("plat");
		} else if (lanbeza instanceof Param) {
			con = ((Param) lanbeza).getConnection("plat");
		} else if (lanbeza instanceof KingleParameter) {
			try {
				con = new Connection(((KingleParameter) lanbeza).getConnection("plat"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A non-empty dataId switches the conditions from user input alone to imported conditions
		// followed by user input.
		String data_id = getParam(lanbeza, "dataId");
		String reportIdString = name.substring(name.indexOf("_") + 1, name.length());
		
		String queryId = reportIdString.substring(0, reportIdString.indexOf("."));
		
		String paramTitle = reportIdString.substring(reportIdString.indexOf(".") + 1, reportIdString.length());

		Map p = Factory.newHashMap();// 参数
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QueryExtend QE = queryEF.getQueryExtend(con, queryId);
		Query query = QE.getQuery();

		// 查询使用的连接串
		String conString = QE.getConnectString();
		// A non-empty connection string in the query definition makes the query run on that named
		// connection instead of "plat".
		if (conString.length() != 0) {
			if (lanbeza instanceof Lanbeza) {
				con = ((Lanbeza) lanbeza).getConnection(conString);
			} else if (lanbeza instanceof Param) {
				con = ((Param) lanbeza).getConnection(conString);
			} else if (lanbeza instanceof KingleParameter) {
				try {
					con = new Connection(((KingleParameter) lanbeza).getConnection(conString));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			conTemp = con;
		}

		// Only a Lanbeza context supplies conditions; Param and KingleParameter run the query with
		// the empty map from Factory.
		if (lanbeza instanceof Lanbeza) {
			if (data_id.equals("")) {
				p = QueryExtend.getAllQuerySearchCondition(((Lanbeza) lanbeza), con, query, p);// 获取用户输入的参数
			} else {
				p = QE.getQueryImportCondition(((Lanbeza) lanbeza), con, queryId + "");// 获取导入的参数
				p = QueryExtend.getQuerySearchCondition(((Lanbeza) lanbeza), con, query, p);// 获取用户输入的参数
			}
		}

		String[] title = { paramTitle };
		// Fetches only the requested column and returns the first row's first cell.
		String[][] data = query.getData(con, title, p);

		return data[0][0];
	}

	/**
	 * 获取session信息
	 * 
	 * @param lanbeza
	 * @param name
	 * @return
	 */
	private String getSession(Object lanbeza, String name) {
		// deptId, parentDept and allParentDept all start from the session's "dept_id". userId,
		// roleId and realName are read as uid, role_id and real_name. A Param context without a
		// Lanbeza, or any other context type, leaves the result null.
		String result = null;
		String paramName = "";
		if (name.equals("parentDept") || name.equals("allParentDept") || name.equals("deptId")) {
			paramName = "dept_id";
		} else {
			paramName = name;
		}
		if (lanbeza instanceof Lanbeza) {
			HttpSession hs = ((Lanbeza) lanbeza).getSession();
			if (paramName.equals("userId")) {
				result = hs.uid + "";
			} else if (paramName.equals("roleId")) {
				result = hs.getString("role_id");
			} else if (paramName.equals("realName")) {
				result = hs.getString("real_name");
			} else {
				result = hs.getString(paramName);
			}
		} else if (lanbeza instanceof Param) {
			Param p = (Param) lanbeza;
			if (p.hasLanbeza()) {
				if (paramName.equals("userId")) {
					result = p.getString("userId");
				} else {
					//* 这种类型下的key要特殊处理
					//* 将realName 转成real_name
					//* 将 roleId 转成 role_id
					String newParamName = paramName;
					if(newParamName.equals("realName")){
						newParamName = "real_name";
					}if(newParamName.equals("roleId")){
						newParamName = "role_id";
					}
					result = String.valueOf(p.getFromSession(newParamName));
				}
			}
		}
		// 获取父部门
		if (name.equals("parentDept")) {// 获取直接父部门
			Dept d = Dept.getDept(result);
			if (d != null && d.getParent() != null) {
				result = d.getParent().getDeptId();
			} else {
				result = null;
			}
		} else if (name.equals("allParentDept")) {// 获取全部父级部门
			Dept d = Dept.getDept(result);
			StringBuffer allParentDeptBuf = new StringBuffer();
			allParentDeptBuf.append("'").append(result).append("'");
			// allParentDept lists the user's own department first and the root last, each id
			// quoted and comma-separated, such as 'D3','D2','D1', in the form of an SQL IN list. A
			// root department yields only its own id.
			while (d != null && !d.isRoot()) {
				allParentDeptBuf.append(",");
				d = d.getParent();
				allParentDeptBuf.append("'").append(d.getDeptId()).append("'");
			}
			result = allParentDeptBuf.toString();
		}
		return result;
	}

	/**
	 * 替换输入的字符串
	 * 
	 * @param string
	 * @return
	 */
	public String replace(Object lanbeza, String string) {
		// A string shorter than three characters cannot hold even "@[]", so it is returned
		// untouched.
		if (string == null || string.length() < 3) {
			return string;
		}
		if (string.indexOf("@[") == -1) {
			return string;
		}
		String paramName = "";
		StringBuffer sqlStr = new StringBuffer();
		int atPos = 0;
		int fieldEnd = 0;
		int filedStart = 0;
		// Each pass copies the text before "@[", takes the name up to the next "]" and resumes
		// after it. A name containing "Query" anywhere goes to getQueryValue first. An
		// unregistered name with no prefix is copied back verbatim, brackets included.
		while ((atPos = string.indexOf("@[", filedStart)) != -1) {
			sqlStr.append(string.substring(filedStart, atPos));
			fieldEnd = string.indexOf("]", atPos);
			paramName = string.substring(atPos + 2, fieldEnd);
			filedStart = fieldEnd + 1;
			if (paramName.indexOf("Query") != -1) {
				sqlStr.append(getQueryValue(lanbeza, paramName));
			} else {
				// 参数类型
				int offset = 0;
				int oper = 0;
				// The first "-" or "+" splits off a numeric offset, and "-" is checked first.
				// "@[currentMonth-2]" gives name currentMonth, offset 2 and oper -1, hence
				// calculateTime("Month", -2). With no sign, oper stays 0 and so does the offset. A
				// non-numeric suffix makes Integer.parseInt throw NumberFormatException.
				if (paramName.indexOf("-") != -1) {
					offset = Integer.parseInt(paramName.substring(paramName.indexOf("-") + 1, paramName.length()));
					paramName = paramName.substring(0, paramName.indexOf("-"));
					oper = -1;
				} else if (paramName.indexOf("+") != -1) {
					offset = Integer.parseInt(paramName.substring(paramName.indexOf("+") + 1, paramName.length()));
					paramName = paramName.substring(0, paramName.indexOf("+"));
					oper = 1;
				}

				if (dataHash.containsKey(paramName)) {
					switch (dataHash.get(paramName)) {
					case 1:
						// The substring indexes strip "current" (7), "previous" (8) and "next"
						// (4). Only category 1 uses the parsed offset; categories 2 and 3 always
						// move by exactly one period.
						sqlStr.append(calculateTime(paramName.substring(7), offset * oper));
						break;
					case 2:
						sqlStr.append(calculateTime(paramName.substring(8), -1));
						break;
					case 3:
						sqlStr.append(calculateTime(paramName.substring(4), 1));
						break;
					case 4:
						// A null result is appended as the text "null".
						sqlStr.append(getSession(lanbeza, paramName));
						break;
					case 5:
						sqlStr.append(getParam(lanbeza, paramName));
						break;

					}

				} else if (paramName.startsWith("session:")) {
					sqlStr.append(getSession(lanbeza, paramName.substring(8)));
				} else if (paramName.startsWith("param:")) {
					sqlStr.append(getParam(lanbeza, paramName.substring(6)));
				} else {
					sqlStr.append(string.substring(atPos, fieldEnd + 1));
				}
			}
		}
		// fieldEnd still marks the last "]", so this appends the text after the final placeholder.
		sqlStr.append(string.substring(fieldEnd + 1));
		return sqlStr.toString();
	}

	/**
	 * 替换输入的字符串
	 * 
	 * @param string
	 * @return
	 */
	public String replace(String string) {
		// Uses the same scan with no context. Registered session and parameter names (codes 4 and
		// 5) match no case and vanish from the output. "Query" names, prefixed forms and unknown
		// names are kept verbatim.
		if (string == null || string.length() < 3) {
			return string;
		}
		if (string.indexOf("@[") == -1) {
			return string;
		}
		String paramName = "";
		StringBuffer sqlStr = new StringBuffer();
		int atPos = 0;
		int fieldEnd = 0;
		int filedStart = 0;
		while ((atPos = string.indexOf("@[", filedStart)) != -1) {
			sqlStr.append(string.substring(filedStart, atPos));
			fieldEnd = string.indexOf("]", atPos);
			paramName = string.substring(atPos + 2, fieldEnd);
			filedStart = fieldEnd + 1;
			//	参数类型
			int offset = 0;
			int oper = 0;
			if (paramName.indexOf("-") != -1) {
				offset = Integer.parseInt(paramName.substring(paramName.indexOf("-") + 1, paramName.length()));
				paramName = paramName.substring(0, paramName.indexOf("-"));
				oper = -1;
			} else if (paramName.indexOf("+") != -1) {
				offset = Integer.parseInt(paramName.substring(paramName.indexOf("+") + 1, paramName.length()));
				paramName = paramName.substring(0, paramName.indexOf("+"));
				oper = 1;
			}
			if (dataHash.containsKey(paramName)) {
				switch (dataHash.get(paramName)) {
				case 1:
					sqlStr.append(calculateTime(paramName.substring(7), offset * oper));
					break;
				case 2:
					sqlStr.append(calculateTime(paramName.substring(8), -1));
					break;
				case 3:
					sqlStr.append(calculateTime(paramName.substring(4), 1));
					break;
				}

			} else {
				sqlStr.append(string.substring(atPos, fieldEnd + 1));
			}
		}
		sqlStr.append(string.substring(fieldEnd + 1));
		return sqlStr.toString();
	}

	/**
	 * 获取值
	 * 
	 * @param lanbeza
	 * @param paramName
	 * @return
	 */
	public String getValue(Object lanbeza, String paramName) {
		// Resolves one bare name, without the @[ ] wrapper. Once any offset is stripped, the name
		// must be registered, because the switch unboxes the looked-up Integer.
		StringBuffer sqlStr = new StringBuffer();
		if (paramName.indexOf("Query") != -1) {
			sqlStr.append(getQueryValue(lanbeza, paramName));
		} else {
			// 参数类型
			int offset = 0;
			int oper = 0;
			if (paramName.indexOf("-") != -1) {
				offset = Integer.parseInt(paramName.substring(paramName.indexOf("-") + 1, paramName.length()));
				paramName = paramName.substring(0, paramName.indexOf("-"));
				oper = -1;
			} else if (paramName.indexOf("+") != -1) {
				offset = Integer.parseInt(paramName.substring(paramName.indexOf("+") + 1, paramName.length()));
				paramName = paramName.substring(0, paramName.indexOf("+"));
				oper = 1;
			}

			switch (dataHash.get(paramName)) {
			case 1:
				sqlStr.append(calculateTime(paramName.substring(7), offset * oper));
				break;
			case 2:
				sqlStr.append(calculateTime(paramName.substring(8), -1));
				break;
			case 3:
				sqlStr.append(calculateTime(paramName.substring(4), 1));
				break;
			case 4:
				sqlStr.append(getSession(lanbeza, paramName));
				break;
			case 5:
				sqlStr.append(getParam(lanbeza, paramName));
				break;

			}

		}
		return sqlStr.toString();
	}

}
