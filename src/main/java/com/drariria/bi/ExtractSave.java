/*
 * Writes supplied rows into the table named by the "tableId" parameter through the "local"
 * connection, on top of AbstractSave; init must run first to build the columns. save and update
 * mark every column as not supplied, set the supplied values, run the inherited deal on each
 * column (the overrides here put values into result), then call execute. When a write fails with
 * an SQLException cause, the row with the same primary key is deleted and the write is retried
 * once. Counters and elist gather the outcome, and the batch save logs them as one summary.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.KingleException;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.input.AbstractSave;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtractSave extends AbstractSave {
	/**
	 * True while dealDuplicateError retries a row after deleting its duplicate. A failure during
	 * that retry is then only recorded, so the retry cannot start another delete and retry.
	 */
	boolean dealingExecute=false;
	
	/**
	 * When true, the single-row save leaves the connection logger alone. The batch save sets it so
	 * logging stays off for the whole batch and is restored once at the end.
	 */
	public boolean ommitLogOperation = false;
	/**
	 * 删除重复记录的sql
	 */
	String delDupliSql = null;
	/**
	 * Cached by getDelDataSql; init clears it with sql and delDupliSql so they are rebuilt for the
	 * current table.
	 */
	String delDataSql = null;
	/**
	 * 抽取过程中记录的错误
	 */
	ArrayList<Exception> elist = null;
	/**
	 * 重复的记录数 
	 */
	int duplicateRows = 0;
	/**
	 * 出错的记录数
	 */
	int errorRows = 0;
	/**
	 * 执行的总行数
	 */
	int executing = 0;
	
	/**
	 * Marks a column as not supplied in the current call. isColumnSubmit compares it by identity,
	 * which keeps it apart from an explicit null.
	 */
	Object emptyObject;
	
	/**
	 * Primary key column names, in the order of their placeholders in delDupliSql; built together
	 * with it.
	 */
	String[] pkName = null;


	public ExtractSave(Param param) {
		super(param);
		elist = new ArrayList<Exception>();
		emptyObject = new Object();
	}

	boolean p=true;
	
	/**
	 * Built the first time it is needed, from every primary key column in declared order. The key
	 * values are read from result, so deal must already have filled result for the failed row.
	 * Errors raised by the delete or by the retry are kept in elist.
	 */
	private void dealDuplicateError(Param param,KingleException e) throws Err{
		// Only an exception caused by an SQLException is taken as a possible duplicate key; any
		// other one is just recorded.
		if (e.getCause() instanceof SQLException) {
			
			if(dealingExecute){
				dealingExecute = false;
				elist.add(e);
				return;
			}
			// Counted before the retry and taken back if the delete or retry throws. A retry
			// failing with KingleException is caught inside execute and reaches the dealingExecute
			// branch instead, so it stays counted.
			duplicateRows++;
			dealingExecute = true;
			if (delDupliSql == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("delete from ");
				sb.append(MetaFactory.getObject(tableId).getName())
						.append(" where ");
				// isWhere keeps " and " between conditions only: key columns A and B give "delete
				// from T where A=? and B=?".
				boolean isWhere = true;
				ArrayList<String> al = new ArrayList<String>();
				for (Column c : columns) {
					if (c.isPrimaryKey()) {
						if (isWhere) {
							isWhere = false;
						} else {
							sb.append(" and ");
						}
						sb.append(c.getPname()).append("=?");
						al.add(c.getPname());
					}
				}
				pkName = al.toArray(new String[al.size()]);
				delDupliSql = sb.toString();
			}
			String[] values=null;
			try{
				values = new String[pkName.length];
				for (int i = 0; i < pkName.length; i++) {
						values[i] = result.getStr(pkName[i]);
				}
				// The retry reruns the same sql with values rebuilt from unchanged column state,
				// and it raises executing a second time for this row.
				param.getConnection("local").exec(delDupliSql, values);
				execute(param);	
			}catch(Exception e1){
				duplicateRows--;
				elist.add(e1);
			}
			// Also reached when the delete or retry threw, so the next row's failure is handled
			// fresh.
			dealingExecute = false;
		} else {
			elist.add(e);
		}
	}

	@Override
	public void execute(Param param) throws Err {
		// Without BLOB or CLOB columns each non-null value is cast to String for exec, so
		// getValueArray must yield Strings or null here. With them, the raw objects go to
		// execLarge.
		if (haveLarge == false) {
			Object[] rawValues = getValueArray(param);
			String[] values = new String[rawValues.length];
			for (int i = 0; i < rawValues.length; i++) {
				if (rawValues[i] != null) {
					values[i] = (String) rawValues[i];
				}
			}
			try {
				// Counted before the call, so failed attempts and retries are included.
				executing++;
				param.getConnection("local").exec(sql, values);
			} catch (KingleException e) {
				e.printStackTrace();
				// Counts every failure; the batch save later subtracts duplicateRows to report the
				// other errors.
				errorRows++;
				dealDuplicateError(param, e);
			}
		} else {
			try {
				executing++;
				Object[] oarr = getValueArray(param);
				param.getConnection("local").execLarge(sql, oarr);
				
			} catch (KingleException e) {
				e.printStackTrace();
				errorRows++;
				dealDuplicateError(param, e);
			}
		}
	}

	/**
	 * @param columnName
	 * @return ExtractSaveColumn, or null
	 */
	@Override
	protected Column getColumn(String columnName) {
		// Physical names match case-insensitively and the first match wins. Null lets save and
		// update skip names the table lacks.
		for (Column c : columns) {
			if (c.getPname().equalsIgnoreCase(columnName)) {
				return c;
			}
		}
		return null;
	}

	@Override
	protected Object getColumnRawValue(Param param, Column c) {
		// The cast holds because init fills columns only with ExtractSaveColumn.
		return ((ExtractSaveColumn) c).getValue();
	}

	@Override
	public void init(Param param) {
		// Sets insert mode. haveLarge becomes true once any column is BLOB or CLOB, which makes
		// execute use execLarge.
		isInsert = true;
		tableId = param.getString("tableId");
		MetaTable mt = MetaFactory.getObject(tableId);
		columns = new Column[mt.getColumnCount()];
		int i = 0;
		for (Column c : mt.getColumns()) {
			if (c.getDataType() == DataType.BLOB
					|| c.getDataType() == DataType.CLOB) {
				haveLarge = true;
			}
			columns[i++] = new ExtractSaveColumn(c);
		}
		// Cached statements are cleared so they are rebuilt for this table.
		sql = null;
		delDupliSql = null;
		delDataSql= null;
	}

	@Override
	protected boolean isColumnSubmit(Param param, Column c) {
		// Three cases. emptyObject (not supplied) is skipped without touching result. Null is
		// skipped, but in update mode it is recorded as null in result. Any other value goes into
		// result and is submitted. Example: update with columnName {"NAME"} and values {null}
		// records NAME as null, while omitted columns leave result untouched.
		Object value = ((ExtractSaveColumn) c).getValue();
		if (value==emptyObject) {
			return false;
		}
		if (value == null) {
			if (isInsert == false) {
				result.put(c.getPname(), null);
			}
			return false;
		}
		result.put(c.getPname(), value);
		return true;
	}

	public void save(Param param, String[] columnName, Object[] values) throws Err {
		// Returns without writing when init built no columns or nothing was supplied.
		if (columns == null || columns.length == 0) {
			return;
		}
		if (values == null || values.length == 0 || columnName.length == 0) {
			return;
		}
		if(ommitLogOperation==false)
			switchSQLLogOn(param);
		Column c = null;
		// Every column is reset first so a value from the previous row cannot leak into this one.
		for (int i = 0; i < columns.length; i++) {
			((ExtractSaveColumn) columns[i]).setValue(emptyObject);
		}
		// values[i] pairs with columnName[i], so values must be at least as long as columnName;
		// unknown names are ignored.
		for (int i = 0; i < columnName.length; i++) {
			c = getColumn(columnName[i]);
			if (c != null) {
				((ExtractSaveColumn) c).setValue(values[i]);
			}
		}
		for (int i = 0; i < columns.length; i++) {
			// Any exception from deal is wrapped by Err.parse and aborts the row before execute.
			try {
				deal(param, columns[i]);
			} catch (Exception e) {
				throw Err.parse(e);
			}
		}
		// Write failures are absorbed into the counters and elist rather than thrown.
		execute(param);
		if(ommitLogOperation==false)
			switchSQLLogOff(param);
	}

	/**
	 * Same steps as the single-row save, but in update mode, without the empty-input checks and
	 * without switching the logger.
	 */
	public void update(Param param, String[] columnName, Object[] values) throws Err {
		Column c = null;
		this.isInsert = false;
		for (int i = 0; i < columns.length; i++) {
			((ExtractSaveColumn) columns[i]).setValue(emptyObject);
		}
		for (int i = 0; i < columnName.length; i++) {
			c = getColumn(columnName[i]);
			if (c != null) {
				((ExtractSaveColumn) c).setValue(values[i]);
			}
		}
		for (int i = 0; i < columns.length; i++) {
			try {
				deal(param, columns[i]);
			} catch (Exception e) {
				throw Err.parse(e);
			}
		}
		execute(param);
	}

	/**
	 * Checkpoints come when i passes gate: first at i=10001, then at i=20002, and so on. The error
	 * limit is checked only there, so 250 non-duplicate errors among the first 5000 rows do not
	 * stop the batch before i reaches 10001.
	 */
	public void save(Param param, String[] columnName, Object[][] values) throws Err {
		int gate = 10000;
		ommitLogOperation = true;
		StringBuilder info = new StringBuilder(1000);
		info.append("--开始抽取 " + values.length + " 行\n");
		System.out.println("--开始抽取 " + values.length + " 行\n");
		switchSQLLogOff(param);
		for (int i = 0; i < values.length; i++) {
			save(param, columnName, values[i]);
			if (i > gate) {
				int err = errorRows - duplicateRows;
				System.out.println("已抽取" + i + "条----重复" + duplicateRows
						+ "条------其它错误" + err + "条");
				gate += 10000;
				if (err > 200) {
					info.append("错误太多,抽取已被中断\n");
					break;
				}
			}
		}
		if (executing > 0) {
			info.append("\t共执行" + executing + "条\n");
		}
		if (duplicateRows > 0) {
			info.append("\t删除重复数据" + duplicateRows + "条\n");
			// From here errorRows holds only non-duplicate errors. This method does not reset the
			// counters, elist or executing.
			errorRows -= duplicateRows;
		}
		if (errorRows > 0) {
			info.append("\t其它错误" + errorRows + "条\n");
		}

		if (elist != null && elist.size() > 0) {
			info.append("发现以下" + elist.size() + "错误:\n");
			Exception e = null;
			for (int i = 0; i < elist.size(); i++) {
				e = elist.get(i);
				info.append(i).append(":\t").append(e.getMessage()).append("\n\t");
				// A missing cause appends the text "null".
				info.append(e.getCause() == null ? null : e.getCause().getMessage()).append("\n\n");
				// Listing stops once the report passes 3000 characters, so the last entry may push
				// it past that.
				if (info.length() > 3000) {
					break;
				}
			}
		}
		info.append("\t--抽取结束\n\n");
		Logger log = Logger.getLogger("com.drariria.ExeExtract");
		log.log(Level.INFO, info.toString());
		// SQL logging is switched back on and the flag cleared only after the summary is logged.
		switchSQLLogOn(param);
		ommitLogOperation = false;
	}
	
	/**
	 * Sets the level of a named java.util.logging logger; param is not used.
	 */
	protected void switchSQLLogOff(Param param) {
		Logger log=Logger.getLogger("com.evdedex.connection");
		log.setLevel(java.util.logging.Level.OFF);
	}

	protected void switchSQLLogOn(Param param) {
		Logger log=Logger.getLogger("com.evdedex.connection");
		log.setLevel(java.util.logging.Level.INFO);
	}

	@Override
	protected void SpecialSetAutoIncrease(Param param, Column ic) throws Err {
		// Each hook here follows the same rule: a supplied non-null value wins. isColumnSubmit has
		// already put it into result, so the superclass value is skipped. Not supplied or null
		// falls through to the superclass.
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetAutoIncrease(param, ic);
	}

	@Override
	protected void SpecialSetRelatedUserIdSequence(Param param, Column ic)
			throws Err {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetRelatedUserIdSequence(param, ic);
	}

	@Override
	protected void SpecialSetCreatorDeptID(Param param, Column ic)
			throws Exception {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetCreatorDeptID(param, ic);
	}

	@Override
	protected void SpecialSetCreatorDeptName(Param param, Column column)
			throws Exception {
		if (isColumnSubmit(param, column)) {
			return;
		}
		super.SpecialSetCreatorDeptName(param, column);
	}

	@Override
	protected void SpecialSetCreatorUserName(Param param, Column column)
			throws Exception {
		if (isColumnSubmit(param, column)) {
			return;
		}
		super.SpecialSetCreatorUserName(param, column);
	}

	@Override
	protected void SpecialSetCreatorUserID(Param param, Column ic)
			throws Exception {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetCreatorUserID(param, ic);
	}

	@Override
	protected void SpecialSetOperatorDeptID(Param param, Column ic)
			throws Exception {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetOperatorDeptID(param, ic);
	}
	
	@Override
	protected void SpecialSetNow(Param param, Column ic) {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetNow(param, ic);
	}
	
	@Override
	protected void SpecialSetCreateDate(Param param, Column ic) throws Exception {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetCreateDate(param, ic);
	}
	
	@Override
	protected void SpecialSetUpdateDate(Param param, Column ic) throws Exception {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetCreateDate(param, ic);
	}
	
	@Override
	protected void SpecialSetOperatorUserID(Param param, Column ic)
			throws Exception {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetOperatorUserID(param, ic);
	}

	@Override
	protected void SpecialSetOperatorDeptName(Param param, Column column)
			throws Exception {
		if (isColumnSubmit(param, column)) {
			return;
		}
		super.SpecialSetOperatorDeptName(param, column);
	}


	@Override
	protected void SpecialSetOperatorUserName(Param param, Column column)
			throws Exception {
		if (isColumnSubmit(param, column)) {
			return;
		}
		super.SpecialSetOperatorUserName(param, column);
	}

	@Override
	protected void SpecialSetRandomString(Param param, Column ic) {
		if (isColumnSubmit(param, ic)) {
			return;
		}
		super.SpecialSetRandomString(param, ic);
	}

	@Override
	protected void TypeBLOB(Param param, Column c) {
		// Only sets haveLarge so execute uses execLarge; the superclass is not called.
		haveLarge = true;
	}
	
	@Override
	protected void TypeDATE(Param param,Column ic){
		
		// Read from the parameters "<column>:fromFormat", "<column>:toFormat" and "<column>:lang".
		// toFormat defaults to yyyy/MM/dd and lang to en.
		String fromFormat=param.getString(ic.getPname()+":fromFormat");
		String toFormat=param.getString(ic.getPname()+":toFormat");
		String language=param.getString(ic.getPname()+":lang");
		if(language==null)
			language="en";
		if(toFormat==null){
			//如果未填写，默认格式是yyyy/MM/dd
			toFormat="yyyy/MM/dd";
		}
		// The value is converted only when fromFormat is given. A null or unparseable value leaves
		// null in result, and super.TypeDATE runs in every case.
		if(fromFormat!=null){
			Locale locale=new Locale(language);
			SimpleDateFormat from=new SimpleDateFormat(fromFormat, locale);
			SimpleDateFormat to=new SimpleDateFormat(toFormat, locale);
			try{
				Date fromDate=from.parse(((ExtractSaveColumn)ic).getValue().toString());
				result.put(ic.getPname(),to.format(fromDate));
			}catch(Exception e){
				e.printStackTrace();
				result.put(ic.getPname(), null);
			}
		}
		
		super.TypeDATE(param, ic);
	}

	public void delete(Param param) throws Err {
		Connection conLocal = param.getConnection("local");
		String data=param.getString("dataId");
		// dataId holds the key values joined by "::"; "7::A" becomes {"7","A"}, which must follow
		// the order the where clause expects.
		conLocal.exec(this.getDelDataSql(param), data.split("::"));
	}

	protected String getDelDataSql(Param param) {
		// Built once after each init.
		if (delDataSql == null) {
			StringBuilder PkString = new StringBuilder(200);
			MetaTable mt = MetaFactory.getObject(tableId);
			PkString.append("delete from ")
					.append(mt.getName());
			PkString.append(CoreUtils.getSqlWhere(param, mt, true));
			delDataSql = PkString.toString();
		}
		return delDataSql;
	}

}
