/*
 * Builds default values for a widget input form, pre-filling fields from the widget's import query
 * when one is set. Query values are written into the shared "result" object in param, and the
 * superclass defaults are then computed over the given columns.
 */
package com.drariria.ui.widget;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.ImportQueryValue;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramInputGet;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

import java.util.HashMap;

public class WidgetInputGet extends ProgramInputGet {

	public WidgetInputGet(AbstractInput ai) {
		super(ai);
	}

	/*
	 * 这里还要获取导入模板的设定，之后自动赋值
	 */
	public JSONPart getDefault(Param param, InputColumn[] columns) throws Err {

		// In verifyPMK mode only the primary-key check runs and no defaults are built.
		if (param.getStr("DataPartMode").equals("verifyPMK"))
			return verifyPrimaryKey(param);

		JSONObject result = (JSONObject) param.get("result");
		Connection conPlat = param.getConnection("plat");

		Widget widget = WidgetFactory.getWidget(conPlat, ai.getObjectId());
		String queryId = widget.getQueryId();
		// A query id of "0" or "" means no import query, so the defaults come from the superclass
		// alone.
		if (!queryId.equals("0") && !queryId.equals("")) {

			String exportData = param.getStr("exportData");
			String exportItem = param.getStr("exportItem");

			// With no exportItem given, pData and pItem are used as the source instead.
			if (exportItem.equals("")) {
				exportData = param.getStr("pData");
				exportItem = param.getStr("pItem");
			}

			HashMap<String, String> map = ImportQueryValue
					.getImportQueryValue(param, conPlat, queryId, exportData,
							exportItem);

			// Scans the input's own columns rather than the passed array; each ImportQuery column
			// whose query column is a key in the map gets that value under its pname in "result".
			InputColumn[] aiColumns = ai.getColumns(this);
			for (int length = aiColumns.length, i = 0;  i < length; i++) {
				InputColumn c = aiColumns[i];
				if (c.getCtrlType() == CtrlType.ImportQuery
						&& map.containsKey(c.getQueryColumn())) {
					try {

						result.put(c.getPname(), map.get(c.getQueryColumn()));
					} catch (JSONException e) {
					}
				}
			}
		}
		// The superclass defaults are built after the query values are placed in "result".
		return super.getSuperDefault(param, columns);
	}
}
