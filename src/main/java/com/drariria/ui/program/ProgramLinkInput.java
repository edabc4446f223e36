/*
 * Builds a master/detail input form for one customised module: the constructor loads the module
 * definition, makes a ProgramInput as the main part and one SubInput per linked program, and loads
 * the module's event list. Each data operation (model, data, default values, delete, save, update)
 * is wrapped in optional before and after event hooks. Hooks fire only when the request's
 * programType is "ProgramLinkInput" and responseToEvents is set. A before hook that returns false
 * cancels the operation, except in getDefault, where its result is ignored. initialize takes event
 * handling over from the main ProgramInput, and destroy unregisters the events.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.input.ImportQueryValue;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.linkinput.AbstractLinkInput;
import com.drariria.ui.core.linkinput.SubInput;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.LinkPrograme;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

import java.util.HashMap;

/**
 * 模块录入类
 */
public class ProgramLinkInput extends AbstractLinkInput {
	private static final long serialVersionUID = 1L;
	/**
	 * Module definition loaded in the constructor and read again by getModel, getData and
	 * getDefault for layout flags and the import query id.
	 */
	protected Program program = null;
	// 是否响应事件
	protected boolean responseToEvents = false;
	// 运行的事件,eg:",getDefaultData,beforesave,"
	protected String eventName;

	public ProgramLinkInput(Connection conPlat, String code) throws Err {
		super(code);
		this.title = "模块";
		// 获取定制对象
		program = ProgramFactory.getInstance().getProgram(conPlat, code);
		if (program == null) {// 为空，提示定制信息丢失
			throw new Err(Err.DEFINED_ERROR,
					"当前模块（ID：{0}）定制信息丢失", new String[] { code },
					"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		}
		// 取得总Lname
		this.lname = program.getTitle();
		// 主表处理
		this.main = new ProgramInput(conPlat, code);
		// 子表处理
		LinkPrograme[] lps = program.getLinkProgrames();
		// One SubInput per linked program, in the order getLinkProgrames returns them; with no
		// links the array is empty.
		this.sub = new SubInput[lps.length];
		for (int i = 0; i < lps.length; i++) {
			this.sub[i] = new SubInput(code, lps[i].getTableId(), lps[i]
					.getTitle(), this.lname, program.getTabId(), lps[i]
					.getIndex(), lps[i].isSameLevel(), lps[i].getRenderType(),
					lps[i].isNotNull(), lps[i].isCollapsible(), lps[i]
							.isCollapsed(), lps[i].getHeight(),
					lps[i].getCtrlId(), lps[i].getWidgetId(), lps[i]
							.getWidgetType(), lps[i].getDirId(), lps[i]
							.getWidgetWidth(), lps[i].getWidgetHeight());
		}
		// 加载事件
		this.eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId,
				program.getEventName().trim());
		// Events stay off when loadProgramEvent returns an empty string.
		this.responseToEvents = this.eventName.length() > 0;
	}

	public void initialize(Param para) throws Err {
		super.initialize(para);
		// The cast relies on the constructor having set main to a ProgramInput.
		ProgramInput piTmp=(ProgramInput)main;
		// Turning the flag off on the main input and on here makes the hooks fire once, at the
		// link level, using the main input's event list.
		if(piTmp.responseToEvents)
		{piTmp.responseToEvents=false;
		this.responseToEvents=true;
		this.eventName=piTmp.eventName;
		}
	}

	public JSONPart getModel(Param param) throws Err {
		JSONPart jp = null;
		// 取得编码
		String programType = param.getStr("programType");
		// 在getModel触发之前
		if (programType.equals("ProgramLinkInput") && responseToEvents) {
			if (this.eventName.contains(",beforegetmodel,")) {
				// jp is still null when the before event is built, so a cancelling hook makes
				// getModel return null.
				if (!ProgramEvent.fire(new Event("beforegetmodel", this, jp, param)))
					return jp;
			}
		}
		jp = super.getModel(param);
		// A width of 140 is left out of the model, while any other value such as 120 is sent.
		if (this.program.getLabelWidth() != 140)
			jp.join("labelWidth", this.program.getLabelWidth());
		jp.join("upperHeight", this.program.getUpperHeight());
		// 在getModel触发之后
		if (programType.equals("ProgramLinkInput") && responseToEvents) {
			if (this.eventName.contains(",getmodel,")) {
				ProgramEvent.fire(new Event("getmodel", this, jp, param));
			}
		}
		return jp;
	}

	public JSONPart getData(Param para) throws Err {
		JSONPart jp = null;
		// 取得编码
		String programType = para.getStr("programType");
		// 在getdata触发之前
		if (programType.equals("ProgramLinkInput") && responseToEvents) {
			if (this.eventName.contains(",beforegetdata,")) {
				if (!ProgramEvent.fire(new Event("beforegetdata", this, jp, para)))
					return jp;
			}
		}
		jp = super.getData(para);
		// Tells the client that a new record may be created even without data.
		if (program.isToCreateWithoutData()) {
			jp.join("NoDatatoCreate", true);
		}
		// 在getdata触发之后
		if (programType.equals("ProgramLinkInput") && responseToEvents) {
			if (this.eventName.contains(",getdata,")) {
				ProgramEvent.fire(new Event("getdata", this, jp, para));
			}
		}
		return jp;
	}

	public JSONPart getDefault(Param para) throws Err {
		JSONPart jp = null;
		// 取得编码
		String programType = para.getStr("programType");
		// 在getdefault触发之前
		if (programType.equals("ProgramLinkInput") && responseToEvents) {
			if (this.eventName.contains(",beforegetdefault,"))
				ProgramEvent.fire(new Event("beforegetdefault", this, para));
		}
		// The result object is stored back into para so the import values written below travel
		// with the same Param into super.getDefault.
		JSONObject jobj = (JSONObject) para.get("result");
		if (jobj == null) {
			jobj = new JSONObject();
			para.put("result", jobj);
		}
		// 导入查询处理
		String qId = this.program.getQueryId();
		InputColumn[] cols = this.main.getColumns();
		// A query id of "0" means no import query, so the column prefill is skipped.
		if (!qId.equals("0")) {
			Connection conPlat = para.getConnection("plat");
			String exportData = para.getStr("exportData");
			String exportItem = para.getStr("exportItem");
			// With no exportItem, the pData/pItem pair is used as the source instead.
			if (exportItem.equals("")) {
				exportData = para.getStr("pData");
				exportItem = para.getStr("pItem");
			}
			HashMap<String, String> hm = ImportQueryValue.getImportQueryValue(
					para, conPlat, qId, exportData, exportItem);
			// Only ImportQuery columns whose query column is a key in the returned map are
			// prefilled, keyed by the column's page name; a JSONException from put leaves that
			// column unset.
			for (InputColumn c : cols) {
				if (c.getCtrlType() == CtrlType.ImportQuery) {
					if (!hm.containsKey(c.getQueryColumn()))
						continue;
					try {
						jobj.put(c.getPname(), hm.get(c.getQueryColumn()));
					} catch (JSONException e) {
					}
				}
			}

		}
		jp = super.getDefault(para);
		// 在getdefault触发之后
		if (programType.equals("ProgramLinkInput") && responseToEvents) {
			if (this.eventName.contains(",getdefault,"))
				ProgramEvent.fire(new Event("getdefault", this, para));
		}
		return jp;
	}

	public void delete(Param param) throws Err {
		//取得编码
		String programType=param.getStr("programType");
		//在delete触发之前
		if(programType.equals("ProgramLinkInput") && responseToEvents){
			if(this.eventName.contains(",beforedelete,")){
				if(!ProgramEvent.fire(new Event("beforedelete",this,param))) return;
			}
		}
		super.delete(param);
		//在delete触发之后
		if(programType.equals("ProgramLinkInput") && responseToEvents){
			if(this.eventName.contains(",delete,")){
				ProgramEvent.fire(new Event("delete",this,param));
			}
		}
	}

	public JSONPart upload(Param param) throws Err {
		return super.upload(param);
	}

	public void save(Param param) throws Err {
		//取得编码
		String programType=param.getStr("programType");
		//在save触发之前
		if(programType.equals("ProgramLinkInput") && responseToEvents){
			if(this.eventName.contains(",beforesave,")){
				if(!ProgramEvent.fire(new Event("beforesave",this,param))) return;
			}
		}
		super.save(param);
		//在save触发之后
		if(programType.equals("ProgramLinkInput") && responseToEvents){
			if(this.eventName.contains(",save,")){
				ProgramEvent.fire(new Event("save",this,param));
			}
		}
	}
	
	public void update(Param param) throws Err {
		//取得编码
		String programType=param.getStr("programType");
		//在update触发之前
		if(programType.equals("ProgramLinkInput") && responseToEvents){
			if(this.eventName.contains(",beforeupdate,")){
				if(!ProgramEvent.fire (new Event("beforeupdate",this,param))) return;
			}
		}
		super.update(param);
		//在update触发之后
		if(programType.equals("ProgramLinkInput") && responseToEvents){
			if(this.eventName.contains(",update,")){
				ProgramEvent.fire(new Event("update",this,param));
			}
		}
	}

	public String getTableId() {
		return main.getTableId();
	}

	@Override
	public void destroy(Param para) {
		// Events were registered only when responseToEvents is true, so only then is there
		// anything to unregister.
		if (this.responseToEvents) {
			ProgramEvent.unRegisterProgramEvent(this.objectId, this.eventName);
		}
		super.destroy(para);
	}

}
