/*
 * Builds the client-side config for a box-select editor from a widget definition and fills the
 * given JSON object in place. It registers the script and style libraries, rejects a widget whose
 * export column or title item is blank, and derives editing behaviour from those two settings.
 * When the widget names a secondary list widget, that widget is loaded from the "plat" connection
 * and its size and title column are added.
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

public class BoxSelectParser extends WidgetParser {

	@Override
	protected void parseEditor(final Set<String> libs, final Param param,
			final String id, final String name, final Widget widget, 
			final JSONObject js)
			throws Err, JSONException {
		libs.add("lib.SelectBox.BoxSelect.jss");
		libs.add("lib.SelectBox.BoxSelect.css");
		libs.add("lib.BoxSelect.BoxSelectWidget.jss");
		js.put("xtype", "boxSelectWidget");
		js.put("resizable", true);
		js.put("navigateItemsWithTab", false);
		// Both checks run before any further settings are read, so a half-configured widget fails
		// with a defined error that tells the user how to set the missing value, rather than
		// giving a broken editor.
		if (widget.getExportColumn().trim().length() == 0) {
			throw new Err(Err.DEFINED_ERROR, "控件定制错误，导出参数未设置。",
					"<ol><li>1、返回应用管理->控件管理，找到当前模块引用的控件。</li>"
							+ "<li>2、设置导出参数后保存即可。</li></ol>");
		}
		if (widget.getTitleitem().trim().length() == 0) {
			throw new Err(Err.DEFINED_ERROR, "控件定制错误，标题项未设置。",
					"<ol><li>1、返回应用管理->控件管理，找到当前模块引用的控件。</li>"
							+ "<li>2、设置标题项后保存即可。</li></ol>");
		}
		js.put("typeAhead", true);
		final String expItem = widget.getExportColumn();
		final String titleItem = widget.getTitleitem();
		// When the title item is also the exported value, typed free text is itself a valid value,
		// so the box is editable and selection is not forced; otherwise the user must pick a
		// listed item so that a real export value is stored.
		if (titleItem.equals(expItem)) {
			js.put("editable", true);
			js.put("forceSelection", false);
		} else {
			js.put("editable", false);
			js.put("forceSelection", true);
		}
		js.put("widgetHeight", widget.getWidgetHeight());
		js.put("widgetHeight", widget.getWidgetHeight());
		js.put("allowAddNewData", true);
		final String listWidget = widget.getMoreList();
		// A more-list value of "0" or the empty string both mean no secondary list widget; any
		// other value is treated as the id of one.
		if (!listWidget.equals("0") && !listWidget.equals("")) {
			final Connection conPlat = param.getConnection("plat");
			final Widget list = WidgetFactory.getWidget(conPlat, listWidget);
			js.put("listWidget", listWidget);
			js.put("widgetListHeight", list.getWidgetHeight());
			js.put("widgetListWidth", list.getWidgetWidth());
			final MetaTable mt = MetaFactory.getObject(list.getTab1Id());
			MetaColumn col = null;
			// titleColumn is added only when the list widget has a title item and its table has
			// that column; otherwise the key is left out entirely.
			if (!list.getTitleitem().equals("")) {
				if ((col = mt.getColumn(list.getTitleitem())) != null) {
					js.put("titleColumn", col.getPname());
				}
			}
		}
		js.put("widgetId", widget.getObjectId());
		// id and name go in last and are skipped when null.
		addIdName(js, id, name);
	}

}
