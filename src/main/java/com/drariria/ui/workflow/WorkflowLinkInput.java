/*
 * Drives a workflow form made of one main table input and its sub-table inputs, all built from the
 * program definition loaded for the object id. Each public operation (save, update, delete,
 * getModel, getDefault, getData) wraps the WorkflowLinkSave, WorkflowLinkGet or inherited work
 * with optional before and after program events. Those events fire only when programType is
 * "WorkflowLinkInput" and the event name appears in eventName. On the audit paths the private
 * helpers must run in order: mkWorkFlow stores the PropertySet and Workflow in param, processTitle
 * fills the entry title and data id from data_store, the entry is activated, and afterSave stores
 * export data and runs the chosen action. Draft rows in data_store are found by instance id plus a
 * workflow token, read from the entry's PropertySet or from RandomStore under
 * "instanceId::userId".
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.ui.core.linkinput.AbstractLinkInput;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.util.event.Event;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.LinkPrograme;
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

import java.util.Collections;
import java.util.Map;

/**
 * 模型节点(流程)
 */
public class WorkflowLinkInput extends AbstractLinkInput
{
	private static final long serialVersionUID = 1L;
	/**
	 * Program definition loaded in the constructor; it is never null after construction, because a
	 * missing definition makes the constructor throw.
	 */
	protected Program program = null;
		
	/**
	 * 事件
	 */
	protected boolean responseToEvents = false;
	/**
	 * Event list checked with contains(",name,"), so each name must sit between commas; for
	 * example ",save," does not match inside ",beforesave," because that text has "e" before
	 * "save".
	 */
	protected String eventName;
	
	public WorkflowLinkInput(Connection conPlat,String objectId) throws Err
	{
		super(objectId);
		title = "模块"; 
		//加载定制信息
		program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		if(program==null)
		{
			// Construction stops here, so no main or sub inputs exist for an object whose
			// definition cannot be loaded.
			throw new Err(Err.DEFINED_ERROR,"当前模块（ID：{0}）定制信息丢失",new String[]{objectId},"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		}
		lname = program.getTitle();
		//加载主表
		main = new WorkflowInput(conPlat,objectId);
		//加载从表
		LinkPrograme[] linkProgrames = program.getLinkProgrames();
		// One WorkflowSubInput per linked program, in the order the definition returns them; an
		// empty link list leaves a zero-length sub array.
		sub = new WorkflowSubInput[linkProgrames.length];
		for(int i=0;i<linkProgrames.length;i++)
		{
			sub[i] = new WorkflowSubInput(objectId,
					linkProgrames[i].getTableId(),
					linkProgrames[i].getTitle(),
					lname,
					program.getTabId(),
					linkProgrames[i].getIndex(),
					linkProgrames[i].isSameLevel(),
					linkProgrames[i].getRenderType(),
					linkProgrames[i].isNotNull(),
					linkProgrames[i].isCollapsible(),
					linkProgrames[i].isCollapsed(),
					linkProgrames[i].getHeight(),
					linkProgrames[i].getCtrlId(),
					linkProgrames[i].getWidgetId(),
					linkProgrames[i].getWidgetType(),
					linkProgrames[i].getDirId(),
					linkProgrames[i].getWidgetWidth(),
					linkProgrames[i].getWidgetHeight()
			);
		}
		/**
		 * 绑定事件
		 */
		this.eventName=ProgramEvent.loadProgramEvent(conPlat,this.objectId,program.getEventName().trim());
		// Events are enabled only when the loaded event list is non-empty; the event name read
		// from the program is trimmed before lookup.
		this.responseToEvents = this.eventName.length()>0;
	}
	
	public void initialize(Param param) throws Err
	{
		// Runs the inherited initialization before the event flags of main are read.
		super.initialize(param);	
		//主Table有绑定事件
		WorkflowInput workflowInput = (WorkflowInput)main;
		// When the main table has its own events bound, they are switched off there and taken over
		// by this link, so each event is handled here once rather than by both main and the link.
		if (workflowInput.responseToEvents){
			//注销主表事件
			workflowInput.responseToEvents = false;
			this.responseToEvents = true;
			this.eventName = workflowInput.eventName;
		}
	}
	
	protected Program getProgram()
	{
		return program;
	}	
	
	/**
	 * @see com.drariria.ui.core.linkinput.AbstractLinkInput#save(com.drariria.ui.core.utils.Param)
	 * 
	 * ProgramEvent:beforesave
	 * ProgramEvent:save
	 */
	public void save(Param param) throws Err
	{
		// Read before any event or save work, because the Workflow built from it is also used by
		// the audit branch below.
		String user_id = param.getString("userId");
		Workflow wf = new BasicWorkflow(user_id);
		//流程Action
		String action = param.getStr("action");		
		String programType = param.getStr("programType");
		long entryID = param.getLong("entryId",-1);
		param.set("action",action);
		boolean success = true;
		// A before-save handler that returns false ends save quietly: nothing is written and no
		// later step runs.
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",beforesave,")){
			if(!ProgramEvent.fire(new Event("beforesave",this,param))) return;
		}
		try
		{			
		    WorkflowLinkSave linkSave = new WorkflowLinkSave(param,main,(WorkflowSubInput[])sub,this);			
			linkSave.save(param);						
		}catch (Exception e)
		{
			// A failed save is printed, recorded in success and rethrown, so the audit step and
			// the "save" event never run after a failure.
			success = false;
			e.printStackTrace();
			throw Err.parse(e);
		}
						
		// Audit runs only after a successful save; only flowType 0 has workflow steps, so any
		// other flowType, including the -1 default when absent, saves without touching the
		// workflow.
		if(action.equals("%auditAndSave")&&success)
		{
			try {
			    int flowType = param.getInt("flowType",-1);			    
				if(flowType==0)	//常规模式
				{
					// Order matters: mkWorkFlow puts PropertySet, Workflow and entryId into param,
					// processTitle needs the entry's token, and afterSave reads the objects
					// mkWorkFlow stored.
					mkWorkFlow(param,entryID);
					processTitle(param);
					wf.changeEntryState(entryID,WorkflowEntry.ACTIVATED);
					afterSave(param);
					WorkflowUtils.doAction(param);
				}
			} catch (InvalidEntryStateException e) {
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			} catch (WorkflowException e) {
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			}
		  
		}
		// The save event fires only after the save and any audit step have succeeded, since
		// failures above throw.
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",save,")){
			ProgramEvent.fire(new Event("save",this,param));
		}
		
	}
	/**
	 * 上传
	 */
	public JSONPart upload(Param param) throws Err
	{
		return super.upload(param);
	}

	/**
	 * Same flow as save with these differences: the before-update event result is not checked, and
	 * the audit step skips processTitle, the flowType test and WorkflowUtils.doAction.
	 */
	public void update(Param param) throws Err
	{
		long entryId = param.getLong("entryId",-1);
		String action = param.getStr("action");
		String user_id = param.getStr("userId");
		Workflow wf = new BasicWorkflow(user_id);
		param.set("action", action);
		
		String programType = param.getString("programType");
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",beforeupdate,")){
			ProgramEvent.fire(new Event("beforeupdate",this,param));
		}
		//标识是否更新成功
		boolean success = true;
		try
		{	
		    WorkflowLinkSave linkSave = new WorkflowLinkSave(param,main,(WorkflowSubInput[])sub,this);
			linkSave.update(param);						
		}catch(Exception e)
		{
			success = false;			
			// Like save, a failed update is rethrown, so the audit step and the "update" event
			// never run after a failure.
			throw Err.parse(e);
		}
		// The success flag is always true here, because the catch above rethrows.
		if(action.equals("%auditAndSave") && success)
		{
			try
			{
				mkWorkFlow(param, entryId);
				// Activation comes after mkWorkFlow so that afterSave still finds the PropertySet
				// and Workflow in param.
				wf.changeEntryState(entryId,WorkflowEntry.ACTIVATED);				
				afterSave(param);
				
			}catch (InvalidEntryStateException e)
			{
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			}catch (WorkflowException e)
			{				
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			}			
		}
		
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",update,")){
			ProgramEvent.fire(new Event("update",this,param));
		}
		
	}

	/**
	 * Removes the draft rows of the current record from data_store in one transaction; the
	 * workflow entry itself is not changed here.
	 */
	public void delete(Param param)	throws Err 
	{
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",beforedelete,")){
			if(!ProgramEvent.fire(new Event("beforedelete",this,param))) return;
		}
		
		Connection conWork = param.getConnection("work");
		long entryId = param.getLong("entryId",-1);
		String instanceId = param.getStr("instanceId");		
		String userId = param.getString("userId");
		String dataId = param.getString("dataId");
		Workflow wf = new BasicWorkflow(userId);
		String workflowToken = "";
		// With no entry yet (entryId -1) the token comes from RandomStore under
		// "instanceId::userId"; otherwise the entry's PropertySet supplies it, and an absent token
		// stays "".
		if(entryId==-1) 
		{
			RandomStore randomStore = RandomStore.getInstance();
			String key = instanceId+"::"+userId;
			workflowToken = randomStore.getRandom(conWork,key);
		} else
		{
			PropertySet ps = wf.getPropertySet(entryId);			
			if(ps.getString("workflowToken")!=null)
			{				
					workflowToken = ps.getString("workflowToken");
			}		
		}
	   
		try {
			// Auto-commit is turned off so the delete is committed or rolled back as a whole.
			conWork.setAutoCommit(false);
			// The OR deletes both the main row (table_id and data_id) and the sub-table rows whose
			// parent is that row, limited to this instance and token.
			String sql = "delete from $[work].data_store where instance_id=? and random_string=? and ((table_id=? and data_id=?) or (parent_table=? and parent_key=?))";
			String[] params = new String[6];
			params[0] = instanceId;
			params[1] = workflowToken;
			params[2] = main.getTableId();
			params[3] = dataId;
			params[4] = main.getTableId();
			params[5] = dataId;
			conWork.exec(sql,params);
			
			conWork.commit();
		} catch (Exception e) {
			try
			{
				// A rollback failure is ignored so that the original error is the one rethrown.
				conWork.rollback();
			} catch (Exception ee)
			{
			}
			throw Err.parse(e);
		} finally {
			try
			{
				// The finally block puts the shared work connection back in auto-commit mode
				// whether the delete succeeded or failed.
				conWork.setAutoCommit(true);
			} catch (Exception e)
			{
			}
		}
		
		// The delete event fires only after a successful commit.
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",delete,")){
			ProgramEvent.fire(new Event("delete",this,param));
		}
	}

	public JSONPart getModel(Param param) throws Err 
	{
		JSONPart ret = new JSONPart();
				
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",beforegetmodel,")){
			boolean result = ProgramEvent.fire(new Event("beforegetmodel",this,ret,param));
			// A before-getmodel handler returning false makes the method return the still-empty
			// JSONPart without loading the model.
			if(!result){
				return ret;
			}				
		}
		
		// ret is replaced here, so anything a before-getmodel handler put into the first JSONPart
		// is not returned.
		ret = super.getModel(param);  
		// labelWidth is added only when it differs from 140; upperHeight is always added.
		if(program.getLabelWidth()!=140){
			ret.join("labelWidth", program.getLabelWidth());
		}
		ret.join("upperHeight", program.getUpperHeight());
		
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",getmodel,")){
			ProgramEvent.fire(new Event("getmodel",this,ret,param));
		}
		
		return ret;
	}
	
	//设置PropertySet
	private void mkWorkFlow(Param param,long entryID) throws Err
	{
		// Builds a fresh Workflow for the request user and looks up the entry's PropertySet; any
		// lookup failure becomes an Err with the stack trace printed.
		PropertySet ps = null;
		Workflow wf = new BasicWorkflow(param.getString("userId"));
		try
		{
			ps = wf.getPropertySet(entryID);
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new Err(Err.CODE_ERROR,"找不到工作流对应的PropertySet");
		}		
		param.set("PropertySet",ps);
		param.set("Workflow",wf);
		// entryId is written back so later helpers read the same id from param.
		param.set("entryId",entryID);
	}
	
	/**
	 * Completes an audit: consumes the PropertySet and Workflow that mkWorkFlow stored, clears the
	 * RandomStore token, copies form data into the PropertySet and then performs the workflow
	 * action.
	 */
	private void afterSave(Param param)
	{
		PropertySet ps = (PropertySet)param.shift("PropertySet");
		Workflow wf = (Workflow)param.shift("Workflow");
		
		String comment = param.getStr("comment");
		long entryID = param.getLong("entryId",-1);
		int actionId = param.getInt("actionId",0);
		
		String userId = param.getString("userId");
		String instanceId = param.getStr("instanceId");
		try
		{
			Connection conWork = param.getConnection("work");
			RandomStore randomStore = RandomStore.getInstance();
			String key = instanceId+"::"+userId;
			// The token key is removed before the action runs, so later lookups for this instance
			// and user no longer find it in RandomStore.
			randomStore.remove(conWork, key);

			// Export fields, data id and tab_id are recorded only when the program is the main
			// one.
			if(program.isMain())
			{
				if (param.getString("exportItem") != null)
				{
					ps.setString("exportItem",param.getString("exportItem"));
				}
				// A non-empty dataId wins; newDataId is used only when dataId is null or "".
				if (param.getString("dataId") != null && !param.getString("dataId").equals(""))
				{
					ps.setString("dataId", param.getString("dataId"));
				}else if(param.getString("newDataId") != null){
					ps.setString("dataId", param.getString("newDataId"));
				}
				if (param.getString("exportTab") != null)
				{
					ps.setString("exportTab",param.getString("exportTab"));
				}
				if (param.getString("exportData") != null)
				{
					ps.setString("exportData",param.getString("exportData"));
				}
				ps.setString("tab_id",String.valueOf(main.getTableId()));
			}
			
			// actionId defaults to 0, which means no workflow action is taken; an empty comment
			// selects the call without a comment argument.
			if (actionId != 0)
			{
				if (comment.equals(""))
				{
					wf.doAction(entryID,actionId,null);
					
				}else wf.doAction(entryID,actionId,null,comment);				
		    }		
			
		} catch (InvalidActionException e)
		{
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		} catch (InvalidRoleException e)
		{
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		} catch (InvalidInputException e)
		{
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		} catch (InvalidEntryStateException e)
		{
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		} catch (WorkflowException e)
		{
			throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
		}	
		
	}	
	
	public JSONPart getDefault(Param param) throws Err
	{
		// jp is still null when passed to the before-getdefault event, and that event's result is
		// not checked.
		JSONPart jp = null;
		
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",beforegetdefault,")){
			ProgramEvent.fire(new Event("beforegetdefault",this,jp,param));
		}
		
		long entryId = param.getLong("entryId",-1);
		Workflow wf = new BasicWorkflow(param.getString("userId"));
		
		String instanceId = param.getStr("instanceId");
		if(!instanceId.equals(""))
		{
			String flowType = param.getStr("flowType");
			// With an instance and an existing entry, each available action whose meta attribute
			// pageStart is "true" (any case) is executed, but only when flowType is "2".
			if(entryId!=-1)
			{
				int[] actions = wf.getAvailableActions(entryId,null);
				WorkflowDescriptor wd = wf.getWorkflowDescriptor(instanceId);
				for(int i=0;i<actions.length;i++)
				{
					Map attrMap = wd.getAction(actions[i]).getMetaAttributes();
					String pageStart = "false";
					if(attrMap.containsKey("pageStart"))
					{
						pageStart = attrMap.get("pageStart").toString();
					}
					if(pageStart.equalsIgnoreCase("true"))
					{
						try
						{
							if(flowType.equals("2"))
							{
								wf.doAction(entryId,actions[i],Collections.EMPTY_MAP);
							}							
						} catch (Exception e)
						{
							// A failing pageStart action is printed and the loop continues with
							// the next action.
							e.printStackTrace();
						}				
					}
				}
			}
		}

		// The default data always comes from the inherited getDefault, whatever the workflow steps
		// above did.
		jp = super.getDefault(param);
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",getdefault,")){
			ProgramEvent.fire(new Event("getdefault",this,jp,param));
		}
		
		return jp;
	}

	/**
	 * Sets the entry title from data_store and fills an empty dataId; the returned table id is not
	 * used by its callers.
	 */
	private String processTitle(Param param)
	{
		String instanceId = param.getStr("instanceId");
		param.set("instanceId", instanceId);
		param.set("dataId",param.getStr("dataId"));
		Connection conWork = param.getConnection("work");
		String userId = param.getString("userId");
		long entryId = param.getLong("entryId",-1);
		String workflowToken = "";
		Workflow wf = new BasicWorkflow(param.getString("userId"));
		// Unlike delete, the token is taken from the PropertySet first and from RandomStore only
		// when the PropertySet has none.
		PropertySet ps = wf.getPropertySet(entryId);
		if(ps.getString("workflowToken")!=null)
		{
			workflowToken = ps.getString("workflowToken");
		} else
		{
			RandomStore randomStore = RandomStore.getInstance();
			String key = instanceId+"::"+userId;
			workflowToken = randomStore.getRandom(conWork,key);			
		}
		String sql = "select title from $[work].data_store where instance_id=? and random_string=? and title is not null";
		String[] params = new String[2];
		params[0] = instanceId;
		params[1] = workflowToken;		
		// Only the first matching row is used; with no titled row the wfentry title is left
		// unchanged.
		String[] titles = conWork.getRow(sql, params);
		if(titles!=null)
		{
			conWork.exec("update $[work].wfentry set title=? where id=?",new String[]{titles[0],String.valueOf(entryId)});			
		}
		// An empty dataId is filled with the data_id of this instance's row for the main table, if
		// such a row exists.
		if(param.getStr("dataId").equals(""))
		{
			params = new String[3];
			params[0] = instanceId;
			params[1] = workflowToken;
			params[2] = getTableId();
			sql = "select data_id from $[work].data_store where instance_id=? and random_string=? and table_id=?";
			String[] datas = conWork.getRow(sql, params);
			if(datas!=null)
			{
				param.set("dataId",datas[0]);
			}
		}
		return main.getTableId();
	}
	
	/**
	 * 重用Audit功能
	 *
	 */
	public JSONPart getData(Param param) throws Err
	{
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
		String instanceId = param.getStr("instanceId");
		param.set("instanceId", instanceId);
		param.set("dataId",lanbeza.getStr("dataId"));
		Connection conWork = lanbeza.getConnection("work");
		String action = lanbeza.getStr("action");
		long entryId = lanbeza.getLong("entryId",-1);
		
		Workflow wf = new BasicWorkflow(param.getString("userId"));
		if(action.equals("%audit"))
		{
			JSONPart jp = null;
			try
			{
				int flowType = lanbeza.getInt("flowType",-1);
				if(flowType==0)	//常规模式
				{
					mkWorkFlow(param,entryId);	
					processTitle(param);				
					wf.changeEntryState(entryId,WorkflowEntry.ACTIVATED);
					afterSave(param);
				} 
			}catch (InvalidEntryStateException e)
			{
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			}catch (WorkflowException e)
			{				
				throw new Err(Err.CODE_ERROR, "工作流操作失败：" + e.getMessage());
			}			
			// The audit branch returns null; its result is the side effects on the workflow entry.
			return jp;			
		}
		
		
		if(action.equals("%dataload"))	//输入框数据加载
		{
			JSONPart jp = null;
			
			String programType = param.getStr("programType");
			if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",beforegetdata,")){
				boolean result = ProgramEvent.fire(new Event("beforegetdata",this,jp,param));
				if(!result){
					return jp;
				}								
			}
			
			if(program.isMain())
			{
				PropertySet ps = wf.getPropertySet(entryId);
				// "" and "-999999" are both replaced by the dataId stored in the entry's
				// PropertySet.
				if(param.get("dataId").equals("")||param.get("dataId").equals("-999999"))
				{
					param.set("dataId", ps.getString("dataId"));
				}
				param.set("workflowToken",ps.getString("workflowToken"));	
			}
			// The work connection from lanbeza is added to param before WorkflowLinkSave is built
			// from param.
			param.addConnection("work", conWork);
			WorkflowLinkSave linkSave = new WorkflowLinkSave(param,main,(WorkflowSubInput[])sub,this);			
			linkSave.load(param);
			
			if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",getdata,")){
				ProgramEvent.fire(new Event("getdata",this,jp,param));
			}						
			
			// The dataload branch always returns null, since jp is never assigned after the load.
			return jp;
		}
		
		PropertySet ps = wf.getPropertySet(entryId);
		if(param.get("dataId").equals("")||param.get("dataId").equals("-999999"))
		{
			param.set("dataId", ps.getString("dataId"));
		}
		
		int flowType = lanbeza.getInt("flowType",-1);	
		int stepId = lanbeza.getInt("stepId",0);
		
		// flowType 4 with stepId -1 returns the inherited data at once, skipping the workflow
		// token and both getdata events.
		if(flowType==4&&stepId==-1) //预览
		{
			return super.getData(param);																					
		}
			
		param.set("workflowToken",ps.getString("workflowToken"));			
		param.addConnection("work", conWork);	
						
		String programType = param.getStr("programType");
		JSONPart jp = null;
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",beforegetdata,")){
			boolean result = ProgramEvent.fire(new Event("beforegetdata",this,jp,param));
			if(!result){
				return jp;
			}					
		}
		
		WorkflowLinkGet linkGet = new WorkflowLinkGet(main,(WorkflowSubInput[])sub);
		// An empty JSONObject is put under "result" in param before WorkflowLinkGet reads the
		// data.
		param.put("result", new JSONObject());
		try
		{			
		    jp = linkGet.getData(param);
			if (program.isToCreateWithoutData())
			{
				// Marks the result when the program allows creating a record without data.
				jp.join("NoDatatoCreate", true);
			}
		} catch (Err e)
		{
			throw e;
		}	
		
		if(programType.equals("WorkflowLinkInput")&&responseToEvents&&eventName.contains(",getdata,")){
			ProgramEvent.fire(new Event("getdata",this,jp,param));
		}		
		
		return jp;																		
	}
	
	public String getTableId()
	{
		return main.getTableId();
	}
	
	//注销绑定的事件
	public void destroy(Param param){
		// The events are unregistered under this object's id only if this link responds to events,
		// including those taken over from main in initialize.
		if(responseToEvents){
			ProgramEvent.unRegisterProgramEvent(this.objectId, eventName);
		}
		super.destroy(param);
	}	

	
}
