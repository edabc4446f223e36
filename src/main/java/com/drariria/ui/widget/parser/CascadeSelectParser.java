/*
 * Fills the JSON config for a paged cascading select editor from a widget definition, adding its
 * script library, size, page size and, when a secondary list widget is named, that widget's size
 * and title column. Unlike the box-select parser, it does not reject a blank export column or
 * title item.
 */
package com.drariria.ui.widget.parser;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

import java.util.Set;

/**
 * 级联选择控件
 * 
 */
public class CascadeSelectParser extends WidgetParser {

	@Override
	public void parseEditor(final Set<String> libs, final Param param, final String id, 
			final String name, final Widget widget, final JSONObject js)
			throws Err, JSONException {
		libs.add("lib.CascadeSelect.CascadeSelect.jss");
		js.put("xtype", "cascadeselect");
		js.put("typeAhead", true);
		js.put("page", true);
		final String expItem = widget.getExportColumn();
		final String titleItem = widget.getTitleitem();
		// Same rule as the box select: matching title and export columns allow free typing, while
		// different ones force a pick from the list.
		if (titleItem.equals(expItem)) {
			js.put("editable", true);
			js.put("forceSelection", false);
		} else {
			js.put("editable", false);
			js.put("forceSelection", true);
		}
		js.put("widgetHeight", widget.getWidgetHeight());
		js.put("widgetWidth", widget.getWidgetWidth());
		final String listWidget = widget.getMoreList();
		// "0" and "" both mean no list widget. The list widget is looked up on the "plat"
		// connection, and its meta table is found through its first table id.
		if (!listWidget.equals("0") && !listWidget.equals("")) {
			final Connection conPlat = param.getConnection("plat");
			final Widget list = WidgetFactory.getWidget(conPlat, listWidget);
			js.put("listWidget", listWidget);
			js.put("widgetListHeight", list.getWidgetHeight());
			js.put("widgetListWidth", list.getWidgetWidth());
			final MetaTable mt = MetaFactory.getObject(list.getTab1Id());
			MetaColumn col = null;
			// The short-circuit keeps getColumn from running when the list widget has no title
			// item.
			if (!list.getTitleitem().equals("") && (col = mt.getColumn(list.getTitleitem())) != null) {
				js.put("titleColumn", col.getPname());
			}
		}
		// pageSize comes from the widget's row count and is used together with the "page" flag set
		// above.
		js.put("pageSize", widget.getRowNum());
		js.put("widgetId", widget.getObjectId());
		addIdName(js, id, name);
	}

}
