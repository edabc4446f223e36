/*
 * Builds a combined list-and-input view for one workbench program and wraps the inherited
 * getModel, getData, save, update and delete with optional script events. The constructor creates
 * the list and the input through CustomizeFactory, pairs them, and collects the event names the
 * program subscribes to. Each wrapper fires a before event that can cancel the call, then an after
 * event that sees the result. Events fire only when the request's programType is
 * "ProgramListInput" and the event name appears in eventName.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.list.AbstractList;
import com.drariria.ui.core.listinput.AbstractListInput;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

/*
 ProgramListInput means to using the list and input configured
 in workbench to do something more.
 */
public class ProgramListInput extends AbstractListInput {

	private static final long 	serialVersionUID = 1L;
	/**
	 * Set to true once any event name is known, either from the program definition or from
	 * logEvents. Every wrapper checks this flag before it searches eventName.
	 */
	protected boolean responseToEvents = false;
	protected String eventName;

	public ProgramListInput(Param param, String objectId) throws Err {
		super(objectId);
		Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);

		// The list's table is forced to the program's table before the pair is formed. The list
		// and the input are each destroyed right after creation. LEAVE_EVENT_REGISTRATION is put
		// on param before the input's destroy so that call sees it; the list's destroy runs
		// without it.
		AbstractList list = (AbstractList) CustomizeFactory.getCustomizeObject(param, "ProgramList", objectId);
		list.setTableId(prg.getTabId());
		list.destroy(param);

		AbstractInput input = (AbstractInput) CustomizeFactory.getCustomizeObject(param, "ProgramInput", objectId);
		param.put("LEAVE_EVENT_REGISTRATION", true);
		input.destroy(param);

		this.setListInput(list, input);
		// The combined table id is taken from the input, not from the list.
		tableId = input.getTableId();
		 
		Connection conPlat = param.getConnection("plat");
		this.eventName = ProgramEvent.loadProgramEvent(conPlat,this.objectId,prg.getEventName().trim());
		this.responseToEvents = this.eventName.length() > 0;
		// Commas at both ends let the contains checks find the first and last names too. For
		// example, "save,update" becomes ",save,update,", so both ",save," and ",update," match;
		// without the outer commas neither would.
		if(this.responseToEvents) {
			this.eventName = "," + this.eventName + ",";
		}
		// The logEvents result is appended without wrapping. A non-empty result turns
		// responseToEvents on even when the program defined no events.
		this.eventName += ProgramEvent.logEvents(param, objectId);
		if(this.eventName.length() > 0) {
			this.responseToEvents = true;
		}
	}

	public JSONPart getModel(Param param) throws Err {
		String programType=param.getStr("programType");
		JSONPart jpart = new JSONPart();
		// When the beforegetmodel handler returns false, the empty part is returned and the
		// inherited model is never built; getData follows the same pattern.
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",beforegetmodel,") && !ProgramEvent.fire(new Event("beforegetmodel", this, jpart, param)) ) {
			return (jpart);
		}		
		jpart = super.getModel(param);		
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",getmodel,") ) {
			ProgramEvent.fire(new Event("getmodel", this, jpart, param));
		}		
		return (jpart);
	}

	public JSONPart getData(Param param) throws Err {
		JSONPart jp = new JSONPart();
		String programType=param.getStr("programType");
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",beforegetdata,") && !ProgramEvent.fire(new Event("beforegetdata", this, jp, param)) ) {
			return (jp);
		}
		jp = super.getData(param);
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",getdata,") ) {
			ProgramEvent.fire(new Event("getdata", this, jp, param));
		}
		return (jp);
	}

	public void save(Param param) throws Err {
		String programType=param.getStr("programType");
		// save, update and delete follow the same pattern without a result part. A false from the
		// before event skips both the inherited operation and its after event.
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",beforesave,") && !ProgramEvent.fire(new Event("beforesave", this, param)) ) {
			return ;
		}
		super.save(param);
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",save,") ) {
			ProgramEvent.fire(new Event("save", this, param));
		}
	}

	public void update(Param param) throws Err {
		String programType=param.getStr("programType");
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",beforeupdate,") && !ProgramEvent.fire(new Event("beforeupdate", this, param)) ) {
			return ;
		}
		super.update(param);
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",update,") ) {
			ProgramEvent.fire(new Event("update", this, param));
		}
	}

	public void delete(Param param) throws Err {
		String programType=param.getStr("programType");
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",beforedelete,") && !ProgramEvent.fire(new Event("beforedelete", this, param)) ) {
			return ;
		}
		super.delete(param);
		if( programType.equals("ProgramListInput") && responseToEvents && eventName.contains(",delete,") ) {
			ProgramEvent.fire(new Event("delete", this, param));
		}
	}

	public void saveProfile(Param param) {
		// Stores the client's field string per user, under the category ProgramListInput and this
		// program's id.
		UserData.set(param.getString("userId"), "ProgramListInput", objectId, param.getStr("fields"));
	}

	@Override
	public void destroy(Param param) {
		// Only the list is destroyed here, not the input.
		list.destroy(param);
	}
}
