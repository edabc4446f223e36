/*
 * Helpers that connect screen buttons to the actions of an OSWorkflow-style engine, move form data
 * into JSON, check primary keys and load staged workflow data. Button lookup reads the meta
 * attributes of the actions on the instance's current steps, or on the initial actions when there
 * is no entry yet. An entry id of -1 marks that no workflow entry exists yet. `loadData` reads
 * rows staged in `data_store` and replays them through `WorkflowLoad`, parents before children, in
 * one transaction over two connections.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;
import com.drariria.workflow.config.DefaultConfiguration;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.drariria.workflow.spi.SimpleStep;
import com.drariria.workflow.spi.Step;
import com.torletor.api.core.model.Role;
import com.torletor.api.core.model.Strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

public class WorkflowUtils {

	/**
	 * Returns true at once when entryId is -1. Otherwise the button must belong to an action on a
	 * current step, and one of the given action ids must map to that button. Example: actions
	 * {3,5}, map {5:"save"}, buttonId "save" gives true.
	 */
	public static boolean haveAction(String buttonId,int[] actions,Workflow wf,long entryId,String instanceId){

		boolean haveAct = false;
		if(entryId==-1){
			haveAct=true;
		}else{
			HashMap<Integer,String> buttonMap=getButtonMap(wf, entryId,instanceId);
			if(buttonMap.containsValue(buttonId)){
				if(actions!=null) {
					for(int i=0;i<actions.length;i++){
						if(buttonId.equals(buttonMap.get(actions[i]))){
							haveAct=true;
							break;
						}
					}
				}else{
					haveAct=false;
				}

			}else{
				haveAct=false;
			}
		}

		return haveAct;
	}

	/**
	 * Request parameters: instanceId names the workflow definition, objectId and buttonId pick the
	 * action, userId becomes the caller. entryId defaults to -1.
	 */
	public static void doAction(Param param) throws Err{


		String instanceId = param.getStr("instanceId");
		String buttonId = param.getStr("buttonId");
		String objectId = param.getStr("objectId");
		String userId = param.getString("userId");
		long entryId = param.getLong("entryId", -1);
		// A configuration must be set on the workflow before getAction uses it to read descriptors
		// and current steps.
		Workflow wf = new BasicWorkflow(userId);
		DefaultConfiguration config = new DefaultConfiguration();
		wf.setConfiguration(config);
		String actionString = getAction(objectId,buttonId,wf,entryId,instanceId);
		// getAction returns "0" rather than "" when nothing matches, so this branch runs whenever
		// an action string comes back. parseInt then turns the id text into the action number.
		if(!actionString.equals("")){
			int actionId = Integer.parseInt(actionString);
			try {
				wf.doAction(entryId, actionId, null);
			} catch (Exception e) {
				e.printStackTrace();
				// Every failure from the engine reaches the caller as an Err.
				throw Err.parse(e);
			}
		}

	}

	/**
	 * Resolves a button to an action id by the key "program_id:button_id". Example: an action with
	 * id 12 and meta attributes program_id=P1, button_id=b2 matches objectId "P1" and buttonId
	 * "b2", giving "12". Returns "0" when instanceId is empty or nothing matches.
	 */
	public static String getAction(String objectId,String buttonId,Workflow wf,long entryId,String instanceId){

		String actionId = "0";
		HashMap buttonMap = new HashMap();
		if(!instanceId.equals("")){
			WorkflowDescriptor wd = wf.getWorkflowDescriptor(instanceId);
			// With no entry yet, only the initial actions of the definition can apply.
			if(entryId==-1){
				List actList=wd.getInitialActions();
				Iterator it = actList.iterator() ;
				while(it.hasNext()){
					ActionDescriptor ad = (ActionDescriptor)it.next();
					Map actionMap = ad.getMetaAttributes();
					// An initial action marked with act_id becomes the default result. A later
					// button match at the final lookup still replaces it.
					if(actionMap.containsKey("act_id")){
						actionId=ad.getId()+"";
					}else if(actionMap.containsKey("button_id")&&actionMap.containsKey("program_id")){
						buttonMap.put(actionMap.get("program_id").toString()+":"+actionMap.get("button_id").toString(), ad.getId());
					}
				}

			}else{
				// Collects actions from every current step, so parallel steps all add keys. A
				// duplicate key keeps the action id that was put last.
				List stepList=wf.getCurrentSteps(entryId);
				for (Iterator iterator = stepList.iterator(); iterator.hasNext();) {
					SimpleStep sp = (SimpleStep)iterator.next();
					int stepId = sp.getStepId() ;
					StepDescriptor sd = wd.getStep(stepId) ;
					List actList=sd.getActions();
					Iterator it = actList.iterator() ;
					while(it.hasNext()){
						ActionDescriptor ad = (ActionDescriptor)it.next();
						Map actionMap = ad.getMetaAttributes();
						if(actionMap.containsKey("button_id")&&actionMap.containsKey("program_id")){
							buttonMap.put(actionMap.get("program_id").toString()+":"+actionMap.get("button_id").toString(), ad.getId());
						}
					}
				}
			}

			if(buttonMap.containsKey(objectId+":"+buttonId)){
				actionId=buttonMap.get(objectId+":"+buttonId)+"";
			}

		}


		return actionId;
	}


	/**
	 * Maps action id to button_id for the actions of all current steps. Actions without a
	 * button_id attribute are left out.
	 */
	private static HashMap<Integer,String> getButtonMap(Workflow wf,long entryId,String instanceId){

		HashMap<Integer,String> buttonMap = new HashMap<Integer,String>();


		List stepList=wf.getCurrentSteps(entryId);
		WorkflowDescriptor wd = wf.getWorkflowDescriptor(instanceId);

		for (Iterator iterator = stepList.iterator(); iterator.hasNext();) {
			SimpleStep sp = (SimpleStep)iterator.next();
			int stepId = sp.getStepId() ;
			StepDescriptor sd = wd.getStep(stepId) ;
			List actList=sd.getActions();
			Iterator it = actList.iterator() ;
			while(it.hasNext()){
				ActionDescriptor ad = (ActionDescriptor)it.next();
				Map actionMap = ad.getMetaAttributes();
				if(actionMap.containsKey("button_id")){
					buttonMap.put(ad.getId(), actionMap.get("button_id").toString() );
				}
			}
		}

		return buttonMap;
	}


	/**
	 * 将父table下所有的column的值转化成json字符串
	 */
	public static JSONObject getDataJSON(Param param,MetaTable mt) throws Err{

		// Columns whose parameter is null are left out, and so are BLOB and CLOB columns. A
		// non-null GEOMETRY column becomes a comma-joined coordinate string. Every other column is
		// stored with its parameter value as a string.
		JSONObject dataJson = new JSONObject();

		MetaColumn[] MCA=mt.getColumnArray();
		try {
			for(int i=0;i<MCA.length;i++){
				if(param.isNull(MCA[i].getPname())||MCA[i].getDataType()==DataType.BLOB
						||MCA[i].getDataType()==DataType.CLOB || MCA[i].getDataType()==DataType.GEOMETRY){
					if(!param.isNull(MCA[i].getPname())&&MCA[i].getDataType()==DataType.GEOMETRY ){
						STRUCT st = (STRUCT)param.get(MCA[i].getPname());
						try {
							JGeometry geom = JGeometry.load(st);
							double[] dataArray = null;
							// A point gives its own coordinates; any other shape gives its flat
							// ordinate array. Example: point (1.5, 2.0) becomes "1.5,2.0".
							if(geom.isPoint()){
								dataArray = geom.getPoint();
							}else{
								dataArray = geom.getOrdinatesArray();
							}
							StringBuilder sb = new StringBuilder();
							if(dataArray!=null){
								for(int j=0;j<dataArray.length;j++){
									if(j!=0){
										sb.append(",");
									}
									sb.append(dataArray[j]);
								}
							}
							dataJson.put(MCA[i].getPname(), sb.toString());
						} catch (Exception e) {
							throw Err.parse(e);
						}
					}


				}else{
					dataJson.put(MCA[i].getPname(), param.getString(MCA[i].getPname()));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dataJson;
	}

	/**
	 * Reads pkvalues as a JSON object of column name to value and counts matching rows in the
	 * table. Example: {"ID":"7"} queries count(*) with the ID condition bound to "7". The result
	 * is an empty JSONPart unless a row exists.
	 */
	public static JSONPart verifyPrimaryKey(Param param,String tableId){

		JSONPart jp = new JSONPart();
		String pks = param.getString("pkvalues");

		if(pks!=null&&pks.length()>0){
			JSONObject json;
			try {
				json = new JSONObject(pks);
				MetaTable mt = MetaFactory.getObject(tableId);
				StringBuilder sb=new StringBuilder(50);
				sb.append("select count(*) from ").append(mt.getName()).append(" where ");
				Iterator<?> it=json.keys();
				StringBuilder where=new StringBuilder(50);
				ArrayList<String> values=new ArrayList<String>();
				while(it.hasNext()){
					String key=it.next().toString();
					MetaColumn c=mt.getColumnByName(key);
					// Keys that are not columns of the table are skipped, so they add no condition
					// and bind no value.
					if(c!=null){
						if(where.length()>0){
							where.append(" and ");
						}
						CoreUtils.appendWhere(where, c, "?");
						values.add(json.getString(key));
					}
				}
				// With no usable key there is no query, and the answer is "not found".
				if(where.length()>0){
					Connection con=param.getConnection(mt.getDblink());
					String[] row=con.getRow(sb.append(where).toString(),
							values.toArray(new String[values.size()]));
					// getRow returns count(*) as text, so any value other than "0" means a row
					// with these key values exists.
					if(!row[0].trim().equals("0")){
						jp.join("found", true);
						return jp;
					}
				}
			} catch (JSONException e) {
			}
		}

		return jp;
	}


	/**
	 * 获取当前审批动作的按钮id
	 * @param user_id ：用户id
	 * @param role_id ：角色id
	 * @param wf ：workflow 对象
	 * @param wd ：流程定义对象
	 * @param entryId ：实例id
	 * @return 无权限返回 "0"，有权限返回 当前步骤的act_id属性值
	 */
	public static String getCurrentAction(String user_id,String role_id,Workflow wf,WorkflowDescriptor wd,long entryId){

		// roleString and roleString1 become the role's strategy ids joined by commas, prefixed
		// "r:" and "d:". Example: strategies 4 and 9 give "r:4,r:9" and "d:4,d:9". substring drops
		// the leading comma.
		String roleString ="";
		String roleString1 ="";
		int stepId =-1;
		String act_id = "0";
		Role role=Role.getRole(role_id);
		if(role!=null){
			Strategy[] sts = role.getStrategys();
			if(sts!=null){
				for(int i=0;i<sts.length;i++){
					roleString=roleString+",r:"+sts[i].getId();
					roleString1=roleString1+",d:"+sts[i].getId();
				}
				roleString=roleString.substring(1, roleString.length());
				roleString1=roleString1.substring(1, roleString1.length());
			}
		}

		Collection currentSteps = wf.getCurrentSteps(entryId);
		for (Iterator interator = currentSteps.iterator(); interator.hasNext();) {
			Step step = (Step) interator.next();
			// A step belongs to this user when its owner is "a:"+role_id or the user id, or
			// contains one whole joined strategy list. When several steps match, the last one in
			// iteration order wins.
			if(step.getOwner().equals("a:"+role_id)||step.getOwner().equals(user_id+"")||(roleString1.length()>0&&step.getOwner().indexOf(roleString1)!=-1)||(roleString.length()>0&&step.getOwner().indexOf(roleString)!=-1)){
				stepId = step.getStepId();
			}
		}

		// The act_id is read from the step descriptor's meta attributes, not from its actions.
		if(stepId!=-1){
			StepDescriptor stp = wd.getStep(stepId);
			Map actMap = stp.getMetaAttributes();
			act_id = actMap.get("act_id").toString();
		}

		return act_id;
	}

	/**
	 * 缓存表数据导入
	 * @param conWork	work 连接
	 * @param param		param 对象
	 * @param instanceId 实例id
	 * @param workflowToken 随机数
	 */
	public static void loadData(Connection conWork,Param param,String instanceId,String workflowToken) throws Err{

		// The columns are json_data, file_data, clob_data, table_id and parent_table, indexed 0 to
		// 4 below. entry_date order keeps the rows of each phase in the order they were staged.
		String sql="select json_data, file_data,clob_data,table_id,parent_table from $[work].data_store where instance_id=? and random_string=? order by entry_date  ";
		String[] params=new String[]{instanceId,workflowToken};
		Object[][] dataArray  = conWork.getLarges(sql, params);

		try {
			Connection conLocal=param.getConnection("local");
			try {
				conLocal.setAutoCommit(false);
				conWork.setAutoCommit(false);

				//导入没有父table的数据
				for(int i =0;i<dataArray.length;i++){
					// Rows without a parent table are loaded first. param gets tableId before
					// WorkflowLoad is built, because the loader is built from param.
					if(dataArray[i][4]==null){
						param.put("tableId", dataArray[i][3].toString());
						WorkflowLoad wfLoad = new WorkflowLoad(param);
						wfLoad.load(param,dataArray[i]);
					}
				}

				//获取含有子表数据的子表id
				HashSet<String> dataSet = new HashSet<String>();

				// dataSet holds every child table that has staged rows.
				for(int i =0;i<dataArray.length;i++){
					if(dataArray[i][4]!=null){
						String subTableId = dataArray[i][3].toString();
						dataSet.add(subTableId);
					}
				}

				//导入table_id为子表，且其下级子表也有数据的数据
				for(int i =0;i<dataArray.length;i++){
					// A child table is loaded here only if one of its own sub-tables also has
					// staged rows. After the load it is taken out of dataSet so the next phase
					// skips it. Example: for A→B→C, B loads here because C has rows, and C waits
					// for the next phase.
					if(dataArray[i][4]!=null){
						String subTableId = dataArray[i][3].toString();
						MetaTable[] mts = MetaFactory.getSubTables(subTableId);
						for(int j=0;j<mts.length;j++){
							if(dataSet.contains(mts[j].getObjectId())){
								param.put("tableId", subTableId);
								WorkflowLoad wfLoad = new WorkflowLoad(param);
								wfLoad.load(param,dataArray[i]);
								dataSet.remove(subTableId);
								break;
							}
						}
					}
				}

				//导入其余子表数据
				for(int i =0;i<dataArray.length;i++){
					// What remains is the child tables loaded in no earlier phase.
					if(dataArray[i][4]!=null){
						String subTableId = dataArray[i][3].toString();
						if(dataSet.contains(subTableId)){
							param.put("tableId", subTableId);
							WorkflowLoad wfLoad = new WorkflowLoad(param);
							wfLoad.load(param,dataArray[i]);
						}
					}
				}

				// The staged rows are deleted in the same transaction, so a failure keeps them for
				// another attempt.
				sql="delete from $[work].data_store where instance_id=? and random_string=?  ";

				conWork.exec(sql, params);

				conLocal.commit();
				conWork.commit();
			} catch (Exception e) {
				e.printStackTrace();
				// Both connections roll back together, so neither keeps a half-finished import.
				try{
					conWork.rollback();
					conLocal.rollback();
				}catch(Exception ex){

				}
				throw Err.parse(e);
			}
			finally{
				// Auto-commit is turned back on for both connections whatever the outcome.
				try{
					conWork.setAutoCommit(true);
					conLocal.setAutoCommit(true);
				}catch(Exception e){

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw Err.parse(e);
		}

	}
}
