/*
 * Presents a widget as a master record with linked detail inputs: main is a WidgetInput for the
 * same object id, and each link defined on the widget becomes one SubInput. Events are wrapped
 * around the superclass operations as in WidgetInput, but only when the program type is
 * "WidgetLinkInput". The constructor must run before initialize, which moves event handling from
 * main to this object so each event fires once, at this level. destroy unregisters the events held
 * here.
 */
package com.drariria.ui.widget;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.linkinput.AbstractLinkInput;
import com.drariria.ui.core.linkinput.SubInput;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.LinkPrograme;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

public class WidgetLinkInput extends AbstractLinkInput {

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
	 * The widget is loaded here for its links and events, and loaded again inside the WidgetInput
	 * built for main; a missing widget fails here first with the same Err.
	 */
	public WidgetLinkInput(Connection conPlat, String objectId) throws Err {
		super(objectId);
		title = "控件";
		widget = WidgetFactory.getWidget(conPlat, objectId);
		if (widget == null) {
			throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失",
					new String[] { objectId },
					"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。或者需要重新定制此对象");
		}
		// 主对象创建
		main = new WidgetInput(conPlat, objectId);

		// One SubInput per linked program, in the widget's order, each given the link's table,
		// title, layout and nested widget settings together with the widget's logical name and
		// Tab1 table.
		LinkPrograme[] linkProgrames = widget.getLinkProgrames();
		this.sub = new SubInput[linkProgrames.length];
		for (int i = 0; i < linkProgrames.length; i++) {
			sub[i] = new SubInput(objectId, linkProgrames[i].getTableId(),
					linkProgrames[i].getTitle(), widget.getWidgetlogicName(),
					widget.getTab1Id(), linkProgrames[i].getIndex(),
					linkProgrames[i].isSameLevel(),
					linkProgrames[i].getRenderType(),
					linkProgrames[i].isNotNull(),
					linkProgrames[i].isCollapsible(),
					linkProgrames[i].isCollapsed(),
					linkProgrames[i].getHeight(), linkProgrames[i].getCtrlId(),
					linkProgrames[i].getWidgetId(),
					linkProgrames[i].getWidgetType(),
					linkProgrames[i].getDirId(),
					linkProgrames[i].getWidgetWidth(),
					linkProgrames[i].getWidgetHeight());
		}

		this.eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId,
				widget.getEventName());

		// Events are on only for a non-null, non-empty loaded list.
		this.responseToEvents = this.eventName != null
				&& this.eventName.length() > 0;

		this.lname = widget.getWidgetlogicName();
	}

	/*
	 * 由于事件对象WidgetInput已经存在，所以主页面初始化的时候需要告诉负责事件的WidgetInput
	 */
	public void initialize(Param param) throws Err {
		// Runs after the superclass setup; if main was set to respond to events, its flag is
		// cleared and its event list taken over, so the events fire for "WidgetLinkInput" rather
		// than "WidgetInput".
		super.initialize(param);
		WidgetInput piTmp = (WidgetInput) this.main;
		if (piTmp.responseToEvents) {
			piTmp.responseToEvents = false;// 转而在这里处理事件
			this.responseToEvents = true;
			this.eventName = piTmp.eventName;
		}
	}

	public JSONPart getModel(Param param) throws Err {

		JSONPart model = null;

		String programType = param.getStr("programType");
		// Same gating as WidgetInput: correct program type, events on, and the name bounded by
		// commas in eventName.
		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",beforegetmodel,")) {
				if (!ProgramEvent.fire(new Event("beforegetmodel", this,
						model, param)))
					return model;
			}
		}

		model = super.getModel(param);

		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",getmodel,")) {
				ProgramEvent.fire(new Event("getmodel", this, model, param));
			}
		}
		return model;
	}

	public JSONPart getData(Param param) throws Err {
		JSONPart jp = null;

		String programType = param.getStr("programType");
		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",beforegetdata,")) {
				if (!ProgramEvent.fire(new Event("beforegetdata", this, jp,
						param)))
					return jp;
			}
		}

		jp = super.getData(param);
		// Every result that returns normally carries NoDatatoCreate set to true.
		jp.join("NoDatatoCreate", true);

		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",getdata,")) {
				ProgramEvent.fire(new Event("getdata", this, jp, param));
			}
		}

		return jp;
	}

	public JSONPart getDefault(Param param) throws Err {
		JSONPart jp = null;

		String programType = param.getStr("programType");
		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",beforegetdefault,")) {
				// The before-event's result is ignored here, so it cannot cancel loading the
				// defaults; both default events receive param but not the result.
				ProgramEvent.fire(new Event("beforegetdefault", this, param));
			}
		}

		jp = super.getDefault(param);

		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",getdefault,")) {
				ProgramEvent.fire(new Event("getdefault", this, param));
			}
		}

		return jp;
	}

	public void delete(Param param) throws Err {

		String programType = param.getStr("programType");
		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",beforedelete,")) {
				if (!ProgramEvent.fire(new Event("beforedelete", this, param)))
					return;
			}
		}

		super.delete(param);

		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",delete,")) {
				ProgramEvent.fire(new Event("delete", this, param));
			}
		}
	}

	public JSONPart upload(Param param) throws Err {
		// Delegates unchanged to the superclass.
		return super.upload(param);
	}

	public void save(Param param) throws Err {

		String programType = param.getStr("programType");
		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",beforesave,")) {
				if (!ProgramEvent.fire(new Event("beforesave", this, param)))
					return;
			}
		}

		super.save(param);

		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",save,")) {
				ProgramEvent.fire(new Event("save", this, param));
			}
		}
	}

	public void update(Param param) throws Err {

		String programType = param.getStr("programType");
		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",beforeupdate,")) {
				if (!ProgramEvent.fire(new Event("beforeupdate", this, param)))
					return;
			}
		}

		super.update(param);

		if (programType.equals("WidgetLinkInput") && responseToEvents) {

			if (eventName.contains(",update,")) {
				ProgramEvent.fire(new Event("update", this, param));
			}
		}

	}

	public String getTableId() {
		// Reports main's table, since this class sets no table of its own.
		return main.getTableId();
	}

	@Override
	public void destroy(Param param) {
		// Unregisters without checking LEAVE_EVENT_REGISTRATION; because initialize clears main's
		// flag, main's destroy would not unregister the same list again.
		if (this.responseToEvents)
			ProgramEvent.unRegisterProgramEvent(objectId, eventName);
		super.destroy(param);
	}

}
