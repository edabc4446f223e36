/*
 * Serves a workflow-bound input form. Each handler reads the user id, the Lanbeza object and the
 * program type from the Param, may fire a before-event that can end the call early, does its work
 * through WorkflowSave, WorkflowInputGet or the data_store table, and then fires the matching
 * after-event. The program loaded in the constructor decides which events are listened to, through
 * the comma-delimited eventName. On the audit paths, mkWorkFlow first puts the PropertySet,
 * Workflow and entryId into the Param. The entry is then activated, and afterSave writes the form
 * fields into the PropertySet and runs the chosen workflow action.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.ui.program.ProgramInput;
import com.drariria.util.event.Event;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.opensymphony.workflow.InvalidActionException;
import com.drariria.workflow.InvalidEntryStateException;
import com.opensymphony.workflow.InvalidInputException;
import com.drariria.workflow.InvalidRoleException;
import com.drariria.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;
import com.drariria.workflow.basic.BasicWorkflow;
import com.drariria.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class WorkflowInput extends ProgramInput {

	private static final long serialVersionUID = 1L;

	public Program program;

	/**
	 * Loads the program definition for objectId through ProgramFactory and reads its event list,
	 * so every handler below can test eventName without a null check.
	 */
	public WorkflowInput(Connection conPlat,String objectId) throws Err {
		super(conPlat,objectId);
		program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		// A missing program is reported as a defined error with the objectId filled into the
		// message and a remedy text, instead of failing later with a null reference.
		if (program == null) {
			throw new Err(Err.DEFINED_ERROR,"当前模块（ID：{0}）定制信息丢失",new String[]{objectId},"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		}
		eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, program.getEventName().trim());
		// An empty event list turns off every event check below, whatever the program type.
		responseToEvents = (eventName.length()>0);
	}

	protected Program getProgram() {
		return program;
	}

	/**
	 * A failing WorkflowSave is rethrown as Err, so neither the audit step nor the "save" event
	 * runs.
	 */
	@SuppressWarnings("unused")
	public void save(Param param) throws Err {
		String user_id = param.getString("userId");
		Workflow wf = new BasicWorkflow(user_id);
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
		long entryID = lanbeza.getLong("entryId",-1);
		String action = param.getString("action");
		String programType = param.getStr("programType");
		// The name is matched with commas on both sides, so ",save," does not match inside
		// ",beforesave,". An eventName such as ",beforesave,save," therefore fires both events.
		if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",beforesave,")){
			// A before-event handler that returns false ends the save quietly: nothing is stored
			// and no error is raised.
			if(!ProgramEvent.fire(new Event("beforesave", this, param))) return;
		}
		boolean success=true;
		try {
			WorkflowSave ws=new WorkflowSave(this,param);
			ws.save(param);
			
		} catch (Exception e) {
			success=false;
			throw Err.parse(e);
		}
		// Only the "%auditAndSave" action goes on to the workflow steps; a plain save stores the
		// data and stops at the event check.
		if (action.equals("%auditAndSave") && success) {
			try {
				mkWorkFlow(param, entryID);
				// The entry is activated before afterSave, so the workflow action that afterSave
				// runs applies to an active entry. afterSave also relies on the Param values that
				// mkWorkFlow set just before.
				wf.changeEntryState(entryID, WorkflowEntry.ACTIVATED);
				afterSave(param);

				// This extra WorkflowUtils call is made only on the save path; update skips it.
				WorkflowUtils.doAction(param);

			} catch (InvalidEntryStateException e) {
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			} catch (WorkflowException e) {
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			}
		}
		// The "save" event fires only after the store succeeded.
		if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",save,")){
			ProgramEvent.fire(new Event("save", this, param));
		}
	}

	public void delete(Param param) throws Err {
		String programType = param.getStr("programType");
		// As in save, a false result from the before-event ends the delete without touching
		// data_store.
		if(programType.equals("WorkflowInput") && responseToEvents && eventName.contains(",beforedelete,")){
			if(!ProgramEvent.fire(new Event("beforedelete", this, param))){
				return;
			}
		}
		
		Connection conWork=param.getConnection("work");
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
		
		long entryId = lanbeza.getLong("entryId",-1);
		
		String instanceId = param.getStr("instanceId");
		String userId=param.getString("userId");
		String dataId = param.getString("dataId");

		Workflow wf = new BasicWorkflow(userId);
		String workflowToken = "";

		// 无entryId时，用instanceId和userId（当前操作人id）得到workflowToken
		if(entryId==-1){
			RandomStore RS = RandomStore.getInstance();
			// The store key joins the two ids with "::"; for instanceId "I1" and userId "u7" the
			// key is "I1::u7".
			String key=instanceId+"::"+userId;
			workflowToken=RS.getRandom(conWork,key);
		}else{
		
			PropertySet ps = wf.getPropertySet(entryId);
			// With an entry, the token comes from its PropertySet. If that has no token, the empty
			// default stays and is used in the delete.
			if(ps.getString("workflowToken")!=null){
				workflowToken = ps.getString("workflowToken");
			}
		}
		// The delete runs in its own transaction. On failure it is rolled back and rethrown as Err,
		// so the "delete" event does not fire; auto-commit is always restored.
		try {
        	conWork.setAutoCommit(false);
			// A row is removed only when all four values match, so a wrong or empty token deletes
			// nothing.
			String sql = "delete from $[work].data_store where instance_id=? and random_string=? and table_id=? and data_id=?";
			String[] params = {instanceId,workflowToken,tableId,dataId};
			conWork.exec(sql, params);
			conWork.commit();
       	} catch(Exception e) {
			try {
            	conWork.rollback();
        	} catch (Exception sqle) {}
			throw Err.parse(e);
        } finally {
        	try {
            	conWork.setAutoCommit(true);
            } catch (Exception sqle) {}
        }
		if(programType.equals("WorkflowInput") && responseToEvents && eventName.contains(",delete,")) {
			ProgramEvent.fire(new Event("delete", this, param));
		}
	}

	/**
	 * Like save, a failing WorkflowSave.update is rethrown as Err, so neither the audit step nor
	 * the "update" event runs.
	 */
	public void update(Param param) throws Err {
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		long entryId = lanbeza.getLong("entryId",-1);
		// The action comes from the Lanbeza object here and is copied into the Param, so
		// WorkflowSave and the audit check both see it.
		String action = lanbeza.getStr("action");
		String user_id = param.getString("userId");
		Workflow wf = new BasicWorkflow(user_id);
		param.set("action",action);
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",beforeupdate,")){
			// The result of this event is not checked, so a beforeupdate handler cannot stop the
			// update.
			ProgramEvent.fire(new Event("beforeupdate", this, param));
		}
		boolean success=true;
		try {
			WorkflowSave ws=new WorkflowSave(this,param);
			ws.update(param);
		} catch (Exception e) {
			success=false;
			throw Err.parse(e);
		}
		// Same audit sequence as save: build the Param workflow values, activate, then afterSave.
		if (action.equals("%auditAndSave") && success) {
			try {
				mkWorkFlow(param, entryId);
				wf.changeEntryState(entryId, WorkflowEntry.ACTIVATED);
				afterSave(param);
			} catch (InvalidEntryStateException e) {
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			} catch (WorkflowException e) {
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			}
		}
		if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",update,")){
			ProgramEvent.fire(new Event("update", this, param));
		}
	}

	/**
	 * Builds the page model: a copy of the stored model plus a filtered button list, with the flow
	 * buttons placed in front on main and upper frames.
	 */
	public JSONPart getModel(Param param) throws Err {
		JSONPart ret = new JSONPart();
		ret.join(this.model.copy());
		Connection conPlat=param.getConnection("plat");
		String[] buttonArray = ButtonFactory.getButtons(conPlat,this.objectId);
		String userId = param.getString("userId");
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		String instanceId=lanbeza.getStr("instanceId");
		String flowType=lanbeza.getStr("flowType");
		long entryId = lanbeza.getLong("entryId", -1);
		Workflow wf = new BasicWorkflow(userId);
		String programType = param.getStr("programType");
		// When the before-event declines, the copied model is returned without any buttonArray.
		if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",beforegetmodel,")&&!ProgramEvent.fire(new Event("beforegetmodel",this,ret,param))){
			return ret;
		}
		int[] actions = null;
		
		actions = wf.getAvailableActions(entryId, null);	
		
		ArrayList<String> buttonList = new ArrayList<String>();
		for (int i = 0; i < buttonArray.length; i++) {
			JSONObject btnJSON;
			try {
				btnJSON = new JSONObject(buttonArray[i]);
				// Each button is a JSON string. Constraint type "0" always shows; "2" shows only
				// when flowType is "0". Any other type shows only when flowType is "2" or "0" and
				// WorkflowUtils.haveAction accepts its sequence among the available actions.
				String seq = (String) btnJSON.get("sequence");
				String constraintType=(String)btnJSON.get("constraint_type");
				if(constraintType.equals("0")){
					buttonList.add(buttonArray[i]);
				}else if(constraintType.equals("2")){
					if(flowType.equals("0")){
						buttonList.add(buttonArray[i]);
					}
				}else{
					if(flowType.equals("2")||flowType.equals("0")){
						if(WorkflowUtils.haveAction(seq, actions, wf, entryId, instanceId)){
							buttonList.add(buttonArray[i]);
						}
					}
				}	
				
			} catch (Exception e) {
			}
		}
		String[] btnArray = new String[buttonList.size()];

		buttonList.toArray(btnArray);
		ObjectNode frameNode = ObjectManager.getObject(this.getObjectId()).getParent();
		int frameLocation = frameNode.getType();
		
		//frame types 23 and 26 get the flow buttons in front of the own buttons
		if(frameLocation==ObjectType.MAINFRAME||frameLocation==ObjectType.UPPERFRAME){
			
			Connection conWork = lanbeza.getConnection("work");
			String[] flowButtons = WorklflowButtons.getButtons(conWork, entryId,flowType,this.program.isMain());
			// Flow buttons come first; with 2 flow buttons and 3 own buttons the result has 5
			// entries, flow ones at 0–1 and own ones at 2–4.
			String[] allButtons = new String[flowButtons.length+btnArray.length];
			System.arraycopy(flowButtons, 0, allButtons, 0, flowButtons.length); 
			System.arraycopy(btnArray, 0, allButtons, flowButtons.length, btnArray.length); 
			
			ret.join("buttonArray",ButtonFactory.array2JSONValue(allButtons));
			
			
		}else{
			ret.join("buttonArray",ButtonFactory.array2JSONValue(btnArray));
		}
		
		if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",getmodel,")){
			ProgramEvent.fire(new Event("getmodel", this, ret, param));
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	private void mkWorkFlow(Param param, long entryID) throws Err {
		PropertySet ps = null;
		Workflow wf = new BasicWorkflow(param.getString("userId"));
		try {
			ps = wf.getPropertySet(entryID);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Err(Err.CODE_ERROR,"找不到工作流对应的PropertySet");
		}
		param.set("PropertySet", ps);
		param.set("Workflow", wf);
		param.set("entryId", Long.valueOf(entryID));
	}

	/**
	 * Must run after mkWorkFlow, because it shifts "PropertySet" and "Workflow" out of param, so a
	 * second call would find neither. Workflow exceptions are thrown on as an Err, so the page answers the failure.
	 */
	private void afterSave(Param param) {
		PropertySet ps = (PropertySet) param.shift("PropertySet");
		Workflow wf = (Workflow) param.shift("Workflow");
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
		String comment =  lanbeza.getStr("comment");
		// entryId is read from the Param that mkWorkFlow filled; an actionId of 0, the default,
		// means no workflow action is run.
		long entryID = param.getLong("entryId", -1);
		int actionId = param.getInt("actionId", 0);
		try {
			
               String userId=param.getString("userId");
               String instanceId = lanbeza.getStr("instanceId");
               Connection conWork = lanbeza.getConnection("work");
               
                //清除流程token
               	RandomStore RS = RandomStore.getInstance();
               	String key=instanceId+"::"+userId;
               	// The token stored under instanceId::userId is dropped here, so the next lookup
               	// with this key in delete or getData gets a fresh value from RandomStore.
               	RS.remove(conWork,key);
   			
			if (this.program.isMain()) {
				if (param.getString("exportItem") != null) {
					ps.setString("exportItem", param.getString("exportItem"));
				}
				// A non-empty dataId takes precedence; newDataId is used only when dataId is null
				// or empty.
				if(param.getString("dataId")!=null&&!param.getString("dataId").equals("")){
					ps.setString("dataId", param.getString("dataId"));
				}else if(param.getString("newDataId")!=null){
					ps.setString("dataId", param.getString("newDataId"));
				}
				if (param.getString("exportTab") != null) {
					ps.setString("exportTab", param.getString("exportTab"));
				}
				if (param.getString("exportData") != null) {
					ps.setString("exportData", param.getString("exportData"));
				}
				ps.setString("tab_id", String.valueOf(this.tableId));
			}
			// With an empty comment the three-argument doAction is used; otherwise the comment is
			// passed to the workflow with the action.
			if (actionId != 0) {
				if (comment.equals("")){
					wf.doAction(entryID, actionId, null);
				}else{
				wf.doAction(entryID, actionId, null, comment);
				}
			}
		} catch (InvalidActionException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		} catch (InvalidRoleException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		} catch (InvalidInputException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		} catch (InvalidEntryStateException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		} catch (WorkflowException e) {
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		}
	}

	
	@SuppressWarnings("unchecked")
	public JSONPart getDefault(Param param) throws Err {
		JSONPart jp=null;
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",beforegetdefault,")){
			// At this point jp is still null, so the beforegetdefault handler receives no model
			// and its result is ignored.
			ProgramEvent.fire(new Event("beforegetdefault", this,jp,param));
		}

		// Unlike the other handlers, entryId is read from the Param rather than from the Lanbeza
		// object.
		long entryId = param.getLong("entryId", -1);
		Workflow wf = new BasicWorkflow(param.getString("userId"));
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		String instanceId=lanbeza.getStr("instanceId");
		if(!instanceId.equals("")){
			String flowType=lanbeza.getStr("flowType");
			if (entryId != -1) {
				int[] actions = wf.getAvailableActions(entryId, null);	
				WorkflowDescriptor wd = wf.getWorkflowDescriptor(instanceId);
				for(int i=0;i<actions.length;i++){
					Map attrMap=wd.getAction(actions[i]).getMetaAttributes();
					String pageStart = "false";
					if( attrMap.containsKey("pageStart")){
						pageStart = attrMap.get("pageStart").toString();
					}
					// Only actions whose meta attribute pageStart equals "true", in any case,
					// qualify, and they are run only when flowType is "2".
					if(pageStart.equalsIgnoreCase("true")){
						try {		
							if(flowType.equals("2")){
								wf.doAction(entryId, actions[i],Collections.EMPTY_MAP );
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}		
			}	
		}
		jp= super.getDefault(param);
		if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",getdefault,")){
			ProgramEvent.fire(new Event("getdefault", this, jp, param));
		}
		return jp;
	}

	@SuppressWarnings({ "unchecked"})
	public JSONPart getData(Param param) throws Err {
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		String instanceId = lanbeza.getStr("instanceId");
		param.set("instanceId", instanceId);
		param.set("dataId", lanbeza.getStr("dataId"));
		String userId=param.getString("userId");
		Connection conWork = lanbeza.getConnection("work");
		String action = lanbeza.getStr("action");
		long entryId = lanbeza.getLong("entryId", -1);

		Workflow wf = new BasicWorkflow(param.getString("userId"));

		// The audit branch returns null in every case, and only flowType 0 does any work.
		if (action.equals("%audit")) {
			JSONPart jp=null;
			int flowType = lanbeza.getInt("flowType", -1);
			if (flowType == 0) {
				try {
					mkWorkFlow(param, entryId);	
					String workflowToken = "";
					
					PropertySet ps = wf.getPropertySet(entryId);
					// The PropertySet token takes precedence; the RandomStore key
					// instanceId::userId is used only when the PropertySet has none.
					if(ps.getString("workflowToken")!=null){
						workflowToken = ps.getString("workflowToken");
					}else{
						RandomStore RS = RandomStore.getInstance();
						String key=instanceId+"::"+userId;
						workflowToken=RS.getRandom(conWork,key);
					}
					
					// 取得单据的title
					String[] params = {instanceId,workflowToken};
					// The first non-null title stored for this instance and token is copied onto
					// the wfentry row, so the entry carries the document title.
					String[] titles = conWork.getRow("select title from $[work].data_store where instance_id=? and random_string=? and title is not null",params);
					if(titles!=null){
						conWork.exec("update $[work].wfentry set title=? where id=?",new String[] {titles[0],entryId+""});
					}
					
					// An empty dataId is filled from the data_store row for this table, so
					// afterSave can record it in the PropertySet.
					if (param.getStr("dataId").equals("")) {
						params = new String[] {instanceId,workflowToken,this.getTableId()};
						String[] datas = conWork.getRow("select data_id from $[work].data_store where instance_id=? and random_string=? and table_id=?",params);
						if (datas != null) {
							param.set("dataId",datas[0]);
						}
					}
				
					wf.changeEntryState(entryId, WorkflowEntry.ACTIVATED);
					afterSave(param);
				} catch (InvalidEntryStateException e) {
					throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
				} catch (WorkflowException e) {
					throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
				}
			}
			return jp;
		}else if(action.equals("%dataload")) {
			JSONPart jp=null;
			// This branch does not check the program type, unlike the others, so the events fire
			// whenever they are listed.
			if(responseToEvents&&eventName.contains(",beforegetdata,")&&!ProgramEvent.fire(new Event("beforegetdata", this, jp,param))){
				return jp;
			}
			PropertySet ps = wf.getPropertySet(entryId);
			// An empty dataId or the value "-999999" is replaced by the dataId stored in the
			// entry's PropertySet.
			if (param.get("dataId").equals("")||param.get("dataId").equals("-999999")) {
				param.set("dataId", ps.getString("dataId"));
			}	
			param.set("workflowToken", ps.getString("workflowToken"));
			param.addConnection("work", conWork);
			WorkflowSave ws=new WorkflowSave(this,param);
			ws.load(param);
			if(responseToEvents&&eventName.contains(",getdata,")){
				ProgramEvent.fire(new Event("getdata", this, jp, param));
			}
			return jp;
		} else {
			PropertySet ps = wf.getPropertySet(entryId);
			if (param.get("dataId").equals("")||param.get("dataId").equals("-999999")) {
				param.set("dataId", ps.getString("dataId"));
			}	
			param.set("workflowToken", ps.getString("workflowToken"));
			param.addConnection("work", conWork);
			int flowType = lanbeza.getInt("flowType", -1);
			int stepId = lanbeza.getInt("stepId", 0);
			// For flowType 4 with stepId -1 the plain superclass read is used, bypassing the
			// before/after events.
			if(flowType==4&&stepId==-1){
				return super.getData(param);
			}
			String programType = param.getStr("programType");
			JSONPart jp=null;
			if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",beforegetdata,")&&!ProgramEvent.fire(new Event("beforegetdata", this, jp, param))){
				return jp;
			}

			WorkflowInputGet ag = new WorkflowInputGet(this);
			param.put("result", new JSONObject());
			try {
				jp= ag.getData(param);
			}catch(Err e) {
				// Only this one error number, together with a program that allows creating without
				// data, is answered with a part holding NoDatatoCreate true; every other error is
				// rethrown.
				if(e.getErrorNumber()==2163663)
				{
					Program program=ProgramFactory.getInstance().getProgram(param.getConnection("plat"),this.objectId);
					if(program.isToCreateWithoutData())
					{
						jp=new JSONPart();
						jp.join("NoDatatoCreate",true);
						return jp;
					}
				}
				throw e;
			}
			if(programType.equals("WorkflowInput")&&responseToEvents&&eventName.contains(",getdata,")){
				ProgramEvent.fire(new Event("getdata", this, jp, param));
			}
			// When the result's "data" object is empty, the superclass read replaces it. If the
			// result cannot be parsed or has no "data" object, jp is returned as it is.
			try{
				JSONObject resultJSON = new JSONObject(jp.toJSONString());
				JSONObject dataJSON = resultJSON.getJSONObject("data");
				if(dataJSON.length()==0){
					jp=super.getData(param);
				}	
			}catch(Exception e){
				
			}
			return jp;
			}			
	}
}
