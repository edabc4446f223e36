/*
 * Stages workflow form data in the work schema's data_store table instead of only writing the
 * business table. Rows are keyed by instance id, workflow token, table id and data id, and carry
 * the row as JSON plus an optional file and CLOB text. execute resolves the workflow token: a new
 * entry takes a random string from RandomStore, while an existing entry reads the token from its
 * property set. It then inserts or updates the staged row in one transaction. load restores staged
 * data through WorkflowUtils.loadData. After their work, save, update and load publish the
 * primary-key values and names into the request as newDataId, exportData, exportTab and
 * exportItem. getValueArray builds the insert or update SQL from request keys that match table
 * columns.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputSave;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;
import com.evdedex.EFile;

import java.util.ArrayList;

public class WorkflowSave extends InputSave{

	public WorkflowSave(AbstractInput input, Param param) {
		super(input, param);
	}
	
	@Override
	protected boolean beforeDeal(Param param, Column c) throws Exception {
		if (!isInsert && c.getSpecialSet() == SpecialSet.RelatedPassword) {
			return false;
		}
		if (c.hasForeignKey()) {
			this.SpecialSetRelate(param,c);
			return false;
		}
		return true;
	}

	public void load(Param param) throws Err {
		WorkflowInput winput = (WorkflowInput) this.input;
		MetaTable mt = MetaFactory.getObject(winput.getTableId());

		String instanceId = param.getString("instanceId");
		String workflowToken = param.getString("workflowToken");
		Connection conWork = param.getConnection("work");
		WorkflowUtils.loadData(conWork, param, instanceId, workflowToken);
		
		StringBuilder sb = new StringBuilder();
		StringBuilder col = new StringBuilder();
		for (Column c:mt.getPrimaryKeys()){
			// With primary keys A=1 and B=2, sb becomes sep+"1"+sep+"2" and col ",A,B", which
			// becomes "A,B". With no primary keys, both builders are empty and substring throws.
			sb.append(NavgatorHandler.dataIdSeprator).append(result.get(c.getPname()));
			col.append(",").append(c.getPname());
		}
		param.set("newDataId", sb.substring(2));
		param.set("exportData", sb.substring(2));
		param.set("exportTab", new StringBuilder().append(mt.getId()).toString());
		param.set("exportItem", col.substring(1));
	}

	@Override
	protected Object[] getValueArray(Param param) {
		String[] dataIds = null;
		int arrLen = param.size();
		if (!isInsert) {
			// String.split treats the separator as a regular expression; on update the dataId
			// parts are counted into the array length.
			dataIds = param.getString("dataId").split(NavgatorHandler.dataIdSeprator);
			arrLen += dataIds.length;
		}
		Object[] arr = new Object[arrLen];
		//复杂SQL的每一部分字段集合(insert into tab(...)values(...)或者update tab set ...)
		MetaTable mt = MetaFactory.getObject(tableId);
		StringBuilder sqlBuilder = new StringBuilder(300);

		if (isInsert) {
			sqlBuilder.append("insert into ").append(mt.getName()).append("(");
		} else {
			sqlBuilder.append("update ").append(mt.getName()).append(" set ");
		}

		//所有字段集合（插入使用）
		ArrayList<String> fields = new ArrayList<String>(param.size());
		
		int i = 0;
		MetaColumn mc = null;
		for (String key:param.keySet()) {
			mc = mt.getColumnByName(key);
			if(mc == null){
				continue;
			}
			if(i>0){
				sqlBuilder.append(",");
			}
			sqlBuilder.append(key);
			if (isInsert){
				fields.add(transInterrogation(mc));
			}else{
				sqlBuilder.append("=").append(transInterrogation(mc));
			}
			arr[i++]=param.get(key);
		}
		if (isInsert) {
			sqlBuilder.append(") values (");
			for (i = 0; i < fields.size(); i++) {
				if(i>0){
					sqlBuilder.append(",");
				}
				sqlBuilder.append(fields.get(i));
			}
			sqlBuilder.append(")");
		}else{
			sqlBuilder.append(CoreUtils.getSqlWhere(param, mt, true));
			// The dataId parts follow the last set value in split order, so they must match the
			// order of the where-clause placeholders from getSqlWhere.
			System.arraycopy(dataIds, 0, arr, i, dataIds.length);
		}
		sql = sqlBuilder.toString();
		return arr;
	}
	
	@Override
	public void save(Param param) throws Err {
		super.save(param);

		StringBuilder sb = new StringBuilder();
		StringBuilder col = new StringBuilder();
		MetaTable mt = MetaFactory.getObject(tableId);
		for (Column c:mt.getPrimaryKeys()){
			sb.append(NavgatorHandler.dataIdSeprator).append(result.get(c.getPname()));
			col.append(",").append(c.getPname());
		}
		param.set("newDataId", sb.substring(2));
		param.set("exportData", sb.substring(2));
		param.set("exportTab", new StringBuilder().append(mt.getId()).toString());
		param.set("exportItem", col.substring(1));
	}

	@Override
	public void update(Param param) throws Err {
		super.update(param);

		StringBuilder sb = new StringBuilder();
		StringBuilder col = new StringBuilder();
		MetaTable mt = MetaFactory.getObject(tableId);
		for (Column c:mt.getPrimaryKeys()){
			sb.append(NavgatorHandler.dataIdSeprator).append(result.get(c.getPname()));
			col.append(",").append(c.getPname());
		}
		param.set("newDataId", sb.substring(2));
		param.set("exportData", sb.substring(2));
		param.set("exportTab", new StringBuilder().append(mt.getId()).toString());
		param.set("exportItem", col.substring(1));
	}

	@Override
	public void execute(Param param) throws Err {
		WorkflowInput winput = (WorkflowInput) this.input;
		MetaTable mt = MetaFactory.getObject(winput.getTableId());
		MetaColumn[] MCA = mt.getColumnArray();
		String userId =  param.getString("userId");
		String instanceId = param.getString("instanceId");
		Connection conWork = param.getConnection("work");
		String entryIdStr = param.getString("entryId");
		// A non-numeric entryId throws NumberFormatException here; -1 marks an entry that has not
		// been started yet.
		long entryId = Long.parseLong(entryIdStr);
		Workflow wf = new BasicWorkflow(userId);
		String workflowToken = "";
		if (entryId == -1) {
			RandomStore RS = RandomStore.getInstance();
			// The random-token key is instanceId + "::" + userId, so one user gets one key per
			// instance.
			String key = new StringBuilder().append(instanceId).append("::").append(userId).toString();
			workflowToken = RS.getRandom(conWork, key);
		}
		else {
			PropertySet ps = wf.getPropertySet(entryId);
			if (ps.getString("workflowToken") != null) {
				workflowToken = ps.getString("workflowToken");
			}
		}
		
		//取出二进制文件和大字段数据，单独保存
		EFile tempFile = null;
		String clobData = null;
		// Large values are removed from param so they are saved as separate columns; with several
		// BLOB or CLOB columns, only the last of each kind is kept.
		for (int i = 0; i < MCA.length; i++) {
			if (MCA[i].getDataType() == DataType.BLOB) {
				EFile f = param.getEFile(MCA[i].getPname());
				tempFile = f;
				param.remove(MCA[i].getPname());
			}
			else if (MCA[i].getDataType() == DataType.CLOB) {
				String tempStr = param.getString(MCA[i].getPname());
				clobData = tempStr;
				param.remove(MCA[i].getPname());
			}
		}
		if(isInsert){
			//dataId数组
			StringBuilder sb = new StringBuilder();
			// Unlike update, which takes dataId from the request, an insert derives it from the
			// primary-key values in result.
			for (Column c:mt.getPrimaryKeys()){
				sb.append(NavgatorHandler.dataIdSeprator).append(result.get(c.getPname()));
			}
			//插入时，流程标识字段保存为workflowToken
			for (int j = 0; j < MCA.length; j++) {
				// Only the first WorkflowSign column gets the token, and it is set before
				// getDataJSON so the JSON carries it.
				if (MCA[j].getSpecialSet() == SpecialSet.WorkflowSign) {
					result.put(MCA[j].getPname(), workflowToken);
					break;
				}
			}
			//存放一个流程节点数据的主表sign值
			String title = "";
			//如果此模块是主表
			if( ((WorkflowInput)input).program.isMain()) {
				for (int j = 0; j < MCA.length; j++) {
					if(MCA[j].isSign()) {
						title = result.getString(MCA[j].getPname());
						break;
					}
				}
			}

			JSONObject dataJson = WorkflowUtils.getDataJSON(result,mt);
			//放入data_store字段属性： pk_id,instance_id, table_id,data_id, json_data, title
			try {
				// All four insert variants run in one transaction. Failure rolls back, ignoring
				// rollback errors, and rethrows as Err, and autocommit is restored in every case.
				conWork.setAutoCommit(false);
				//判断是否是二进制和存储大字段，都有或者都没有
				if(tempFile != null && clobData != null) {
					// Staged rows are inserted with valid "false"; the chosen variant only adds
					// file_data and/or clob_data when present.
					conWork.execLarge("insert into  $[work].data_store (instance_id,random_string,table_id,data_id, json_data, file_data,clob_data,title, valid,entry_date) values(?,?,?,?,?,?,?,?,?,$getdate())",
							new Object[] {instanceId, workflowToken, winput.getTableId(),sb.substring(2), dataJson.toString(), tempFile, clobData, title, "false" });
				}else if(tempFile != null) {		//如果二进制不为空，修改数据库中二进制字段
					//执行sql， pk_id 数据库自带自增
					conWork.execLarge("insert into  $[work].data_store (instance_id,random_string,table_id,data_id, json_data, file_data,title, valid,entry_date) values(?,?,?,?,?,?,?,?,$getdate())",
						new Object[] {instanceId, workflowToken, winput.getTableId(),sb.substring(2), dataJson.toString(), tempFile, title, "false" });
				}else if(clobData != null) {//如果clob不为空，修改数据库中clob字段
					//执行sql， pk_id 数据库自带自增
					conWork.execLarge("insert into  $[work].data_store (instance_id, random_string,table_id,data_id, json_data, clob_data,title, valid,entry_date) values(?,?,?,?,?,?,?,?,$getdate())",
						new Object[] {instanceId, workflowToken, winput.getTableId(),sb.substring(2), dataJson.toString(), clobData, title, "false" });
				}else{
					//执行sql， pk_id 数据库自带自增
					conWork.execLarge("insert into  $[work].data_store (instance_id, random_string,table_id,data_id, json_data,title,valid,entry_date) values(?,?,?,?,?,?,?,$getdate())",
						new Object[] {instanceId, workflowToken, winput.getTableId(),sb.substring(2), dataJson.toString(), title, "false" });
				}
				conWork.commit();
			}catch (Exception e)	{//出异常回滚
				try {
					conWork.rollback();
				} catch (Exception e2) {
				}
				throw Err.parse(e);
			}finally {
				try {
					conWork.setAutoCommit(true);
				} catch (Exception e2) {
				}
			}	
		}
		else {	//如果是更新操作
			// The update matches the staged row by instance, token, table and this dataId; if no
			// row matches, nothing changes.
			String dataId = param.getStr("dataId");
			JSONObject dataJson = WorkflowUtils.getDataJSON(result,mt);
			//存放一个流程节点数据的主表sign值
			String title = "";
			//如果此模块是主表，判断是否是最高表头名称
			if( ((WorkflowInput)input).program.isMain()) {
				for (int j = 0; j < MCA.length; j++) {
					if(MCA[j].isSign()) {
						title = result.getString(MCA[j].getPname());
						break;
					}
				}
			}
			try {
				conWork.setAutoCommit(false);
				//修改，判断是否是二进制和存储大字段，都有或者都没有
				if(tempFile != null && clobData != null) {
					conWork.execLarge("update  $[work].data_store set json_data=?,file_data=?,clob_data=?,title=?  where  instance_id=? and  random_string=? and table_id=? and data_id=?",
							new Object[] { dataJson.toString(),tempFile,clobData,title,instanceId,workflowToken,winput.getTableId(), dataId });
				}else if( tempFile != null) {		//如果二进制不为空，修改数据库中二进制字段
					// Variants without file_data or clob_data leave the stored large values
					// unchanged.
					conWork.execLarge("update  $[work].data_store set json_data=?,file_data=?,title=?  where  instance_id=? and  random_string=? and table_id=? and data_id=?",
							new Object[] { dataJson.toString(),tempFile,title,instanceId,workflowToken,winput.getTableId(), dataId });
				}else if( clobData != null) {//如果clob不为空，修改数据库中clob字段
					conWork.execLarge("update  $[work].data_store set json_data=?,clob_data=?,title=?  where  instance_id=? and  random_string=? and table_id=? and data_id=?",
							new Object[] { dataJson.toString(),clobData,title,instanceId,workflowToken,winput.getTableId(), dataId });
				}else{
					conWork.execLarge("update $[work].data_store set json_data=?,title=?   where  instance_id=? and  random_string=? and table_id=? and data_id=?",
							new Object[] { dataJson.toString(),title,instanceId,workflowToken,winput.getTableId(), dataId });
				}
				conWork.commit();
			}
			catch (Exception e)	{//出异常回滚
				try {
					conWork.rollback();
				} catch (Exception e2) {
				}
				throw Err.parse(e);
			}
			finally {
				try {
					conWork.setAutoCommit(true);
				} catch (Exception e2) {
				}
			}			
		}
	}
}
