/*
 * Loads a workflow form's saved row for display. getData picks the stored record by instance,
 * token, table and an optional data id. getMiddleData reads json_data, clob_data and data_id from
 * the work store. It then uses getAllDataObj (when large fields exist) or getDataFromJson to turn
 * the JSON into values ordered like the input columns. processCombineDataObj appends, after those
 * positions, the display text fetched from each combine column's referenced table, and the final
 * array goes to WorkflowInputDataParser, whose JSON is returned under data.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.input.InputDataParser;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.ICombineValueColumn;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramInputGet;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.evdedex.sql.ConnectionManager;

import java.util.ArrayList;

/**
 * 获取工作流程设置信息信息
 * 
 *
 */
public class WorkflowInputGet extends ProgramInputGet {

	public WorkflowInputGet(AbstractInput ai) {
		super(ai);
	}

	/**
	 * Returns the row as a JSONPart, and the verifyPMK mode goes straight to the key check.
	 * Without a workflowToken no stored data is read and the parser receives a null result set.
	 */
	public JSONPart getData(Param param) throws Err {
		if (param.getStr("DataPartMode").equals("verifyPMK")) {// 验证是否存在
			return verifyPrimaryKey(param);
		}
		JSONPart jpart = new JSONPart();
		JSONObject result = (JSONObject) param.get("result");
		String instanceId = param.getString("instanceId");
		String workflowToken = param.getString("workflowToken");
		// The bind values follow the placeholders of the store query; leaving out dataId makes
		// getMiddleData use its three-placeholder query, which it picks by array length.
		String[] params = new String[] { instanceId, workflowToken, getTableId(), param.getString("dataId") };
		if (param.getStr("dataId").equals("")) {
			params = new String[] { instanceId, workflowToken, getTableId() };
		}
		String[] resultSet = null;
		if(workflowToken != null) {
			resultSet = getMiddleData(param, jpart, params);
		}
		InputDataParser parser = new WorkflowInputDataParser(ai, ai.getColumns(this));
		try {
			result = parser.parseRow(param, result, resultSet, params);
		} catch (Exception e) {
			// JSON parsing failures become a code error that keeps the message; any other failure
			// goes through Err.parse.
			if(e instanceof JSONException) {
				throw new Err(Err.CODE_ERROR, "数据格式错误:"+e.getMessage(), e);
			}
			throw Err.parse(e);
		}
		jpart.append("data", result.toString());
		// For a copy page the result is read again from param. When blankPrimaryKey returns true
		// the part is rebuilt with only data, so the dataId and export entries joined in
		// getMiddleData are dropped.
		if (param.getStr("pageType").equals("copy")) {
			result = (JSONObject) param.get("result");
			if (blankPrimaryKey(result, param, ai.getPrimaryKeyColumns())) {
				jpart = new JSONPart("data", result.toString());
			}
		}
		return jpart;
	}
	/**
	 * 从中间表中获得数据
	 * 
	 * @param param
	 * @param jp
	 * @param params
	 * @return
	 * @throws Err
	 */
	@SuppressWarnings("deprecation")
	protected String[] getMiddleData(Param param, JSONPart jp, String[] params) throws Err {
		InputColumn[] columns = ai.getColumns(this);
		Connection conWork = param.getConnection("work");
		String sql = "select json_data, file_data,clob_data,data_id from $[work].data_store where instance_id=? and random_string=? and table_id=? and data_id=? ";
		if(params.length == 3) {
			sql = "select json_data, file_data,clob_data,data_id from $[work].data_store where instance_id=? and random_string=? and table_id=?";
		}
		// The returned row follows the select list: index 0 is json_data, 2 is clob_data and 3 is
		// data_id; file_data at index 1 is not read here.
		Object[] dataJson = conWork.getLarge(sql, params);
		if(dataJson!=null&&dataJson.length>0) {
			// dataId and exportData both carry the stored data_id, and exportTab carries the
			// current table id.
			jp.join("dataId", dataJson[3].toString());
			jp.join("exportTab", getTableId());
			jp.join("exportData", dataJson[3].toString());
		}
		String[] resultSet = null;
		// Any CLOB or GEOMETRY column turns on large-field mode before hasLargeField is checked
		// below.
		for (InputColumn c : columns) {
			DataType dtype = c.getDataType();
			if (dtype == DataType.CLOB || dtype == DataType.GEOMETRY) {
				ai.setUseGetLarge(this, true);//查询语句中带有返回类型转换
			}
		}
		if (ai.hasLargeField(this) && dataJson != null && dataJson.length > 0) {
			Object[] tmp = getAllDataObj(dataJson[0].toString(), dataJson[2]);
			if (tmp != null && tmp.length > 0) {
				resultSet = new String[tmp.length];
				// The loop runs over columns.length, bounded by tmp.length, which sizes the array;
				// tmp can be shorter than columns if the JSON could not be read completely.
				for (int k = 0; k < columns.length && k < tmp.length; k++) {
					if (tmp[k] == null) {
						resultSet[k] = "";
					} else {
						if (columns[k].getDataType() == DataType.GEOMETRY) {
							resultSet[k] = (String) tmp[k];
						} else {
							resultSet[k] = tmp[k] == null ? "" : tmp[k].toString();
						}
					}
				}
				// Entries past the input columns are the combine display values; e.g. with 4
				// columns and 6 entries, indexes 4 and 5 are copied here.
				if (columns.length < tmp.length) {
					for (int k = columns.length; k < tmp.length; k++) {
						resultSet[k] = tmp[k] == null ? "" : tmp[k].toString();
					}
				}
			} else {
				// Reached when a stored row exists but yields no values.
				throw new Err(Err.DEFINED_ERROR, "模块{0}查询的数据无法找到", new String[] { ai.lname });
			}
		} else if (dataJson != null && dataJson.length > 0) {
			resultSet = getDataFromJson(dataJson[0].toString());
		}
		return resultSet;
	}

	/**
	 * 结构体中含有大数据字段时使用此方法处理数据
	 * 根据返回的结构体格式，解析json字符串，并处理部分结构体
	 * @param data Json字符串格式
	 * @param clobData 大数据字段
	 * @return
	 */
	protected Object[] getAllDataObj(String data, Object clobData) {
		// Values come back in column order, followed by the combine display values; a malformed
		// JSON string is only printed, and whatever was collected before the failure is returned.
		InputColumn[] columns = ai.getColumns(this);
		ArrayList<Object> dataList = new ArrayList<Object>();
		try {
			JSONObject dataJson = new JSONObject(data);
			for (int k = 0; k < columns.length; k ++) {
				// A CLOB column's text is read from clob_data only when the JSON lacks a value for
				// it; for other null columns a null placeholder keeps later positions aligned.
				if (!dataJson.isNull(columns[k].getPname())) {
					dataList.add(dataJson.getString(columns[k].getPname()));
				} else {
					if (columns[k].getDataType() == DataType.CLOB) {
						dataList.add(clobData);//大文本字段的数据
					} else {
						dataList.add(null);
					}
				}
			}
			processCombineDataObj(dataList, columns, dataJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Object[] resultSet = new Object[dataList.size()];
		dataList.toArray(resultSet);
		return resultSet;
	}

	/**
	 * 处理组合控件的逻辑
	 * @param dataList
	 * @param columns
	 * @param dataJson
	 */
	protected void processCombineDataObj(ArrayList<Object> dataList, InputColumn[] columns, JSONObject dataJson) {
		// Combine values go after the regular columns, so the first one gets index columns.length;
		// e.g. with 5 columns, two combine columns get target rows 5 and 6 and the list grows to
		// 7.
		int maxColumnIndex = columns.length;
		MetaTable mt = MetaFactory.getObject(ai.getTableId());
		Constraint[] fks = mt.getForeignKeyAndReference();
		for (ICombineValueColumn lc : columns) {
			// Only combine columns whose signTab is not "-1" are resolved; the referenced table
			// needs a signed column, otherwise an Err with setup steps is thrown.
			if (lc.isCombine() && !lc.getSignTab().equals("-1")) {
				String ltab = lc.getSignTab();
				MetaTable ftab = MetaFactory.getObject(ltab);
				MetaColumn s = ftab.getSignedColumn();
				if (s == null) {
					throw new Err(Err.DEFINED_ERROR, "引用的表（{0}）未设置标识列!", new String[] {ftab.getLname()},
							"<ol><li>1、返回应用管理->数据库管理，找到当前表（{0}）。</li><li>2、查找本表中能够描述每行数据意义的字段</li><li>3、点击该列前的图标，在弹出菜单中选择修改，</li><li>4、在弹出窗口中，勾选标识项。</li></ol>");
				}
				try {
					// Builds a query that selects the signed column of the referenced table,
					// filtered by this table's foreign key constraint that links this column to
					// it.
					StringBuilder sqlSelect = new StringBuilder(); // 拼写sql语句
					sqlSelect.append("select ");
					CoreUtils.appendSelect(sqlSelect,s,tableLastAlias);
					//将需要展示的数据归到数组的最后一个
					lc.setTargetRow(maxColumnIndex++);
					sqlSelect.append("  from $[").append(ftab.getDblink()).append("].");
					sqlSelect.append(ftab.getPname()).append(" ").append(tableLastAlias).append(" where ");
					boolean appAnd = false;
					String cname = "";
					// The first constraint whose link table and column id match gives the
					// constraint name; every column of that constraint is then added to the where
					// clause.
					for (Constraint inc : fks) {// 取本表外键
						if (inc.getLinkTable().equals(ltab) && inc.getColumnId() == lc.getId()) {
							cname = inc.getConstraintName();
							break;
						}
					}
					for (Constraint inc : fks) {
						if (inc.getConstraintName().equals(cname)) {
							if (appAnd) {
								sqlSelect.append(" and ");
							} else {
								appAnd = true;
							}
							sqlSelect.append(tableLastAlias).append(".").append(ftab.getColumn(inc.getLinkColumn()).getPname()).append("=");
							// Each linked column is compared with this column's JSON value as a
							// quoted literal, with single quotes doubled.
							sqlSelect.append("'").append(dataJson.getString(lc.getPname()).replace("'", "''")).append("'");//将解析后的json对应的字段放入到查询的sql中
						}
					}
					String dbLink = ftab.getDblink();
					// A separate connection to the referenced table's dblink is opened for each
					// combine column and closed in the finally block.
					Connection con = new Connection(ConnectionManager.currentManager().getConnection(dbLink));
					try {
					String[] foreignResult = con.getRow(sqlSelect.toString());
					if(foreignResult!=null) {
						// The first value of the returned row is appended, or an empty string when
						// no row matches.
						dataList.add(foreignResult[0]);//将查询到的结果放入到数组中
					} else {
						dataList.add("");
					}
					} finally {
					con.close();
					}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	}
	/**
	 * 根据返回的结构体格式，解析json字符串，并处理部分结构体
	 * @param data Json字符串格式
	 * @return
	 */
	protected String[] getDataFromJson(String data) {
		// Unlike getAllDataObj, null values become empty strings and CLOB text is not taken from
		// clob_data.
		InputColumn[] columns = ai.getColumns(this);
		ArrayList<Object> dataList = new ArrayList<Object>();
		try {
			JSONObject dataJson = new JSONObject(data);
			for (int k = 0; k < columns.length; k ++) {
				// 需要下载的类型转为 ID 和 filename 暂时放在 有filename的位置
				if (columns[k].getDataType() == DataType.BLOB) {
					for (int j = 0; j < columns.length; j ++) {
						if (columns[j].getSpecialSet() == SpecialSet.FileName) {
							if (dataJson.has(columns[j].getPname())) {
								dataList.add(dataJson.getString(columns[j].getPname()));
							} else {
								dataList.add("");
							}
							break;
						}
					}
				} else if (!dataJson.isNull(columns[k].getPname())) {
					dataList.add(dataJson.getString(columns[k].getPname()));
				} else {
					// Here null columns become empty strings, so positions stay aligned with
					// columns.
					dataList.add("");
				}
			}
			processCombineDataObj(dataList, columns, dataJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String[] resultSet = new String[dataList.size()];
		dataList.toArray(resultSet);
		return resultSet;
	}

}
