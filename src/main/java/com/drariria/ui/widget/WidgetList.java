/*
 * Shows a widget's table as a paged list and applies per-user layout settings to its model. The
 * constructor loads the widget (Err when missing) and its event list, and binds the list to the
 * widget's Tab1 table. getData applies the widget's sort column before loading, and getMiddleData
 * can be stopped by a beforequery event. saveProfile stores a user's field JSON that getModel
 * later reads back into "modelPatch" and a unit string. appendToFixedModel adds paging, size and
 * display columns from the widget; authIt and delete do nothing.
 */
package com.drariria.ui.widget;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.list.AbstractList;
import com.drariria.ui.core.list.ListDataStructure;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

public class WidgetList extends AbstractList {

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

	public WidgetList(Connection conPlat, String objectId) throws Err {
		super(objectId);
		widget = WidgetFactory.getWidget(conPlat, objectId);
		if (widget == null) {
			throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失",
					new String[] { objectId },
					"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。或者需要重新定制此对象");
		}
		this.eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId,
				widget.getEventName());

		this.responseToEvents = this.eventName != null
				&& this.eventName.length() > 0;

		setTableId(widget.getTab1Id());
		title = "控件";
		this.lname = widget.getWidgetlogicName();
	}

	/**
	 * Looks the table up again on each call from the current tableId.
	 */
	public MetaTable getTable() {
		return MetaFactory.getObject(tableId);
	}

	public void saveProfile(Param param) {
		// Stores the raw "fields" string under userId, "WidgetList" and objectId; getModel parses
		// it as a JSON array.
		UserData.set(param.getString("userId"), "WidgetList", objectId, param
				.getStr("fields"));
	}

	public JSONPart getData(Param param) throws Err {
		JSONPart jp = null;

		String programType = param.getStr("programType");
		if (programType.equals("WidgetList") && responseToEvents) {

			if (eventName.contains(",beforegetdata,")) {
				if (!ProgramEvent.fire(new Event("beforegetdata", this, jp,
						param)))
					return jp;
			}
		}

		MetaTable mt = MetaFactory.getObject(this.tableId);
		MetaColumn sortCol = null;
		// The widget's sort only applies when its order-by item names an existing column; its
		// pname goes into "sort" and the widget's order into "dir".
		if (!widget.getOrderByitem().equals("")
				&& (sortCol = mt.getColumn(widget.getOrderByitem())) != null) {
			param.put("sort", sortCol.getPname());
			param.put("dir", widget.getOrderBy());
		}

		jp = super.getData(param);

		if (programType.equals("WidgetList") && responseToEvents) {

			if (eventName.contains(",getdata,")) {
				ProgramEvent.fire(new Event("getdata", this, jp, param));
			}
		}

		return jp;
	}

	@Override
	protected ListDataStructure getMiddleData(ListDataStructure lds)
			throws Err {

		// Unlike the other events, beforequery is not gated by programType; a false result returns
		// lds unchanged without the superclass step.
		if (responseToEvents) {
			if (this.eventName.contains(",beforequery,")) {
				if (!ProgramEvent.fire(new Event("beforequery", this, lds)))
					return lds;
			}
		}

		return super.getMiddleData(lds);
	}

	protected String getJSONString(JSONObject object, String fieldName,
			String defaultValue) {
		String ret;
		// Falls back to defaultValue both when the field is absent and when getString throws
		// JSONException.
		if (object.has(fieldName)) {
			try {
				ret = object.getString(fieldName);
			} catch (JSONException e) {
				ret = defaultValue;
			}
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	public JSONPart getModel(Param param) throws Err {

		JSONPart model = null;

		String programType = param.getStr("programType");
		if (programType.equals("WidgetList") && responseToEvents) {

			if (eventName.contains(",beforegetmodel,")) {
				if (!ProgramEvent.fire(new Event("beforegetmodel", this,
						model, param)))
					return model;
			}
		}

		model = super.getModel(param);

		String userId = param.getString("userId");
		// Array entry i is paired with columns[i]; any exception while reading it, such as an
		// array longer than columns, deletes the stored profile and the model goes out without the
		// patch.
		if (UserData.has(userId, "WidgetList", objectId)) {
			try {

				String data = UserData.get(userId, "WidgetList", objectId);
				JSONArray jarr = new JSONArray(data);

				// 联合查询字段的单位设定
				StringBuilder unit = new StringBuilder();

				// For example entries {unit:"kg"}, {}, {unit:"m"} over columns a, b, c build
				// ":a:kg:c:m", which the substring below turns into "a:kg:c:m".
				for (int i = 0, length = jarr.length(); i < length; i++) {
					JSONObject jo = jarr.getJSONObject(i);
					if (jo.has("unit")) {
						unit.append(":").append(this.columns[i].getPname())
								.append(":").append(jo.getString("unit"));
					}
				}

				if (unit.length() > 0) {
					String unt = unit.substring(1).toString();
					param.put("unit_tz_plugin", unt);
					model.join("unit_tz_plugin", unt);
				}

				// 给出特定模块指定用户UI格式设定
				model.join("modelPatch",jarr);
			} catch (Exception e) {
				UserData.delete(userId, "WidgetList", objectId);
			}
		}

		if (programType.equals("WidgetList") && responseToEvents) {

			if (eventName.contains(",getmodel,")) {
				ProgramEvent.fire(new Event("getmodel", this, model, param));
			}
		}

		return model;
	}

	@Override
	public void authIt(Param param) throws Err {

	}

	/**
	 * Empty, so a delete through this list does nothing and the superclass is not called.
	 */
	@Override
	public void delete(Param param) throws Err {

	}

	@Override
	public void appendToFixedModel(Param param, Connection conPlat,
			JSONPart fixed) {

		// A fresh widget is loaded here, shadowing the field.
		Widget widget = WidgetFactory.getWidget(conPlat, objectId);

		MetaTable mt = MetaFactory.getObject(tableId);
		// The paging bar is always on; width, height and page size come from the widget.
		fixed.join("showPaggingBar", true);
		fixed.join("width", widget.getWidgetWidth());
		fixed.join("height", widget.getWidgetHeight());
		fixed.join("PageSize", widget.getRowNum());

		MetaColumn mc = null;
		// showCol uses the title item's column and valueCol the export column's, each set only
		// when the item is non-empty and names an existing column.
		if (!widget.getTitleitem().equals("")
				&& (mc = mt.getColumn(widget.getTitleitem())) != null) {
			fixed.join("showCol", mc.getPname());

		}

		if (!widget.getExportColumn().equals("")
				&& (mc = mt.getColumn(widget.getExportColumn())) != null) {
			fixed.join("valueCol", mc.getPname());
		}
	}

}
