/*
 * Configures a list widget editor and supplies the lookup SQL for it, which appends the widget's
 * order-by setting to the base select of key column and signed column.
 */
package com.drariria.ui.widget.parser;

import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;

import java.util.Set;

/**
 * 列表控件
 * 
 */
public class ListParser extends WidgetParser {

	@Override
	public void  parseEditor(final Set<String> libs, final Param param, final String id, final String name,
			final Widget widget, final JSONObject js)
			throws Err, JSONException {
		libs.add("lib.ListWidget.ListWidget.jss");
		js.put("xtype", "listwidget");
		js.put("widgetId", widget.getObjectId());
		js.put("widgetWidth", widget.getWidgetWidth());
		js.put("widgetHeight", widget.getWidgetHeight());
		js.put("widgetTitle", widget.getWidgetlogicName());
		addIdName(js, id, name);
	}

	/**
	 * 关联列和主题项，按控件设置的排序项排序
	 */
	@Override
	public String getWidgetSql(final Param param, final Column col, final Widget widget, final MetaTable mt) {
		// The key column comes first and the signed column second, which is the order parseTable
		// and parseText rely on: index 0 is the key and index 1 is the display text.
		final StringBuilder sb = new StringBuilder();
		sb.append("select ");
		CoreUtils.appendSelect(sb, col);
		sb.append(",");
		CoreUtils.appendSelect(sb, mt.getSignedColumn());
		sb.append(" from ").append(mt.getName());
		// The order by goes at the very end of the statement; parseText finds " order by " and
		// cuts it off before it appends its where clause.
		if (!widget.getOrderByitem().equals("")) {
			sb.append(" order by ");
			CoreUtils.appendSelect(sb, mt.getColumn(widget.getOrderByitem()));
			sb.append(" ").append(widget.getOrderBy());
		}
		return sb.toString();
	}
}
