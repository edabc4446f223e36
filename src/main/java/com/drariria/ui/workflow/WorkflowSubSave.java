/*
 * Stores one saved detail row in the work data_store, not in the detail table, as a JSON document
 * keyed by instance, workflow token, master table, detail table, parent key and row key. The token
 * is resolved as in WorkflowSubInput.delete.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.linkinput.SubColumn;
import com.drariria.ui.core.linkinput.SubSave;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;

import java.util.HashMap;

public class WorkflowSubSave extends SubSave {

	@Override
	protected void execute(Param param) throws Err {
		WorkflowSubInput winput = (WorkflowSubInput) input;
		MetaTable mt = MetaFactory.getObject(winput.getTableId());
		String userId = param.getString("userId");
		String instanceId = param.getString("instanceId");
		Connection conWork = param.getConnection("work");
		String entryIdStr = param.getString("entryId");
		// entryId must be a numeric string; -1 means no entry yet and selects the RandomStore
		// token.
		long entryId = Long.parseLong(entryIdStr);
		Workflow wf = new BasicWorkflow(userId);
		String workflowToken = "";
		if (entryId == -1) {
			RandomStore RS = RandomStore.getInstance();
			String key = instanceId + "::" + userId;
			workflowToken = RS.getRandom(conWork, key);
		} else {
			PropertySet ps = wf.getPropertySet(entryId);
			if (ps.getString("workflowToken") != null)
				workflowToken = ps.getString("workflowToken");
		}
		// Joins the row's primary key values, each preceded by the separator, e.g. keys 5 and 9
		// give separator, 5, separator, 9; substring(2) later removes the leading two characters.
		StringBuilder dataPK=new StringBuilder();
		for (MetaColumn c : mt.getPrimaryKeys()) {
			dataPK.append(NavgatorHandler.dataIdSeprator).append(result.get(c.getPname()));
			
		}

		StringBuilder sb=new StringBuilder();
		@SuppressWarnings("unchecked")
		HashMap<Integer, String> mainPmk = (HashMap<Integer, String>) param.get("mainPmk");
		SubColumn lcc = null;
		int pkId = 0;
		// The parent key is built from the master key values referenced by the detail columns, in
		// the same joined form used by WorkflowSubInput.delete.
		for (InputColumn ic : winput.getColumns(this)) {
		
			lcc = (SubColumn) ic;
			pkId = lcc.getReferenceTo();
			if (pkId > 0 && mainPmk.containsKey(pkId)) {
				sb.append(NavgatorHandler.dataIdSeprator).append(mainPmk.get(pkId));
			}
		}

		// The row values are converted to JSON by WorkflowUtils using the table metadata.
		JSONObject dataJson = WorkflowUtils.getDataJSON(result, mt);
		try {
			conWork.setAutoCommit(false);
			// valid is stored as the string "false". An insert failure is rolled back and
			// rethrown.
			conWork.execLarge("insert into $[work].data_store (instance_id,random_string,parent_table,table_id,parent_key,data_id, json_data,valid,entry_date) values(?,?,?,?,?,?,?,?,$getdate())", 
					new Object[] { instanceId, workflowToken, winput.getMainTableId(), winput.getTableId(),sb.substring(2),dataPK.substring(2), dataJson.toString(), "false" });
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
	public WorkflowSubSave(Param param, AbstractInput input) throws JSONException {
		super(param, input);
	}

}
