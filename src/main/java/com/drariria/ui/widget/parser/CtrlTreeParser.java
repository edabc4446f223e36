/*
 * Produces the config for a tree widget editor, adding its script library and passing on the
 * widget id, logical name and popup size; no id or name is set here.
 */
package com.drariria.ui.widget.parser;

import com.drariria.Err;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;

import java.util.Set;

/** 
 * 树控件
 */
public class CtrlTreeParser extends WidgetParser {

	@Override
	protected void parseEditor(final Set<String> libs, final Param param,
			final String id, final String name, final Widget widget,
			final JSONObject js) throws Err, JSONException {
		libs.add("lib.TreeWidget.TreeWidget.jss");
		js.put("xtype", "treewidget");
		js.put("widgetId", widget.getObjectId());
		js.put("widgetTitle", widget.getWidgetlogicName());
		js.put("popupHeight", widget.getWidgetHeight());
		js.put("popupWidth", widget.getWidgetWidth());
	}

}
