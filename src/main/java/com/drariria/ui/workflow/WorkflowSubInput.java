/*
 * Binds a detail-table input to workflow staging: reads go through WorkflowSubGet, saves through
 * WorkflowSubSave, and deletes remove staged rows from the work data_store. Rows are scoped by
 * instance id, a workflow token and a parent key built from the master key values.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.linkinput.SubColumn;
import com.drariria.ui.core.linkinput.SubInput;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import com.drariria.util.json.JSONPart;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;

import java.util.HashMap;

public class WorkflowSubInput extends SubInput {

	private static final long serialVersionUID = 1L;

	public WorkflowSubInput(String objectId, String tableId, String title, String lname, String mainTableId, int index, String sameLevel, String renderType, boolean notNull, boolean collapsible, boolean collapsed, int height, String ctrlId, String widgetId, String widgetType, String dirId,
			int widgetWidth, int widgetHeight) throws Err {
		super(objectId, tableId, title, lname, mainTableId, index, sameLevel, renderType, notNull, collapsible, collapsed, height, ctrlId, widgetId, widgetType, dirId, widgetWidth, widgetHeight);
	}

	public void delete(Param param) throws Err {
		Connection conWork = param.getConnection("work");
		
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		long entryId = lanbeza.getLong("entryId",-1);
		String instanceId=param.getStr("instanceId");
		String userId=param.getString("userId");
		Workflow wf = new BasicWorkflow(userId);
		String workflowToken="";
		// An entryId of -1 means no workflow entry exists yet, so the token comes from the
		// RandomStore under instanceId::userId; otherwise it is read from the entry's property set
		// and stays empty if unset.
		if(entryId==-1){
			RandomStore RS=RandomStore.getInstance();
			String key=instanceId+"::"+ userId;
			workflowToken=RS.getRandom(conWork,  key);	 
		}else{
			PropertySet ps=wf.getPropertySet(entryId);
			if(ps.getString("workflowToken")!=null)
				workflowToken=ps.getString("workflowToken");
		}
		@SuppressWarnings("unchecked")
		HashMap<Integer, String> mainPmk = (HashMap<Integer, String>) param.get("mainPmk");
		SubColumn lcc = null;
		int pkId = 0;
		StringBuilder sb=new StringBuilder();
		// Collects the master key value for each column that references a key present in mainPmk,
		// each preceded by the separator.
		for (InputColumn ic : getColumns()) {
			lcc = (SubColumn) ic;
			pkId = lcc.getReferenceTo();
			if (pkId > 0 && mainPmk.containsKey(pkId)) {
				sb.append(NavgatorHandler.dataIdSeprator).append(mainPmk.get(pkId));
			}
		}
		// substring(2) strips the two leading characters taken as the first separator; at least
		// one column must have matched, or this throws.
		String dataId= sb.substring(2);
		// Any delete failure is rolled back and rethrown.
		try {
			conWork.setAutoCommit(false);
			String sql  ="delete from $[work].data_store where instance_id=? and random_string=? and  (parent_table=? and parent_key=?)";
			String[] params = {instanceId,workflowToken, mainTableId,dataId};
			conWork.exec(sql, params);
			conWork.commit();
		} catch (Exception e) {
			
			try {
				conWork.rollback();
			} catch (Exception e1) {
			}
			throw Err.parse(e);
		}finally{
			try {
				conWork.setAutoCommit(true);
			} catch (Exception e) {
			}
		}
	
	}

	public void update(Param param) throws Err {
		
	}

	public void save(Param param) throws Err {
		
			WorkflowSubSave ps = null;
			try {
				ps = new WorkflowSubSave(param, this);
			} catch (JSONException e) {
				// JSON errors while building the saver are rethrown as code errors.
				throw new Err(Err.CODE_ERROR, e.getMessage());
			}
			ps.save(param);	
	}

	public JSONPart getData(Param param) throws Err {

		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		int flowType = lanbeza.getInt("flowType", -1);
		int stepId = lanbeza.getInt("stepId", 0);
		// Flow type 4 at step -1 reads through the base input; every other case reads staged rows
		// into a new result array.
		if (flowType == 4 && stepId == -1) {
			return super.getData(param);
		}

		WorkflowSubGet ag = new WorkflowSubGet(this);
		param.put("result", new JSONArray());
		return ag.getData(param);
	}
}
