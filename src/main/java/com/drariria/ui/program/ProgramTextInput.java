/*
 * Implements an input control backed by a Program definition that the constructor loads. It wraps
 * the inherited model, data, default, delete, save and update operations with optional before and
 * after hooks fired through ProgramEvent. A hook fires only when the request's programType is
 * ProgramInput, responseToEvents is true and the event list contains the hook name. A false return
 * from a before hook cancels the operation, except in update. createInputModel can extend the
 * event list, and destroy unregisters it.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;

public class ProgramTextInput extends AbstractInput {

	/**
	 * ProgramTextInput:<br />
	 * ID-- ProgramInput<br />
	 * Name-- 自定义控件<br />
	 * Note-- 自定义控件<br />
	 */
	private static final long serialVersionUID = 1L;
	protected ProgramTextInput subInput=null;
	/**
	 * Set in the constructor when the loaded event list is non-empty, and switched on again in
	 * createInputModel if logged events make the list non-empty; while false no hook fires and
	 * destroy leaves registrations alone.
	 */
	public boolean responseToEvents = false;
	/**
	 * Hook names are matched with contains(",name,"), so a name fires its hook only if commas
	 * bound it on both sides in this string.
	 */
	public String eventName;
	
	/**
	 * Loads the Program for objectId and throws a descriptive Err when none exists, then takes
	 * lname from its title, resolves its event list through ProgramEvent and binds its table id.
	 */
	public ProgramTextInput(Connection conPlat, String objectId) throws Err {
		super(objectId);
		title = "模块";
		Program program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		if (program == null) {
			throw new Err(Err.DEFINED_ERROR, "当前模块（id：{0}）定制信息丢失", new String[] { objectId }, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		}
		lname = program.getTitle();
		eventName=ProgramEvent.loadProgramEvent(conPlat, this.objectId, program.getEventName().trim());
		responseToEvents = (eventName.length()>0);//若eventName长度不为0，则响应事件处理
		setTableId(program.getTabId());
	}

	/**
	 * The model starts null, so a beforegetmodel hook that returns false makes this method return
	 * null.
	 */
	@Override
	public JSONPart getModel(Param param) throws Err {
		JSONPart model=null;
		String programType=param.getStr("programType");
		if(programType.equals("ProgramInput")){
			if(responseToEvents && eventName.contains(",beforegetmodel,")){
				if(!ProgramEvent.fire(new Event("beforegetmodel",this,model,param))) return model;
			}
		}
		String qualityId = param.getStr("qualityId");
		String pageType = param.getStr("pageType");
		
		String userId = param.getString("userId");
		Connection conPlat = param.getConnection("plat");
		// A per-user saved model wins over every other source; the button array is rebuilt from
		// ButtonFactory rather than taken from the saved text.
		if (UserData.has(userId, "ProgramInput", objectId)) {
			try {
				String data = UserData.get(userId, "ProgramInput", objectId);
				model = new JSONPart(data);
				model.join("buttonArray", ButtonFactory.getJson(conPlat, objectId, userId));
			} catch (Exception e) {
				// An unreadable saved entry is deleted so later calls fall through to the other
				// sources; this call keeps model null and passes null to the getmodel hook.
				UserData.delete(userId, "ProgramInput", objectId);
			}
		} else if (!qualityId.equals("")&&pageType.equals("edit")) {
			ProgramInputQualityDefine qiud=ProgramInputQualityDefine.getInstance();
			model = new JSONPart(qiud.getDefined(param, this, conPlat));
			model.join("buttonArray", ButtonFactory.getJson(conPlat, objectId, userId));
		} else {
			model = super.getModel(param);
		}
		
		if(programType.equals("ProgramInput")){
			if(responseToEvents && eventName.contains(",getmodel,")){
				ProgramEvent.fire(new Event("getmodel",this,model,param));
			}
		}
		return model;
	}

	/**
	 * Runs ProgramInputGet against a fresh result object placed in param; a beforegetdata hook
	 * returning false makes this return null.
	 */
	@Override
	public JSONPart getData(Param param) throws Err {
		JSONPart jp=null;
		String programType=param.getStr("programType");
		if(programType.equals("ProgramInput")){
			if (responseToEvents && eventName.contains(",beforegetdata,")){
				if(!ProgramEvent.fire(new Event("beforegetdata",this,jp,param))) return jp;
			}
			
		}
		ProgramInputGet ag = new ProgramInputGet(this);
		param.put("result", new JSONObject());
		try {
			jp=ag.getData(param);
		} catch (Err e) {
			// Only error 2163663 is intercepted: when the program allows creation without data, a
			// part holding NoDatatoCreate=true is returned and the getdata hook is skipped; any
			// other error, or that code without the flag, is rethrown.
			if (e.getErrorNumber() == 2163663){
				Program program = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
				if (program.isToCreateWithoutData()) {
					jp=new JSONPart();
					jp.join("NoDatatoCreate",true);
					return jp;
				}
			}
			throw e;
		}

		
		if(programType.equals("ProgramInput")){
			if(responseToEvents && eventName.contains(",getdata,")){
				ProgramEvent.fire(new Event("getdata",this,jp,param));
			}
		}
		return jp;
	}

	/**
	 * Unlike getData, an existing result entry in param is kept and a new one is added only when
	 * absent, so defaults build on what a caller already placed there.
	 */
	@Override
	public JSONPart getDefault(Param param)throws Err {
		JSONPart jp=null;
		String programType=param.getStr("programType");
		if(programType.equals("ProgramInput")){
			if(responseToEvents && eventName.contains(",beforegetdefault,")){
				if(!ProgramEvent.fire(new Event("beforegetdefault",this,jp,param))) return jp;
			}
		}
		ProgramInputGet ag = new ProgramInputGet(this);
		if(!param.containsKey("result")) {
			param.put("result", new JSONObject());
		}
		jp =ag.getDefault(param,getColumns(ag));
		
		if(programType.equals("ProgramInput")){
			if(responseToEvents && eventName.contains(",getdefault,")){
				ProgramEvent.fire(new Event("getdefault",this,jp,param));
			}			
		}
		return jp;
	}

	/**
	 * A false return from beforedelete skips both the inherited delete and the delete hook.
	 */
	@Override
	public void delete(Param param) throws Err {		
		String programType=param.getStr("programType");
		if(programType.equals("ProgramInput")){
			if(responseToEvents && eventName.contains(",beforedelete,")){
				if(!ProgramEvent.fire(new Event("beforedelete",this,param))) return;
			}
		}
		super.delete(param);
		if(programType.equals("ProgramInput")){
			if(responseToEvents && eventName.contains(",delete,")){
				ProgramEvent.fire(new Event("delete",this,param));
			}
		}
		}

	/**
	 * A false return from beforesave skips both the inherited save and the save hook.
	 */
	@Override
	public void save(Param param) throws Err {
		String programType=param.getStr("programType");
		if(programType.equals("ProgramInput")){
			if (responseToEvents && eventName.contains(",beforesave,")){
				if(!ProgramEvent.fire(new Event("beforesave",this,param))) return;
			}
		}		
		super.save(param);
		if(programType.equals("ProgramInput")){
			if (responseToEvents && eventName.contains(",save,")){
				ProgramEvent.fire(new Event("save",this,param));
			}
		}
		
	}

	@Override
	public void update(Param param) throws Err {
		String programType=param.getStr("programType");
		if (programType.equals("ProgramInput")){
			// The beforeupdate result is ignored, so unlike the before hooks of delete and save
			// this one cannot cancel the update.
			if (responseToEvents && eventName.contains(",beforeupdate,"))
				ProgramEvent.fire(new Event("beforeupdate",this,param));
		}
		
		super.update(param);
		//修改表单后，将已有的结论清空
		String qualityId = param.getStr("qualityId");
		// Existing quality results and details for this quality, instance and data id are removed
		// from the database named by the quality_db system property, which is placed into the
		// $[...] table prefix.
		if(!qualityId.equals("")) {
			String instanceId = param.getStr("instanceId");
			String dataId = param.getStr("dataId");
			String resultDb = (String) KingleSystem.getProperty("quality_db");
			try {
				Connection conQualityDb = new Connection(ConnectionManager.currentManager().getConnection(resultDb));
				conQualityDb.exec("delete from $[" + resultDb + "].quality_result where quality_id = ?  and instance_id =?  and export_data = ?", new String[] {qualityId,instanceId,dataId});
				conQualityDb.exec("delete from $[" + resultDb + "].quality_result_detail where quality_id = ?  and instance_id =?  and export_data = ?", new String[] {qualityId,instanceId,dataId});
				conQualityDb.close();
			} catch (SQLException e) {
				// SQL failures are only printed, so the update hook below still runs and update
				// returns normally.
				e.printStackTrace();
			}
		}
		
		if(programType.equals("ProgramInput")){
			if(responseToEvents && eventName.contains(",update,")){
				ProgramEvent.fire(new Event("update",this,param));
			}	
		}
		
	}
	/*
	 * 创建model
	 */
	@Override
	protected void createInputModel(Param param, Connection conPlat) throws Err {		
		// Appends the events returned by ProgramEvent.logEvents to the event list and enables
		// hooks if the combined list is non-empty, before the inherited model is built; then adds
		// the title from lname and possibly a labelWidth entry.
		Program program = ProgramFactory.getInstance().getProgram(conPlat,objectId);
		String eventName = this.eventName;
		this.eventName = eventName + ProgramEvent.logEvents(param, objectId);
		if (this.eventName.length()>0) {
			responseToEvents = true;
		}
		super.createInputModel(param, conPlat);		
		model.join("title", lname);
		// labelWidth is written only when it differs from 140, so a width of 140 leaves no entry
		// in the model.
		if (program.getLabelWidth() != 140) {
			model.join("labelWidth", program.getLabelWidth());
		}
	}
	/**
	 * Unregisters this object's events unless param holds LEAVE_EVENT_REGISTRATION; a null param
	 * counts as lacking it, so registrations are dropped.
	 */
	@Override
	public void destroy(Param param) {
		if(responseToEvents){
			if (param == null || !param.containsKey("LEAVE_EVENT_REGISTRATION")){
				ProgramEvent.unRegisterProgramEvent(this.objectId, this.eventName);
			}
		}
		
		super.destroy(param);
	}
}
