/*
 * Serves a configured program as an input form. It loads the program definition and builds the
 * form model from a user's saved layout, a quality-check definition or the base model. It reads
 * data and defaults through ProgramInputGet, and wraps delete, save and update. Each step fires
 * its before-event and after-event when the request's programType is ProgramInput and eventName
 * names that event; a false before-event result stops the step. Updates tied to a quality check
 * also remove matching rows from the quality result tables.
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

public class ProgramInput extends AbstractInput {

	private static final long serialVersionUID = 1L;

	/**
	 * 事件是否响应标志
	 */
	public boolean responseToEvents = false;

	/**
	 * 事件名称
	 */
	public String eventName;
	
	/**
     * 构造函数
     */
    public ProgramInput(Connection conPlat, String objectId) throws Err {
        super(objectId);
        title="模块";

        Program program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		if (program == null) {
			throw new Err(Err.DEFINED_ERROR, "当前模块（id：{0}）定制信息丢失", new String[] { objectId }, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		}
		lname = program.getTitle();

        // 事件标识
		eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, program.getEventName());
		// A null or empty event list leaves event handling off.
		responseToEvents = eventName != null && (eventName.length() > 0);
		// The form's table comes from the program definition.
		setTableId(program.getTabId()); 
    }
    
    /**
	 * (non-Javadoc).
	 * 
	 * @see com.drariria.ui.core.input.AbstractInput#getModel(com.drariria.ui.core.utils.Param)
	 */
	public JSONPart getModel(Param param) throws Err {
		JSONPart model = null;
		String programType = param.getStr("programType");
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",beforegetmodel,")) {
			// A false beforegetmodel result returns null without building a model.
			if (!ProgramEvent.fire(new Event("beforegetmodel", this, model, param))) {
				return model;
			}
		}
		
		String qualityId = param.getStr("qualityId");
		String pageType = param.getStr("pageType");
		String userId = param.getString("userId");
		Connection conPlat = param.getConnection("plat");
		// 获得用户收藏模型数据
		if (UserData.has(userId, "ProgramInput", this.objectId)) {
			try {
				String data = UserData.get(userId, "ProgramInput", this.objectId);
				model = new JSONPart(data);
				// 加入按钮数据
				model.join("buttonArray", ButtonFactory.getJson(conPlat, this.objectId, userId));
			} catch (Exception e) {
				// A saved model that fails to load or to take the buttons is deleted from user
				// data.
				UserData.delete(userId, "ProgramInput", this.objectId);
			}
		} else if (!qualityId.equals("") && pageType.equals("edit")) {
			ProgramInputQualityDefine qiud = ProgramInputQualityDefine.getInstance();
			model = new JSONPart(qiud.getDefined(param, this, conPlat));
			// 加入按钮数据
			model.join("buttonArray", ButtonFactory.getJson(conPlat, this.objectId, userId));
		} else {
			model = super.getModel(param); // 获得基本JSONObject模型
		}
		// 获得用户收藏模型数据， END
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",getmodel,")) {
			ProgramEvent.fire(new Event("getmodel", this, model, param));
		}
		return model;
	}

    /**
	 * (non-Javadoc)
	 * 
	 * @see com.drariria.ui.core.input.AbstractInput#getData(com.drariria.ui.core.utils.Param)
	 */
	public JSONPart getData(Param param) throws Err {
		JSONPart jp = null;
		String programType = param.getStr("programType");
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",beforegetdata,")) {
			if (!ProgramEvent.fire(new Event("beforegetdata", this, jp, param))) {
				return jp;
			}
		}
		// get data
		ProgramInputGet ag = new ProgramInputGet(this);
		// A fresh result object is placed in the request for the getter to fill.
		param.put("result", new JSONObject());
		try {
			jp = ag.getData(param);
		} catch (Err e) {
			// For this one error number, a program configured to create without data returns a
			// NoDatatoCreate marker instead of failing. Any other error, or a program not so
			// configured, is rethrown.
			if (e.getErrorNumber() == 2163663) {
				Program program = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), this.objectId);
				if (program.isToCreateWithoutData()) {
					jp = new JSONPart();
					jp.join("NoDatatoCreate", true);
					return jp;
				}
			}
			throw e;
		}

		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",getdata,")) {
			ProgramEvent.fire(new Event("getdata", this, jp, param));
		}
		return jp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drariria.ui.core.input.AbstractInput#getDefault(com.drariria.ui.core.utils.Param)
	 */
	public JSONPart getDefault(Param param) throws Err {
		JSONPart jp = null;
		String programType = param.getStr("programType");
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",beforegetdefault,")) {
			if (!ProgramEvent.fire(new Event("beforegetdefault", this, jp, param))) {
				return jp;
			}
		}
		// get default
		ProgramInputGet ag = new ProgramInputGet(this);
		// Keeps a result already present in the request, so defaults are added to it rather than
		// replacing it.
		if (!param.containsKey("result")) {
			param.put("result", new JSONObject());
		}
		jp = ag.getDefault(param, this.getColumns(ag));

		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",getdefault,")) {
			ProgramEvent.fire(new Event("getdefault", this, jp, param));
		}
		return jp;
	}
    
	/**
	 * Delete.
	 * 
	 * @param param
	 *            the param
	 * @throws Err
	 *             the err
	 */
	public void delete(Param param) throws Err {
    	// beforedelete service
		String programType = param.getStr("programType");
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",beforedelete,")) {
			// A false beforedelete result skips the delete and its after-event.
			if (!ProgramEvent.fire(new Event("beforedelete", this, param))) {
				return;
			}
		}

		super.delete(param);
		
		// delete service
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",delete,")) {
			ProgramEvent.fire(new Event("delete", this, param));
		}
    }

    /**
     * Save.
     * 
     * @param param
     *            the param
     * @throws Err
     *             the err
     */
    public void save(Param param) throws Err {
    	//before  service
		String programType = param.getStr("programType");
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",beforesave,")) {
			// A false beforesave result returns before anything is saved.
			if (!ProgramEvent.fire(new Event("beforesave", this, param))) {
				return;
			}
		}
		super.save(param);
		// save service
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",save,")) {
			ProgramEvent.fire(new Event("save", this, param));
		}
    }
    
	/**
	 * Update.
	 * 
	 * @param param
	 *            the param
	 * @throws Err
	 *             the err
	 */
    public void update(Param param) throws Err {
    	//before  service
		String programType = param.getStr("programType");
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",beforeupdate,")) {
			// A false beforeupdate result returns before the update and the quality cleanup.
			if (!ProgramEvent.fire(new Event("beforeupdate", this, param))) {
				return;
			}
		}
		super.update(param);
		// 删除关联质检结果的记录
		String qualityId = param.getStr("qualityId");
		// A non-empty qualityId clears that check's stored outcome after the update. Rows in
		// quality_result and quality_result_detail with this quality id, instance id and dataId as
		// export_data are deleted on the database named by the quality_db property.
		if (!qualityId.equals("")) {
			String instanceId = param.getStr("instanceId");
			String dataId = param.getStr("dataId");
			// 删除 质检结果集整理表(quality_result)
			String resultDb = (String)KingleSystem.getProperty("quality_db");
			try {
				Connection conQualityDb = new Connection(ConnectionManager.currentManager().getConnection(resultDb));
				conQualityDb.exec("delete from $[" + resultDb + "].quality_result where quality_id = ? " + " and instance_id =? " + " and export_data = ?", new String[] { qualityId, instanceId, dataId });
				conQualityDb.exec("delete from $[" + resultDb + "].quality_result_detail where quality_id = ? " + " and instance_id =? " + " and export_data = ?", new String[] { qualityId, instanceId, dataId });
				conQualityDb.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// update service
		if (programType.equals("ProgramInput") && responseToEvents && eventName.contains(",update,")) {
			ProgramEvent.fire(new Event("update", this, param));
		}
    }
    
    /**
     * Sets the custom
     * 
     * @param conPlat
     *            the conPlat
     * @throws Err
     *             the err
     */
    protected void createInputModel(Param param, Connection conPlat) throws Err {
        Program program = ProgramFactory.getInstance().getProgram(conPlat, objectId);

		// Event(程序编号+事件)
		eventName += ProgramEvent.logEvents(param, objectId);
		if (eventName.length() > 0) {
			responseToEvents = true;
		}
		super.createInputModel(param, conPlat);    
		model.join("title", this.lname);
        // labelWidth is sent only when it differs from 140.
        if( program.getLabelWidth()!=140 )
        	model.join("labelWidth",program.getLabelWidth());
    }

    
	public void destroy(Param param) {
		// A request carrying LEAVE_EVENT_REGISTRATION keeps the events registered; a null request
		// unregisters them.
		if (responseToEvents && (param == null || !param.containsKey("LEAVE_EVENT_REGISTRATION"))) {
			ProgramEvent.unRegisterProgramEvent(objectId, eventName);
		}
		super.destroy(param);
	}
}
