/*
 * Builds a combined list-and-input component from the "WorkflowList" and "WorkflowInput"
 * customized objects registered under one objectId, and wraps getModel, getData, save, update and
 * delete with optional program events. The constructor loads the event names configured for the
 * program. Event handling is switched on only when that list is non-empty. Each operation fires
 * its "before" event ahead of the parent call and its plain-named event after it, but only when
 * the request's "programType" parameter equals "WorkflowListInput". For reads, a false "before"
 * result returns an empty JSONPart without calling the parent.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.list.AbstractList;
import com.drariria.ui.core.listinput.AbstractListInput;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class WorkflowListInput extends AbstractListInput{
	

	private static final long serialVersionUID = 1L;
	
	//Boolean值：是否会处理事件
    protected boolean responseToEvents = false;
    /**
     * Configured event names wrapped in commas, so a contains(",name,") test matches whole names
     * only; it is set only in the constructor.
     */
    protected String eventName;
	
	public  WorkflowListInput(Param param,String objectId) throws Err  {
		super(objectId);
		//-----------------------------------------送入父类属性--------------------------------------------
		AbstractList list = (AbstractList) CustomizeFactory.getCustomizeObject(param, "WorkflowList", objectId);
		 list.destroy(param);
		 AbstractInput input = (AbstractInput) CustomizeFactory.getCustomizeObject(param, "WorkflowInput", objectId);
		 input.destroy(param);
	     setListInput(list, input);
		//设置tableId 
	     this.tableId = input.getTableId();
	    
	     Connection conPlat = param.getConnection("plat");
	     //---------------------------------------送入事件方式部分---------------------------------------------
	     Program prg=ProgramFactory.getInstance().getProgram(conPlat, objectId) ;
	     // A missing program definition aborts construction with a user-facing Err.
	     if(prg==null){
	    	 throw new  Err( Err.DEFINED_ERROR,"当前模块（ID：{0}）定制信息丢失", new String[]{objectId},"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
	     }
	     
	     eventName=ProgramEvent.loadProgramEvent( conPlat,this.objectId,prg.getEventName().trim());
	     if (eventName.length() > 0) {
			responseToEvents = true;
			// For example "beforesave,save" becomes ",beforesave,save,", so contains(",save,") is
			// true while contains(",beforegetmodel,") stays false.
			eventName = new StringBuilder(",").append(eventName).append(",").toString();
	    }
	}
	
	@Override
	public JSONPart getModel(Param param) throws Err
	{
		String programType = param.getStr("programType");
		JSONPart jpart=new JSONPart();
		// Events fire only for this program type; the same object asked with another programType
		// behaves like the plain parent.
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",beforegetmodel,"))
			{
				// The handler gets the still-empty jpart, so whatever it writes there is what the
				// caller receives when fire returns false.
				Event e = new Event("beforegetmodel", this,jpart, param);
				if(!ProgramEvent.fire(e)) 
				{
					return jpart;
				}
			}
		}
		// jpart is replaced by the parent's result, so anything a beforegetmodel handler wrote is
		// dropped when the event lets the call proceed.
		jpart = super.getModel(param);
		
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",getmodel,"))
			{
				// The after event sees the final model and may change it in place; its boolean
				// result is ignored.
				ProgramEvent.fire(new Event("getmodel", this,jpart, param));
			}
		
		}
    	return jpart;
	}

	@Override
	public JSONPart getData(Param param) throws Err
	{
		JSONPart jp=new JSONPart();
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",beforegetdata,"))
			{
				Event e = new Event("beforegetdata", this,jp, param);
				boolean result=ProgramEvent.fire(e);
				if(!result) 
				{
					return jp;
				}
			}
		}
		// As in getModel, a beforegetdata handler that returns true has its jp content discarded
		// here.
		jp=super.getData(param);
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if (eventName.contains(",getdata,")){
				ProgramEvent.fire(new Event("getdata",this,jp, param));
			}
		
		}
		return jp;
	}

	@Override
	public void save(Param param) throws Err {
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",beforesave,"))
			{
				// A false result from beforesave or beforedelete cancels the write; that of
				// beforeupdate is ignored.
				if(!ProgramEvent.fire(new Event("beforesave",this, param))) return;
			}
		}
		super.save(param);
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",save,")) 
			{
				// Fired only after super.save returns normally; an Err from the parent skips this
				// event.
				ProgramEvent.fire(new Event("save", this, param));
			}
		}
	}

	@Override
	public void update(Param param) throws Err {
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",beforeupdate,"))
			{
				ProgramEvent.fire(new Event("beforeupdate", this, param));
			}
		}
		super.update(param);
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",update,")) 
			{
				ProgramEvent.fire(new Event("update", this, param));
			}
		}
	}

	@Override
	public void delete(Param param) throws Err {
		String programType = param.getStr("programType");
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",beforedelete,"))
			{
				if(!ProgramEvent.fire(new Event("beforedelete", this, param))) return;
			}
		}
		super.delete(param);
		if(programType.equals("WorkflowListInput") && responseToEvents)
		{
			if(eventName.contains(",delete,")) 
			{
				ProgramEvent.fire(new Event("delete", this, param));
			}
		}
	}
	}
