/*
 * Generates random sample rows for a table described by its metadata and either inserts them into
 * the table's database or returns them as JSON. init reads the table's columns, loads dictionary
 * options and referenced-table rows for foreign keys, and resets the cached statements. Each row
 * is built by passing every column to deal, which fills the shared result map through the
 * SpecialSet and Type methods below. execute then reads result in column order through
 * getValueArray. When an insert fails with an SQL error, the row with the same primary key is
 * deleted and the insert is tried once more.
 */
package com.drariria.database;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.KingleException;
import com.drariria.dictionary.Dict;
import com.drariria.ui.core.input.AbstractSave;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Password;
import com.drariria.util.RandomStr;
import com.evdedex.EasyConnection;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 随机的产生一组可用数据。
 * 注意关联字段可能无法正确取值（数据库里有数据的情况下）。
 * 注意：生成的数据不是有效数据，仅做展示用
 */

public class RandomSave extends AbstractSave {
	/**
	 * Re-entry guard for dealDuplicateError; it is true only while a delete-and-retry is running,
	 * so a second failure inside the retry raises an error instead of recursing.
	 */
	boolean dealingExecute = false;
	Constraint[] fks = null;// 此表的所有外键约束
	String delDupliSql = null;// 删除重复的删除语句
	String[] pkName = null;// 主键名称

	// 表的所有列，外键字段也在其中
	HashSet<Column> myColumns = null;
	// 存放Dict字段数据， 或外键字段的Hash数据，外键字段需保证引用表数据事先存在
	HashMap<Column, String[][]> valuesMap = null;
	// 存放外键字段的关联字段，
	HashMap<Column, String[]> colMap = null;

	public RandomSave(Param param) {
		super(param);
	}

	/**
	 * 生成指定行数的随机数据并写入数据库
	 *
	 */
	public void save(Param param, String tableId, int rows) throws Err {
		// init must run before any row is generated, because it sets the columns, the lookup maps
		// and a null sql that getValueArray rebuilds for this table.
		this.tableId = tableId;
		this.init(param);
		// Every column of the row is filled into result first; only then does execute read the
		// whole row.
		for (int i = 0; i < rows; i++) {
			for (Column ic : this.myColumns) { // 随机值处理
				try {
					this.deal(param, ic);
				} catch (Exception e) {
					e.printStackTrace();
					throw Err.parse(e);
				}
			}
			// Each row is written as soon as it is built, so result always holds exactly one row.
			this.execute(param);
		}

	}

	// 用来返回Ajax回来的随机数
	public String getRandomValues(Param param, String tableId, int rows)
			throws Err {
		this.tableId = tableId;
		this.init(param);

		// 所有字段
		this.columns = MetaFactory.getObject(this.tableId).getColumnArray();

		// One array row per generated row, with one cell per column in getColumnArray order, which
		// is the order saveToArray reads.
		String[][] array = new String[rows][this.columns.length];

		for (int i = 0; i < rows; i++) {
			for (Column ic : this.myColumns) { // 随机值处理
				try {
					this.deal(param, ic);
				} catch (Exception e) {
					throw Err.parse(e);
				}
			}

			// Copies the row out of result before the next pass overwrites it.
			this.saveToArray(array[i]);

		}
		return CoreUtils.table2Json(array, null).toString();
	}

	// 随机给数值形成字段值
	public void SpecialSetRelate(Param param, Column c) throws Exception {

		// Holds the rows selected from the referenced table in init; column 0 is the referenced
		// column of c, followed by those of the other columns in the same constraint.
		String[][] rs = this.valuesMap.get(c);
		// 可能重复， 但没有大问题
		String[] r = rs[this.getTempInt(rs.length - 1 + "", "")];
		// cols lists c and its sibling columns in the same order as the select built in init, so
		// r[i] belongs to cols[i]. For example, for a two-column key the row ("A1","7") puts A1
		// under c and 7 under the sibling.
		String[] cols = this.colMap.get(c);
		for (int i = 0; i < cols.length; i++) {
			result.put(cols[i], r[i]);
		}

	}

	// 从result 获得数据放到String[]，为返回Ajax准备数据
	protected void saveToArray(String[] strings) {
		// Values are looked up by physical column name, so any column that no setter filled comes
		// out as null.
		for (int i = 0; i < this.columns.length; i++) {
			strings[i] = (String) this.result.get(columns[i].getPname());
		}
	}

	// 下面几个是没用的了
	@Override
	public void update(Param param) throws Err {
	}

	public void save(Param param) throws Err {
	}

	public void SpecialSetSelectOrgID(Param param, Column c) {
		result.put(c.getPname(), this.getTempOrg());
	}

	protected void SpecialSetSelectOrgName(Param param, Column column)
			throws Exception {
		// Draws its own random org, separate from the one used for any org ID column in the same
		// row, and writes an empty name when the ID matches no department.
		Dept d = CertManager.getDept(this.getTempOrg());
		result.put(column.getPname(), d == null ? "" : d.getName());
	}

	public void SpecialSetSelectDeptID(Param param, Column c) {
		result.put(c.getPname(), this.getTempDept());
	}

	protected void SpecialSetCreatorOrgID(Param param, Column c)
			throws Exception {
		SpecialSetSelectOrgID(param, c);
	}

	protected void SpecialSetOperatorOrgID(Param param, Column c)
			throws Exception {
		SpecialSetSelectOrgID(param, c);
	}

	protected void SpecialSetOperatorOrgName(Param param, Column column)
			throws Exception {
		SpecialSetSelectOrgName(param, column);
	}

	protected void SpecialSetCreatorOrgName(Param param, Column column)
			throws Exception {
		SpecialSetSelectOrgName(param, column);
	}

	public void SpecialSetSelectUserID(Param param, Column c) {
		result.put(c.getPname(), this.getTempUser());
	}

	protected void SpecialSetSelectDeptName(Param param, Column column)
			throws Exception {
		Dept d = CertManager.getDept(this.getTempDept());
		result.put(column.getPname(), d == null ? "" : d.getName());
	}

	protected void SpecialSetSelectUserName(Param param, Column column)
			throws Exception {
		User u = CertManager.getUser(this.getTempUser());
		result.put(column.getPname(), u == null ? "" : u.getRealName());
	}

	protected void SpecialSetCreatorDeptID(Param param, Column c)
			throws Exception {
		SpecialSetSelectDeptID(param, c);
	}

	protected void SpecialSetCreatorDeptName(Param param, Column column)
			throws Exception {
		SpecialSetSelectDeptName(param, column);
	}

	protected void SpecialSetCreatorUserID(Param param, Column c)
			throws Exception {
		SpecialSetSelectUserID(param, c);
	}

	protected void SpecialSetCreatorUserName(Param param, Column column)
			throws Exception {
		SpecialSetSelectUserName(param, column);
	}

	protected void SpecialSetOperatorDeptID(Param param, Column c)
			throws Exception {
		SpecialSetSelectDeptID(param, c);
	}

	protected void SpecialSetOperatorDeptName(Param param, Column column)
			throws Exception {
		SpecialSetSelectDeptName(param, column);
	}

	protected void SpecialSetOperatorUserID(Param param, Column c)
			throws Exception {
		SpecialSetSelectUserID(param, c);
	}

	protected void SpecialSetOperatorUserName(Param param, Column column)
			throws Exception {
		SpecialSetSelectUserName(param, column);
	}

	public void SpecialSetDateFormat(Param param, Column c) {
		// Maps each date format to a getTempDate type code; any other SpecialSet value leaves the
		// column unset.
		switch (c.getSpecialSet()) {
		case YYYYMM:
			result.put(c.getPname(), this.getTempDate(1));
			break;
		case YYYYS:
			result.put(c.getPname(), this.getTempDate(3));
			break;
		case YYYY:
			result.put(c.getPname(), this.getTempDate(2));
			break;
		case YYYYMMDD:
			result.put(c.getPname(), this.getTempDate(0));
			break;
		case YYYYMMDDHHMMSS:
			result.put(c.getPname(), this.getTempDate(5));
			break;
		case YYYYMMDDHHMM:
			result.put(c.getPname(), this.getTempDate(6));
			break;
		default:
			break;
		}

	}

	// 随机给字典值
	public void SpecialSetDict(Param param, Column c) {

		// rs is null when the column has no option_id attribute, because init then stores nothing
		// for it.
		String[][] rs = this.valuesMap.get(c);
		if (rs == null)
			return;
		// 可能重复， 但没有大问题

		result.put(c.getPname(), rs[this.getTempInt(rs.length - 1 + "", "")][0]);
	}

	protected void SpecialSetRelatedPassword(Param param, Column c)
			throws Exception {
		// 随机长度
		int tmpLength = this.getTempInt("4", "8");
		// RandomStr is configured through static setters, so the charset and length are set again
		// right before each generation.
		RandomStr.setCharset("A-z");// 重新设定密码值的范围。
		RandomStr.setLength(tmpLength + "");
		try {
			RandomStr.generateRandomObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The regex "\\\\" matches a single backslash. Quotes become ‘ and backslashes become @
		// before the text is passed to Password.createPassword.
		String tempStr = RandomStr.getRandom().replaceAll("'", "‘")
				.replaceAll("\\\\", "@");
		String pwd = Password.createPassword(tempStr);
		result.put(c.getPname(), pwd);

	}

	public void SpecialSetEffectiveTag(Param param, Column c) throws Exception {
		result.put(c.getPname(), "true");

	}

	public void SpecialSetFileName(Param param, Column c) throws Exception {
		this.defaultOperation(param, c);

	}

	public void SpecialSetFileSize(Param param, Column c) throws Exception {
		this.defaultOperation(param, c);

	}

	public void SpecialSetFileType(Param param, Column c) throws Exception {
		this.defaultOperation(param, c);
	}

	public void SpecialSetGeoObject(Param param, Column c) throws Exception {
		this.defaultOperation(param, c);
	}

	/**
	 * A null value becomes a null string parameter in execute, so these columns are inserted
	 * without content.
	 */
	protected void defaultOperation(Param param, Column c) {
		result.put(c.getPname(), null);
	}

	public void TypeBLOB(Param param, Column c) {
		this.defaultOperation(param, c);
	}

	public void TypeCLOB(Param param, Column c) {
		this.defaultOperation(param, c);
	}

	public void TypeDATE(Param param, Column c) {
		result.put(c.getPname(), this.getTempDate(0));
	}

	public void TypeFLOAT(Param param, Column c) {
		// Builds the largest value the column's precision allows. For length 5 and 2 decimals, the
		// first loop adds 5-2-1 = 2 nines, then a point and 2 more, giving "99.99".
		int decimalLength = c.getDecimalDigits();
		int maxLength = c.getLength();
		// float的正负字符转换,例如：maxNum=999,decimalLength =
		// 2;inputMaxNum="99999.99",inputMinNum="-99999.99"
		String inputMaxNum = "";
		for (int n = 0; n < maxLength - decimalLength - 1; n++) {
			inputMaxNum = inputMaxNum + "9";
		}
		// Without decimals no point is added; length 4 gives "999".
		if (decimalLength != 0)
			inputMaxNum = inputMaxNum + ".";
		for (int n = 0; n < decimalLength; n++) {
			inputMaxNum = inputMaxNum + "9";
		}
		// Passes the maximum and its negation, which getTempFloat turns into
		// RandomStr.getFloat(max + 1, -max).
		result.put(c.getPname(), this.getTempFloat(inputMaxNum, "-" + inputMaxNum));
	}

	public void TypeINT(Param param, Column c) {
		int maxLength = c.getLength();
		String inputMaxNum = "";
		for (int n = 0; n < maxLength; n++) {
			inputMaxNum = inputMaxNum + "9";
		}
		// For length 3 the bounds are "999" and "-999", so RandomStr.getInt(1000, -999) is called.
		result.put(c.getPname(), this.getTempInt(inputMaxNum, "-" + inputMaxNum));
	}

	public void TypeUNSUPPORT(Param param, Column c) {
		this.defaultOperation(param, c);
	}

	public void TypeVARCHAR(Param param, Column c) {
		int maxLength = c.getLength();
		// The string length is drawn from the bounds "1" and the column length, which getTempInt
		// passes as 2 and maxLength.
		int tmpLength = this.getTempInt("1", maxLength + "");
		RandomStr.setCharset("A-z");// 重新设定字符的范围。
		RandomStr.setLength(tmpLength + "");
		try {
			RandomStr.generateRandomObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String tempStr = RandomStr.getRandom().replaceAll("'", "‘")
				.replaceAll("\\\\", "@");
		result.put(c.getPname(), tempStr);
	}

	// 取int的随机数
	private int getTempInt(String colum11, String column12) {
		// The first bound is always increased by one before use. Two bounds call the two-argument
		// getInt, the first alone calls the one-argument form, and two empty bounds call
		// getInt(20). Any other combination returns 0.
		int tmp = 0;
		if (!colum11.equals("") && !column12.equals(""))
			tmp = RandomStr.getInt((int) Float.parseFloat(colum11) + 1,
					(int) Float.parseFloat(column12));
		else if (!colum11.equals("") && column12.equals(""))
			tmp = RandomStr.getInt((int) Float.parseFloat(colum11) + 1);
		else if (colum11.equals("") && column12.equals(""))
			tmp = RandomStr.getInt(20);
		return tmp;
	}

	// 取float的随机数
	private float getTempFloat(String colum11, String column12) {
		float tmp = 0;
		// Follows the same bound rules as getTempInt, with 99999.0f used when both bounds are
		// empty.
		if (!colum11.equals("") && !column12.equals(""))
			tmp = RandomStr.getFloat(Float.parseFloat(colum11) + 1,
					Float.parseFloat(column12));
		else if (!colum11.equals("") && column12.equals(""))
			tmp = RandomStr.getFloat(Float.parseFloat(colum11) + 1);
		else if (colum11.equals("") && column12.equals(""))
			tmp = RandomStr.getFloat(99999.0f);
		return tmp;
	}

	// 取时间的随机数 yyyy/MM/dd HH:mm:00，flag:0--yyyyy/MM/dd,1--yyyy/MM,2--yyyy,3--yyyy/s,4--yyyy/MM/dd
	// HH:mm:00,5--yyyy/MM/dd HH:mm:ss,6--yyyy/MM/dd HH:mm
	private String getTempDate(int type) {
		String tmp = "";
		// Year bounds reach RandomStr.getInt as 2101 and 1970; type 2 stops here and returns the
		// first day of the year.
		int year = getTempInt("2100", "1970");
		if (type == 2) {
			tmp = year + "/01/01";
			return tmp;
		}

		// Type 1 returns the first day of the month, for example "2003/7/01".
		int month = getTempInt("12", "1");
		if (type == 1) {
			tmp = year + "/" + month + "/01";
			return tmp;
		}

		// Type 3 rounds the month down to the start of its quarter; month 5 gives 4, so the result
		// looks like "2003/4/01".
		if (type == 3) {
			if (month <= 3)
				month = 1;
			else if (month <= 6)
				month = 4;
			else if (month <= 9)
				month = 7;
			else if (month <= 12)
				month = 10;
			tmp = year + "/" + month + "/01";
			return tmp;
		}

		// The day bound follows the month length, with February always capped at 28. day stays 0
		// if month falls outside 1..12.
		int day = 0;
		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12) {
			day = getTempInt("31", "1");
		} else if (month == 4 || month == 6 || month == 9 || month == 11) {
			day = getTempInt("30", "1");
		} else if (month == 2) {
			day = getTempInt("28", "1");
		}
		if (type == 0) {
			tmp = year + "/" + month + "/" + day;
			return tmp;
		}

		// Hour and minute are drawn only for types 4 to 6; type 4 fixes seconds at ":00".
		int hour = getTempInt("23", "0");
		int minute = getTempInt("59", "0");
		if (type == 4) {
			tmp = year + "/" + month + "/" + day + " " + hour + ":" + minute
					+ ":00";
			return tmp;
		}

		// Fields are not zero-padded, so type 5 can produce "2003/4/9 5:7:3".
		int second = getTempInt("59", "0");
		if (type == 5) {
			tmp = year + "/" + month + "/" + day + " " + hour + ":" + minute
					+ ":" + second;
			return tmp;
		}
		
		if(type == 6){
			tmp = year + "/" + month + "/" + day + " " + hour + ":" + minute;
			return tmp;
		}

		// A type code other than 0 to 6 returns the empty string after all parts are drawn.
		return tmp;
	}

	// 随机取一个用户ID
	private String getTempUser() {
		// Returns "" when no users exist; otherwise the random index comes from getTempInt with
		// tmp.length - 1 as its only bound.
		String[] tmp = CertManager.getAllUserID();
		if (tmp.length > 0)
			return tmp[getTempInt(tmp.length - 1 + "", "")];
		else
			return "";
	}

	// 随机取一个部门ID
	private String getTempDept() {
		String[] tmp = CertManager.getAllDeptID();
		if (tmp.length > 0)
			return tmp[getTempInt(tmp.length - 1 + "", "")].toString();
		else
			return "";
	}

	// 随机取一个机构ID
	private String getTempOrg() {
		String[] tmp = CertManager.getAllOrgID();
		if (tmp.length > 0)
			return tmp[getTempInt(tmp.length - 1 + "", "")].toString();
		else
			return "";
	}

	private void dealDuplicateError(Param param, KingleException e)
			throws Err {
		// Only failures caused by an SQLException are handled; other causes leave the row
		// unwritten without an error.
		if (e.getCause() instanceof SQLException) {
			if (dealingExecute) // 避免无限循环
				throw new Err(Err.CODE_ERROR,
						"无法预知的错误，由开发者自定义的错误。", e);
			dealingExecute = true;

			// The delete statement and pkName are built once per init and reused for later rows of
			// the same table.
			if (delDupliSql == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("delete from ")
						.append(MetaFactory.getObject(this.tableId).getName())
						.append(" where ");

				// 找主键字段
				boolean isWhere = true;
				ArrayList<String> al = new ArrayList<String>();
				// Primary key columns are joined with " and ", for example "delete from T where
				// A=? and B=?", and their names are kept in pkName in the same order.
				for (Column c : this.columns) {
					if (c.isPrimaryKey()) {
						if (isWhere)
							isWhere = false;
						else
							sb.append(" and ");
						sb.append(c.getPname()).append("=?");
						al.add(c.getPname());
					}
				}
				pkName = al.toArray(new String[al.size()]);
				delDupliSql = sb.toString();
			}

			// Any exception from the delete or the retried insert is swallowed, so the row may be
			// lost without notice.
			try {
				String[] values = new String[this.pkName.length];
				for (int i = 0; i < this.pkName.length; i++) {
					values[i] = this.result.getStr(this.pkName[i]);
				}

				// Deletes the existing row whose key equals the key just generated, so the retried
				// insert can succeed.
				param.getConnection("local").exec(this.delDupliSql, values);

				this.execute(param); 
			} catch (Exception ex) {
				// 不做任何事情
			}
			// Reset so that the next row's duplicate can be handled again.
			this.dealingExecute = false;
		}
	}

	public void execute(Param param) throws Err {

		// Without large fields every value is turned into a string; with large fields the raw
		// objects are passed to execLarge.
		if (this.haveLarge == false) {// 没有大字段数据
			Object[] oarr = this.getValueArray(param);
			String[] values = new String[oarr.length];
			// Null entries stay null instead of becoming the text "null".
			for (int i = 0; i < oarr.length; i++) {
				if (oarr[i] != null)
					values[i] = oarr[i] + "";
			}

			try {
				param.getConnection("local").exec(this.sql, values);
			} catch (KingleException e) {
				this.dealDuplicateError(param, e); // 处理主键重复 错误
			}
		} else {// 有大字段数据
			Object[] values = this.getValueArray(param);
			if (this.haveLarge)
				try {
					param.getConnection("local")
							.execLarge(this.sql, values);
				} catch (KingleException e) {
					this.dealDuplicateError(param, e); // 处理主键重复 错误
				}
		}

	}

	/**
	 * 首次调用时生成插入语句，返回按字段顺序排列的当前字段值
	 */
	public Object[] getValueArray(Param param) {
		Object[] arr = new Object[columns.length];
		// The statement depends only on the table, so it is built on the first row after init and
		// cached in sql.
		if (this.sql == null) {
			MetaTable mt = MetaFactory.getObject(this.tableId);
			StringBuilder sql = new StringBuilder(300);
			// Phoenix connections get an upsert statement and all others get an insert, over the
			// same column list.
			if (param.getConnection("local").getType() != EasyConnection.PHOENIX)
				sql.append("insert into ").append(mt.getName()).append("(");
			else
				sql.append("upsert into ").append(mt.getName()).append("(");
			String key = null;
			for (int i = 0; i < columns.length; i++) {
				if (i > 0)
					sql.append(",");
				key = columns[i].getPname();
				sql.append(key);
			}
			sql.append(") values (");
			for (int i = 0; i < columns.length; i++) {
				if (i > 0)
					sql.append(",");
				// Placeholders come from transInterrogation, in the same column order as the
				// names.
				sql.append(this.transInterrogation(columns[i]));
			}
			sql.append(")");

			this.sql = sql.toString();
		}

		// Values are taken from result in columns order, matching the placeholders of sql.
		for (int i = 0; i < columns.length; i++) {
			arr[i] = result.get(columns[i].getPname());
		}
		return arr;
	}

	protected void SpecialSetWorkflowSign(Param param, Column c)
			throws Exception {
		defaultOperation(param, c);
	}

	protected boolean isColumnSubmit(Param param, Column c) {
		// Every column is treated as submitted, so every column goes into the generated statement.
		return true;
	}

	protected HashSet<Column> getColumnsInSameFk(MetaTable mt, Column col) {
		// Finds the constraint that col belongs to, then collects the other columns of that
		// constraint. col is expected to appear in fks, because fkName would otherwise stay null.
		String fkName = null;
		int id = col.getId();
		for (Constraint c : this.fks) {
			if (c.getColumnId() == id) {
				fkName = c.getConstraintName();
				break;
			}
		}

		HashSet<Column> cols = new HashSet<Column>();
		for (Constraint c : this.fks) {
			if (fkName.equals(c.getConstraintName()) && c.getColumnId() != id) {
				cols.add(mt.getColumn(c.getColumnId()));
			}
		}
		return cols;
	}

	protected HashMap<String, Column> getForeignColumns(MetaTable mt,
			Column col, HashMap<String, Column> cols) {

		// Adds one entry that maps the id of col, as a string, to the column it references in the
		// linked table. init accumulates these entries for all foreign-key columns.
		String fkName = null;

		int id = col.getId();
		for (Constraint c : this.fks) {
			if (c.getColumnId() == id) {
				fkName = c.getConstraintName();
				break;
			}
		}
		for (Constraint c : this.fks) {
			if (fkName.equals(c.getConstraintName()) && c.getColumnId() == id) {
				MetaTable mt1 = MetaFactory.getObject(c.getLinkTable());
				cols.put(c.getColumnId() + "",
						mt1.getColumn(c.getLinkColumn()));
			}
		}
		return cols;
	}

	public void init(Param param) throws Err {
		// 新增
		this.isInsert = true;

		// 清除以前的sql
		this.sql = null;
		// Clearing both cached statements makes getValueArray and dealDuplicateError rebuild them
		// for the new table.
		this.delDupliSql = null;

		// 所有列的名称，类型，等信息都在mt中
		MetaTable mt = MetaFactory.getObject(this.tableId);
		// An unknown table id stops the run before any connection or map is touched.
		if (mt == null)
			throw new Err(Err.DEFINED_ERROR, "传入表ID错误");

		// 将数据库连接放入param中，供底层方法使用
		param.put("local", param.getConnection(mt.getDblink()));

		// 所有字段
		this.columns = mt.getColumnArray();

		// valuesMap is rebuilt on every init, while colMap is only created when it is still null.
		this.valuesMap = new HashMap<Column, String[][]>();
		this.fks = mt.getForeignKeyAndReference();
		this.myColumns = new HashSet<Column>();

		// Keys are column ids as strings and values are the referenced columns. This map must be
		// complete before the loop below, which reads it for sibling columns too.
		HashMap<String, Column> linkedColumns = new HashMap<String, Column>();// 处理后的外键关联字段
		for (Column c : mt.getColumns()) {
			this.myColumns.add(c);
		}

		for (Column c : this.myColumns) {
			if (c.hasForeignKey()) {
				linkedColumns = this.getForeignColumns(mt, c, linkedColumns); // 所有外键字段的关联字段
			}
		}

		for (Column c : this.myColumns) {
			// A column marked as Dict is handled as a dictionary even when it also has a foreign
			// key.
			if (c.getSpecialSet() == SpecialSet.Dict) { // 字典
				// 没有定义范围的话就不管了
				AttributeDict attd = (AttributeDict) c
						.getAttribute("option_id");
				// Dict options are read from the "plat" connection. A column without option_id
				// gets no entry, so SpecialSetDict leaves it unset.
				if (attd == null)
					;
				else if (param != null) {
					Dict d = attd.getDict(param.getConnection("plat"));
					this.valuesMap.put(c, d.getOptionsArray());
				}

			} else if (c.hasForeignKey()) {
				if (this.colMap == null) {
					this.colMap = new HashMap<Column, String[]>();
				}
				HashSet<Column> hs = this.getColumnsInSameFk(mt, c);// 关联同一个表相同约束名的外键字段

				// Slot 0 holds the foreign-key column itself, and the rest hold the other columns
				// of the same constraint.
				String[] cols = new String[hs.size() + 1];
				cols[0] = c.getPname();

				int i = 1;
				StringBuilder sb = new StringBuilder();
				Column fc = null;

				// The referenced table is found through the referenced column's object id.
				fc = linkedColumns.get(c.getId() + "");
				// build sql
				MetaTable mt1 = MetaFactory.getMetaTable(fc
						.getObjectId());

				sb.append("select ").append(fc.getPname());
				// The same HashSet is iterated once here, so the column names in cols and the
				// selected columns appear in matching order.
				for (Column ic : hs) {
					cols[i++] = ic.getPname();
					Column tempfc = linkedColumns.get(ic.getId() + "");
					sb.append(",").append(tempfc.getPname());
				}
				this.colMap.put(c, cols);

				sb.append(" from ").append(mt1.getName());

				Connection local = param.getConnection(mt.getDblink());

				// Every row of the referenced table is loaded, so random foreign-key values come
				// from data that already exists there.
				String[][] rs = local.get(sb.toString());
				this.valuesMap.put(c, rs);

			}
		}
	}

}
