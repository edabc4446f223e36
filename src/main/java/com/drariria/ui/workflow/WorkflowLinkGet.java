/*
 * Extends the workflow row loader to a main form with sub forms. The main row is loaded as in
 * WorkflowInputGet. The main row's primary key values are then put into param as pmkValue, and
 * each WorkflowSubInput's data is joined under subData. getDefault does the same for default
 * values, and both getDefault and getMiddleData iterate over the sub array given to the
 * constructor.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaFactory;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.input.InputDataParser;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;

public class WorkflowLinkGet  extends WorkflowInputGet {

	/**
	 * Main defaults come from the parent, and each sub input's defaults are joined into one part
	 * under subData.
	 */
	public JSONPart getDefault(Param param, InputColumn[] columns) throws Err {
		JSONPart mainPart = super.getDefault(param,columns);
		JSONPart subPart = new JSONPart();
		for(int i=0;i<sub.length;i++) {
			subPart.join(sub[i].getDefault(param));
		}
		return mainPart.join("subData", subPart);
	}

	protected WorkflowSubInput [] sub = null;
	public WorkflowLinkGet(AbstractInput ai, WorkflowSubInput [] sub) {
		super(ai);
		this.sub = sub;
	}
	
	/**
	 * Same flow as the parent, except the key check goes to WorkflowUtils with the table id and a
	 * null dataId also selects the three-value query. subData is only added when workflowToken is
	 * present, since it is joined inside getMiddleData.
	 */
	public JSONPart getData(Param param) throws Err {
		if (param.getStr("DataPartMode").equals("verifyPMK")) {// 异步验证是否存在
			return WorkflowUtils.verifyPrimaryKey(param, ai.getTableId());
		}
		JSONPart jpart = new JSONPart();
		JSONObject result = (JSONObject) param.get("result");
		String instanceId = param.getString("instanceId");
		String workflowToken = param.getString("workflowToken");
		String[] params = new String[] { instanceId, workflowToken, getTableId(), param.getString("dataId") };
		if (param.getString("dataId") == null || param.getString("dataId").equals("")) {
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
			if(e instanceof JSONException) {
				throw new Err(Err.CODE_ERROR, "数据格式错误:"+e.getMessage(), e);
			}
			throw Err.parse(e);
		}
		jpart.append("data", result.toString());
		if (param.getStr("pageType").equals("copy")) {
			result = (JSONObject) param.get("result");
			if (blankPrimaryKey(result, param, ai.getPrimaryKeyColumns())) {
				jpart = new JSONPart("data", result.toString());
			}
		}
		return jpart;
	}

	protected String[] getMiddleData(Param param, JSONPart jp, String[] params) throws Err {
		InputColumn[] columns = ai.getColumns(this);
		Connection conWork = param.getConnection("work");
		String sql = "select json_data, file_data,clob_data,data_id from $[work].data_store where instance_id=? and random_string=? and table_id=? and data_id=? ";
		if(params.length == 3) {
			sql = "select json_data, file_data,clob_data,data_id from $[work].data_store where instance_id=? and random_string=? and table_id=?";
		}
		Object[] dataJson = conWork.getLarge(sql, params);
		if(dataJson!=null&&dataJson.length>0) {
			jp.join("dataId", dataJson[3].toString());
			jp.join("exportTab", getTableId());
			jp.join("exportData", dataJson[3].toString());
		}
		String[] resultSet = null;
		for (InputColumn c : columns) {
			DataType dtype = c.getDataType();
			if (dtype == DataType.CLOB || dtype == DataType.GEOMETRY) {
				ai.setUseGetLarge(this, true);//查询语句中带有返回类型转换
			}
		}
		if (ai.hasLargeField(this)) {
			if(dataJson != null && dataJson.length > 0) {
				Object[] tmp = getAllDataObj(dataJson[0].toString(), dataJson[2]);
				if(tmp != null && tmp.length>0){
					// Sized to at least the column count so every column slot is filled; a
					// position with no value becomes an empty string.
					resultSet = new String[Math.max(tmp.length, columns.length)];
					for (int k = 0; k < columns.length; k++) {
						if(k >= tmp.length || tmp[k] == null) {
							resultSet[k] = "";
						} else {
							if(columns[k].getDataType() == DataType.GEOMETRY){
								resultSet[k] = (String)tmp[k];
							} else {
								resultSet[k] = tmp[k]==null ? "" : tmp[k].toString();
							}
						}
					}
					// Entries beyond the columns are the combine display values and are copied as
					// they are.
					if(columns.length<tmp.length) {
						for(int k=columns.length;k<tmp.length;k++) {
							resultSet[k] = tmp[k]==null ? "" : tmp[k].toString();
						}
					}
				}  else {
					throw new Err(Err.DEFINED_ERROR, "模块{0}查询的数据无法找到", new String[] {ai.lname});
				}
			}
		} else {
			if(dataJson!=null&&dataJson.length>0) {
				resultSet = getDataFromJson(dataJson[0].toString());
			}
		}
		JSONPart subPart = new JSONPart();
		if(resultSet!=null && resultSet.length>0) {
			// 获取当前主键字段的值，放到param中
			Column[] pmks = MetaFactory.getObject(tableId).getPrimaryKeys();
			String[] values = new String[pmks.length];
			InputColumn[] cols = ai.getColumns(this);
			for (int i = 0; i < pmks.length; i++) {
				int id = pmks[i].getId();
				for (int j = 0; j < cols.length; j++) {
					if (cols[j].getId() == id) {
						values[i] = resultSet[j];
						break;
					}
				}
			}
			// pmkValue is stored before the sub inputs run, so each sub's getData can read the
			// main row's keys from param.
			param.put("pmkValue", values);
			for(int i=0;i<sub.length;i++) {
				subPart.join(sub[i].getData(param));
			}
		}
		// subData is joined even when empty, so it is present whenever stored data was queried.
		jp.join("subData", subPart);
		return resultSet;
	}
}
