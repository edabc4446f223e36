/*
 * Serves a BI portlet program. initialize builds a stored model from the portlet's layout, the
 * program title and any form-level JavaScript extension events, and getModel returns a copy of it
 * with the user's buttons added. Script events named in the program wrap getModel, and the before
 * event can stop it. initialize must run before getModel, because model stays null until then, and
 * it also stays null when the portlet has no layout.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.bi.Portalet;
import com.drariria.bi.PortaletFactory;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramPortlet implements CustomizeObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Built by initialize and reused by each later getModel call; getModel copies it and never
	 * adds buttons to it.
	 */
	public JSONPart model = null;
	protected String objectId = "0";
	protected boolean responseToEvents = false;
	protected String eventName;

	public ProgramPortlet(Connection conPlat, ObjectNode node) {
		this.objectId = node.getId();
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, this.objectId);
		this.eventName = ProgramEvent.loadProgramEvent(conPlat,this.objectId,prg.getEventName().trim());
		this.responseToEvents = this.eventName.length() > 0;
		if(this.responseToEvents) {
			this.eventName = "," + this.eventName + ",";
		}
	}

	@Override
	public JSONPart getData(Param param) throws Err {
		return (null);
	}

	@Override
	public String getLocalLink() {
		return null;
	}

	@Override
	public JSONPart getModel(Param param) throws Err {
		JSONPart jp = new JSONPart();
		
		// On a veto the stored model is returned as is, without the button array. The getmodel
		// event also receives the stored model, not the copy being returned.
		if( this.responseToEvents && this.eventName.contains(",beforegetmodel,") && !ProgramEvent.fire(new Event("beforegetmodel", this, this.model, param)) ) {
			return (this.model);
		}
		
		jp.join(this.model);
		JSONValue jval = ButtonFactory.getJson(param.getConnection("plat"), this.objectId, param.getString("userId"));
		if(jval != null) {
			// The button JSON is reparsed from its string form and added only when ButtonFactory
			// returns a value.
			jp.join("buttonArray", new JSONValue(jval.toString()));
		}

		if( this.responseToEvents && this.eventName.contains(",getmodel,") ) {
			ProgramEvent.fire(new Event("getmodel", this, this.model, param));
		}
		
		return (jp);
	}

	@Override
	public String getObjectId() {
		return (this.objectId);
	}

	@Override
	public void initialize(Param param) throws Err {
		Connection conPlat= param.getConnection("plat");
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, this.objectId);
		PortaletFactory PF = PortaletFactory.getInstance();
		Portalet portalet = PF.getPortalet(conPlat, prg.getPortletId());
		Object layOut = portalet.getLayOut();
		if (layOut != null) {
			this.model = new JSONPart();
			this.model.append("layout", layOut.toString());
			this.model.join("title", prg.getTitle());
			// Extension events are read only when JSExtend has definitions for this object id.
			if (JSExtend.getInstance().hasDefined(String.valueOf(this.objectId))) {
				this.appendModelEvents(param, conPlat, this.model);
			}
		}
	}

	protected void appendModelEvents(Param param, Connection conPlat, JSONPart fixed) throws Err {
		// Rows come from prg_jsext for this object. Only rows whose field_name is "0" are treated
		// as form-level and parsed as FormPanel events; the others are skipped here. The events
		// key is added only when at least one handler was parsed.
		Object[][] enventBody = conPlat.getLarges(
			"select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?",
			new String[] { String.valueOf(this.objectId) }
		);
		JSONObject formEvent = new JSONObject();
		try {
			for(int i = 0; i < enventBody.length; i++) {
				if(enventBody[i][0].toString().equals("0")) {
					CtrlEvent.parseEventBody(enventBody[i], CtrlEvent.isUserDefine("FormPanel", (String)enventBody[i][1]), CtrlEvent.getEvent("FormPanel", (String)enventBody[i][1]), formEvent);
				}
			}
			if(formEvent.length() > 0) {
				fixed.join("events", formEvent);
			}
		} catch(JSONException e) {
			// A JSON parse failure is rethrown as a defined Err that carries guidance steps for
			// the user.
			throw new Err(Err.DEFINED_ERROR, "自定义事件解析错误", null, e, "<ol><li>1、返回应用管理->模块设计，点击js扩展。</li><li>2、查看语法</li></ol>");
		}
	}

	@Override
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		return (CoreUtils.programLocalize(this.objectId, t, true, json));
	}

	@Override
	public void destroy(Param param) {
		// Removes this program's entry from CustomizeFactory's cache instead of clearing any local
		// state.
		CustomizeFactory.removeFromCache(this.objectId);
	}

}
