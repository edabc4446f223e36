/*
 * Turns a widget's table rows into a static checkbox group. It checks that the export column and
 * title item are set, then builds a select of the export columns followed by the title column,
 * optionally ordered. It runs that query on the table's dblink connection and turns each row into
 * one checkbox item.
 */
package com.drariria.ui.widget.parser;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;

import java.util.Set;

public class CheckboxGroupParser extends WidgetParser {

	@Override
	protected void parseEditor(final Set<String> libs, final Param param, final String id,
			final String name, final Widget widget,
			final JSONObject js) throws Err, JSONException {
		// The Lanbeza instance comes out of the request parameters and supplies the connection for
		// the widget table's dblink.
		final Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		js.put("xtype", "checkboxgroup");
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
		final MetaTable mt = MetaFactory.getMetaTable(widget.getTab1Id());
		final StringBuilder sql = new StringBuilder(100);
		sql.append("select  ");
		// The export setting is a comma-separated column list. For example, export "code,type"
		// with title "label" gives "select code,type,label from <table> a", so the title always
		// ends up in the last cell of each row.
		final String[] exportSplit = widget.getExportColumn().split(",");
		for (int k = 0; k < exportSplit.length; k++) {
			CoreUtils.appendSelect(sql, mt.getColumn(exportSplit[k]));
			sql.append(",");
		}
		CoreUtils.appendSelect(sql, mt.getColumn(widget.getTitleitem()));
		sql.append(" from ").append(mt.getName()).append(" a ");
		if (!widget.getOrderByitem().equals("")) {
			sql.append(" order by a.");
			CoreUtils.appendSelect(sql, mt.getColumn(widget.getOrderByitem()));
			sql.append(" ").append(widget.getOrderBy());
		}
		// If the query fails the stack trace is printed and the group stays empty
		// rather than failing the form.
		String[][] groups = new String[0][];
		try {
			final Connection conApp = lanbeza.getConnection(mt.getDblink());
			groups = conApp.get(sql.toString(), new String[0]);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		final JSONArray jarr = new JSONArray();
		for (int i = 0; i < groups.length; i++) {
			final StringBuffer sbf = new StringBuffer(20);
			final JSONObject items = new JSONObject();
			int j;
			// All cells except the last are joined with "::" to form the stored value. For
			// example, row [A, B, Label] gives inputValue "A::B" and boxLabel "Label"; a one-cell
			// row leaves j at 0, which gives an empty inputValue and uses that cell as the label.
			for (j = 0; j < groups[i].length - 1; j++) {
				if (j > 0) {
					sbf.append("::");
				}
				sbf.append(groups[i][j]);
			}
			items.put("boxLabel", groups[i][j]);
			// Every checkbox carries the same field name, so the checked values are submitted as
			// one group.
			items.put("name", name);
			items.put("inputValue", sbf.toString());
			jarr.put(items);
		}
		js.put("items", jarr);
		js.put("widgetId", widget.getObjectId());
		addIdName(js, id, name);
	}

}
