/*
 * Renders any unsupported widget as a plain text field, carrying only its id and logical name.
 */
package com.drariria.ui.widget.parser;

import com.drariria.Err;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;

import java.util.Set;

public class UNSupportParser extends WidgetParser {

	@Override
	protected void parseEditor(final Set<String> libs, final Param param,
			final String id, final String name, final Widget widget,
			final JSONObject js) throws Err, JSONException {
		js.put("xtype", "textfield");
		js.put("widgetId", widget.getObjectId());
		js.put("widgetTitle", widget.getWidgetlogicName());
	}

}
