/*
 * Reads the detail rows a workflow has staged for one master record and returns them as a JSON
 * part keyed by the table id. getData joins the master key values into a parent key and fetches
 * matching data_store rows through getMiddleDataArray. getDataFromJson flattens each stored JSON
 * object into a string row in column order, and processCombineDataObj appends display values
 * looked up from referenced tables. A parser then turns each string row back into a JSON object
 * added to the caller's result array.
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
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.linkinput.SubColumn;
import com.drariria.ui.core.linkinput.SubGet;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.ICombineValueColumn;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.evdedex.sql.ConnectionManager;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * 明细表显示类
 * 
 */
public class WorkflowSubGet extends SubGet {
	public WorkflowSubGet(WorkflowSubInput input) {
		super(input);
	}

	/**
	 * The caller must put a JSONArray under "result" and the key values under "pmkValue"; rows are
	 * appended to that same array.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONPart getData(Param param) throws Err {
		JSONArray result = (JSONArray) param.get("result");
		String[] pmkValue = (String[]) param.get("pmkValue");
		SubColumn[] subCols = ((WorkflowSubInput)ai).getSubCols();
		String instanceId=param.getString("instanceId");
		String workflowToken=param.getString("workflowToken");
		// Joins the master key values with the navigator separator, the same joined form
		// WorkflowSubSave stores in parent_key.
		String dataId=StringUtils.join(pmkValue, NavgatorHandler.dataIdSeprator);
		
		String[] params = { instanceId,workflowToken, ai.getTableId(),dataId};
		String[][] resultSet = null;	

		// Without a token no staged rows are looked up, and the caller's result array is returned
		// unchanged.
		if (workflowToken != null) {
			resultSet = getMiddleDataArray(param, new JSONPart(), params, subCols);
		}

		if (resultSet != null && resultSet.length > 0) {
			WorkflowInputDataParser parser = new WorkflowInputDataParser(ai, subCols);

			for (int i = 0; i < resultSet.length; i++) {
				JSONObject js = new JSONObject();
				try {
					js = parser.parseRow(param, js, resultSet[i], params);
				} catch (Err e) {
					throw e;
				} catch (Exception e) {
					// Other exceptions that are not JSON errors are dropped, and the row is then
					// added as an empty object.
					if (e instanceof JSONException) {
						throw new Err(Err.CODE_ERROR, "数据格式错误:" + e.getMessage(), e);
					}
				}
				result.put(js);
			}
		}

		JSONPart dataPart = new JSONPart("data", result.toString());
		return new JSONPart(tableId, dataPart.toJSONString());
	}
	
	/**
	 * @param param
	 * @param jp
	 * @param params
	 * @return 返回中间层的数据
	 * @throws Err 
	 */
	protected String[][] getMiddleDataArray(Param param, JSONPart jp, String[] params,SubColumn[] subCols) throws Err {
		InputColumn[] columns = ai.getColumns(this);
		Connection conWork = param.getConnection("work");
		
		StringBuilder sql = new StringBuilder();
		sql.append(
				"select json_data, file_data,clob_data from $[work].data_store where instance_id=? and random_string=? and table_id=? and parent_key=? ");
		// The params order (instance, token, table, parent key) must match the four placeholders;
		// only json_data of each row is used below.
		Object[][] dataJson = conWork.getLarges(sql.toString(), params);

		String[][] resultSet = new String[dataJson.length][];

		// Any CLOB or GEOMETRY column switches the input to large-object reads for this getter.
		for (InputColumn c : columns) {
			DataType dtype = c.getDataType();
			if (dtype == DataType.CLOB || dtype == DataType.GEOMETRY) {
				ai.setUseGetLarge(this, true);
			}
		}
		for (int i = 0; i < dataJson.length; i++) {
			if (dataJson != null && dataJson.length > 0) {
				resultSet[i] = getDataFromJson(dataJson[i][0].toString(),subCols);
			}
		}
		return resultSet;
	}
	
	/**
	 * Builds one string per sub column, pairing subCols[k] with columns[k] by index and reading
	 * values by physical name; missing or null values become empty strings.
	 */
	protected String[] getDataFromJson(String data, SubColumn[] subCols) {
		InputColumn[] columns = ai.getColumns(this);
		ArrayList<Object> dataList = new ArrayList<Object>();
		JSONObject dataJson;
		try {
			dataJson = new JSONObject(data);
			for (int k = 0; k < subCols.length; k++) {
				// A BLOB column takes the value of the first column marked as file name; if none
				// is marked, nothing is added for it.
				if (columns[k].getDataType() == DataType.BLOB) {
					for (int j = 0; j < subCols.length; j++) {
						if (columns[j].getSpecialSet() == SpecialSet.FileName) {
							dataList.add(dataJson.getString(subCols[j].getPname()));
							break;
						}
					}
				} else if (!dataJson.isNull(subCols[k].getPname())) {
					dataList.add(dataJson.getString(subCols[k].getPname()));
				} else {
					dataList.add("");
				}
			}
			processCombineDataObj(dataList, subCols, dataJson);
		} catch (JSONException e1) {
			// On malformed JSON the error is only printed and the values gathered so far are
			// returned.
			e1.printStackTrace();
		}

		String[] resultSet = new String[dataList.size()];
		dataList.toArray(resultSet);

		return resultSet;
	}

	/**
	 * For each combine column whose sign table is not "-1", selects the referenced table's signed
	 * column using key values from the stored JSON and appends that single value to dataList.
	 */
	protected void processCombineDataObj(ArrayList<Object> dataList, InputColumn[] columns, JSONObject dataJson) {
		// Target rows start after the regular columns: with 4 columns and two combine columns,
		// they get 4 and 5.
		int maxColumnIndex = columns.length;
		MetaTable mt = MetaFactory.getObject(ai.getTableId());
		Constraint[] fks = mt.getForeignKeyAndReference();
		for (InputColumn c : columns) {
			ICombineValueColumn lc = (ICombineValueColumn) c;
			if (lc.isCombine() && !lc.getSignTab().equals("-1")) {

				String ltab = lc.getSignTab();

				MetaTable ftab = MetaFactory.getObject(ltab);

				MetaColumn s = ftab.getSignedColumn();
				// This Err is raised outside the try below, so it reaches the caller rather than
				// being printed.
				if (s == null) {
					throw new Err(
							Err.DEFINED_ERROR,
							"引用的表（{0}）未设置标识列!",
							new String[] { ftab.getLname() },
							"<ol><li>1、返回应用管理->数据库管理，找到当前表（{0}）。</li><li>2、查找本表中能够描述每行数据意义的字段</li><li>3、点击该列前的图标，在弹出菜单中选择修改，</li><li>4、在弹出窗口中，勾选标识项。</li></ol>");
				}
				try {
					StringBuilder sqlSelect = new StringBuilder();
					sqlSelect.append("select ");
					CoreUtils.appendSelect(sqlSelect, s, tableLastAlias);
					lc.setTargetRow(maxColumnIndex++);
					sqlSelect.append("  from $[").append(ftab.getDblink()).append("].");
					sqlSelect.append(ftab.getPname()).append(" ").append(tableLastAlias).append(" where ");
					boolean appAnd = false;
					String cname = "";
					// Finds the constraint linking this column to the sign table, then adds one
					// equality per column pair of it, so a composite key gives conditions joined
					// by and.
					for (Constraint inc : fks) {
						if (inc.getLinkTable().equals(ltab) && inc.getColumnId() == lc.getId()) {
							cname = inc.getConstraintName();
							break;
						}
					}
					for (Constraint inc : fks) {
						if (inc.getConstraintName().equals(cname)) {
							if (appAnd) {
								sqlSelect.append(" and ");
							} else
								appAnd = true;
							sqlSelect.append(tableLastAlias).append(".").append(ftab.getColumn(inc.getLinkColumn()).getPname()).append("=");

							sqlSelect.append("'").append(dataJson.getString(lc.getPname()).replace("'", "''")).append("'");// 这里如果是系统内置表的标识列，就取标识列，对引用但没设置标识列的表给个提示
						}
					}
					String dbLink = ftab.getDblink();

					Connection con = new Connection(ConnectionManager.currentManager().getConnection(dbLink));
					try {
						String[] foreignResult = con.getRow(sqlSelect.toString());// 取得参照表的值并附加到结果中去
						// If no referenced row is found, an empty value keeps later display values
						// in their slots.
						if (foreignResult != null)
							dataList.add(foreignResult[0]);
						else
							dataList.add("");
					} finally {
						con.close();
					}
				} catch (Exception e) {
					// A failed lookup is printed and no value is appended for this column.
					e.printStackTrace();
				}
			}

		}
	}
}
