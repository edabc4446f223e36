/*
 * Serves a single-record input form whose table, logical name and event list come from a widget
 * definition looked up by object id. The constructor fails with Err when no such widget exists.
 * Each data operation (model, data, defaults, delete, save, update) wraps the superclass call
 * between an optional "before" event and an "after" event. A before-event that returns false
 * cancels the operation. getData and getDefault hand the work to WidgetInputGet and share the
 * "result" object they place in param. destroy unregisters the loaded events unless asked to keep
 * them.
 */
package com.drariria.ui.widget;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.util.event.Event;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

public class WidgetInput extends AbstractInput {

	private static final long serialVersionUID = 1L;

	/**
	 * 是否响应事件
	 */
	public boolean responseToEvents = false;

	/**
	 * 事件字符串形式
	 */
	public String eventName;

	/**
	 * 定制对象，保存了模块的基本属性
	 */
	protected Widget widget = null;

	/**
	 * Loads the widget, then the comma-delimited event list, then binds the form to the widget's
	 * Tab1 table; the Err is thrown before any of that state is set.
	 */
	public WidgetInput(Connection conPlat, String objectId) throws Err {
		super(objectId);
		title = "控件";
		widget = WidgetFactory.getWidget(conPlat, objectId);
		if (widget == null) {
			throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失",
					new String[] { objectId },
					"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。或者需要重新定制此对象");
		}
		this.eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId,
				widget.getEventName());
		// Events stay off when the loaded list is null or empty; WidgetLinkInput.initialize may
		// later turn this flag off and handle the events itself.
		this.responseToEvents = this.eventName != null
				&& this.eventName.length() > 0;

		setTableId(widget.getTab1Id());
		this.lname = widget.getWidgetlogicName();
	}

	public JSONPart getModel(Param param) throws Err {

		JSONPart model = null;

		String programType = param.getStr("programType");
		// Events fire only when this class is the top-level program type; the name must appear
		// with a comma on both sides, so ",getdata," does not match inside ",beforegetdata,".
		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",beforegetmodel,")) {
				// A false result from the before-event returns null without building the model.
				if (!ProgramEvent.fire(new Event("beforegetmodel", this,
						model, param)))
					return model;
			}
		}

		model = super.getModel(param);

		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",getmodel,")) {
				ProgramEvent.fire(new Event("getmodel", this, model, param));
			}
		}
		return model;
	}

	public JSONPart getData(Param param) throws Err {
		JSONPart jp = null;

		String programType = param.getStr("programType");
		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",beforegetdata,")) {
				if (!ProgramEvent.fire(new Event("beforegetdata", this, jp,
						param)))
					return jp;
			}
		}

		WidgetInputGet ag = new WidgetInputGet(this);

		// Replaces any earlier "result" with an empty object, so each load starts from a clean
		// result.
		param.put("result", new JSONObject());

		// 取不到数据时标记为无数据可建
		try {
			jp = ag.getData(param);
		} catch (Err e) {
			// On Err the caller gets only the NoDatatoCreate flag, and the getdata event is not
			// fired.
			jp = new JSONPart();
			jp.join("NoDatatoCreate", true);
			return jp;
		}

		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",getdata,")) {
				ProgramEvent.fire(new Event("getdata", this, jp, param));
			}
		}

		return jp;
	}

	public JSONPart getDefault(Param param) throws Err {
		JSONPart jp = null;

		String programType = param.getStr("programType");
		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",beforegetdefault,")) {
				if (!ProgramEvent.fire(new Event("beforegetdefault", this, jp,
						param)))
					return jp;
			}
		}

		WidgetInputGet ag = new WidgetInputGet(this);

		// Unlike getData, an existing "result" is kept, so values placed there before this call
		// survive into the defaults.
		if (!param.containsKey("result"))
			param.put("result", new JSONObject());

		// Columns come from this input through the same getter object that fills the defaults.
		jp = ag.getDefault(param, this.getColumns(ag));

		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",getdefault,")) {
				ProgramEvent.fire(new Event("getdefault", this, jp, param));
			}
		}

		return jp;
	}

	public void delete(Param param) throws Err {

		String programType = param.getStr("programType");
		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",beforedelete,")) {
				if (!ProgramEvent.fire(new Event("beforedelete", this, param)))
					return;
			}
		}

		super.delete(param);

		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",delete,")) {
				ProgramEvent.fire(new Event("delete", this, param));
			}
		}
	}

	public void save(Param param) throws Err {

		String programType = param.getStr("programType");
		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",beforesave,")) {
				if (!ProgramEvent.fire(new Event("beforesave", this, param)))
					return;
			}
		}

		super.save(param);
		// After the save, if param holds a value under the Tab1 column named by the widget's title
		// item, it is copied to "exportTitle" so the save event below can read it.
		MetaTable mt = MetaFactory.getObject(widget.getTab1Id());
		MetaColumn mc = mt.getColumn(widget.getTitleitem());
		if (mc != null && param.containsKey(mc.getPname()))
			param.put("exportTitle", param.getStr(mc.getPname()));

		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",save,")) {
				ProgramEvent.fire(new Event("save", this, param));
			}
		}
	}

	public void update(Param param) throws Err {

		String programType = param.getStr("programType");
		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",beforeupdate,")) {
				if (!ProgramEvent.fire(new Event("beforeupdate", this, param)))
					return;
			}
		}

		super.update(param);

		if (programType.equals("WidgetInput") && responseToEvents) {

			if (eventName.contains(",update,")) {
				ProgramEvent.fire(new Event("update", this, param));
			}
		}

	}

	protected void createInputModel(Param param, Connection conPlat)
			throws Err {
		// Events logged for this call are appended to the loaded list; any non-empty result
		// switches event handling on before the model is built.
		this.eventName = this.eventName
				+ ProgramEvent.logEvents(param, this.objectId);
		if (this.eventName.length() > 0) {
			responseToEvents = true;
		}

		super.createInputModel(param, conPlat);

		// Runs after the superclass builds the model, so the widget's logical name is the title
		// that remains.
		model.join("title", this.lname);
	}

	// 销毁时注销注册的事件
	// 如果设置了LEAVE_EVENT_REGISTRATION变量则保留注册事件
	@Override
	public void destroy(Param param) {
		// A null param also unregisters the events.
		if (this.responseToEvents && (param == null || !param.containsKey("LEAVE_EVENT_REGISTRATION")))
			ProgramEvent.unRegisterProgramEvent(objectId, eventName);

		super.destroy(param);
	}

}
