/*
 * Saves the rows submitted for one sub-table, with one execute per row, filling reference columns
 * from the main record's keys. The constructor picks this table's row array out of the submitted
 * resultArray JSON. save then walks each row and stores it in a field that the per-type handlers
 * read. It fills result either from mainPmk or through deal, and then calls execute. The overrides
 * read values straight from the row JSON, drop BLOB and file-link values, and join multi-select
 * values into comma lists.
 */
package com.drariria.ui.core.linkinput;

import com.drariria.Err;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.input.InputSave;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.drariria.workbench.widget.WidgetType;

import java.util.HashMap;

public class SubSave extends InputSave {

	/**
	 * Rows for this table and the row being saved; save sets row before the handlers run, and
	 * every override below reads it.
	 */
	protected JSONArray resultArray = null;
	protected JSONObject row = null;

	@Override
	public void save(Param param) throws Err {
		isInsert = true;
		result = new Param();
		// Main record key values, keyed by the column id that a sub column's referenceTo points
		// at.
		HashMap<Integer, String> mainPmk = (HashMap<Integer, String>) param
				.get("mainPmk");
		// When the submission has no rows for this table, nothing is saved.
		if (resultArray != null) {
			for (int i = 0; i < resultArray.length(); i++) {
				result.clear();
				// 判断是否有BoxSelect或CheckboxGroup控件
				boolean haveBoxSelct = false;
				String boxPname = "";
				// Finds the first column whose widget id is non-empty and non-numeric and whose
				// widget is a BoxSelect or CheckboxGroup; only that column is split on save.
				for (InputColumn ic : input.getColumns(this)) {
					String widgetId = ic.getWidgetId().trim();
					if (widgetId.equals("") || Strings.isNumeric(widgetId))
						continue;
					Widget widget = WidgetFactory.getWidget(param
							.getConnection("plat"), widgetId);
					if ( widget.getWidgetType() == WidgetType.BoxSelect
							|| widget.getWidgetType() == WidgetType.CheckboxGroup) {
						haveBoxSelct = true;
						boxPname = ic.getPname();
						break;
					}
				}

				try {
					// row must be set before deal runs, because the overrides read the current row
					// from it.
					row = resultArray.getJSONObject(i);
				} catch (JSONException e) {
					throw new Err(Err.CODE_ERROR, "JSON格式解析错误", e);
				}

				SubColumn lcc = null;
				int pkId = 0;
				for (InputColumn ic : input.getColumns(this)) {
					lcc = (SubColumn) ic;
					pkId = lcc.getReferenceTo();
					// A reference column takes the main record's key value when one exists for its
					// referenceTo id; every other column goes through the type dispatch in deal.
					if (pkId > 0 && mainPmk.containsKey(pkId)) {
						result.put(lcc.getPname(), mainPmk.get(pkId));
					} else {
						try {
							deal(param, ic);
						} catch (Exception e) {
							throw Err.parse(e);
						}
					}
				}
				// 执行数据保存操作，多选时每个选中值各保存一次
				if (haveBoxSelct) {
					// A multi-select value is saved as one record per choice: "a,b" executes
					// twice, with the column set to "a" and then to "b", and all other values the
					// same.
					String[] boxArray = result.getString(boxPname).split(",");
					for (int k = 0; k < boxArray.length; k++) {
						result.put(boxPname, boxArray[k]);
						execute(param);
					}
				} else {
					execute(param);
				}
			}

		}
	}

	public SubSave(Param param, AbstractInput input) throws JSONException {
		super(input, param);
		
		// Each entry of resultArray is an object keyed by table id; when several carry this
		// table's id, the last one wins, and when none does, resultArray stays null.
		JSONArray tempArray = new JSONArray(param.getStr("resultArray"));
		for (int i = 0; i < tempArray.length(); i++) {
			try {
				JSONObject entry = tempArray.getJSONObject(i);
				if (entry.has(tableId)) {
					resultArray = entry.getJSONArray(tableId);
				}
			} catch (JSONException e) {
				throw new Err(Err.CODE_ERROR, "JSON格式解析错误", e);
			}
		}
	}

	@Override
	public void TypeBLOB(Param param, Column ic) {
		// 跳过blob字段处理与保存
		result.remove(ic.getPname());
	}

	@Override
	protected void SpecialSetFileLink(Param param, Column ic) throws Exception {
		// 跳过FileLink字段处理与保存
		result.remove(ic.getPname());		
	}

	@Override
	protected void SpecialSetGeoObject(Param param, Column c) throws Exception {
		if (!isColumnSubmit(param, c))
			return;
		String SRID = "";
		// 得到表里面字段的srid号
		MetaTable mt = MetaFactory.getObject(tableId);
		for (Attribute att : mt.getAttributes()) {
			if (att instanceof AttributeDict) {
				AttributeDict attd = (AttributeDict) att;
				if (!attd.getOptionId().equals("11"))
					continue;
				if (getColumn(attd.getColumnId()) != null)
					SRID = (String) getColumnRawValue(row,getColumn(attd.getColumnId()));
			}
		}
		if (SRID.equals(""))
			SRID = "4326";
		// 保存几何类型的数据
		TypeGEOMETRY(param, SRID, c);
		return;
	}

	protected Object getColumnRawValue(JSONObject row, Column c)
			throws Exception {
		// A null column yields null; a column missing from the row makes row.get throw
		// JSONException.
		return (c == null) ? null : row.get(c.getPname());
	}

	@Override
	public void TypeGEOMETRY(Param param, String SRID, Column ic) {
		// Geometry from a file upload control is rejected for sub-tables.
		if (((InputColumn) ic).getCtrlType() == CtrlType.FileUpload)
			throw new Err(Err.DEFINED_ERROR, "子表地理数据文件上传暂未支持！");
		try {
			String value = (String) getColumnRawValue(row, ic);
			Object geoValue = ProcessGEOMETRY(param, ic, SRID, value);
			result.put(ic.getPname(), geoValue);
		} catch (Exception e) {
			// Failures are printed and dropped, so when this is reached through
			// SpecialSetGeoObject, result keeps the raw string that isColumnSubmit copied in.
			e.printStackTrace();
		}
	}

	@Override
	protected void SpecialSetRelate(Param param, Column c) throws Exception {
		String widgetId = ((InputColumn) c).getLinkWidget().trim();
		// A widget is loaded for a positive numeric id or for any non-numeric id; a zero or
		// negative numeric id falls back to plain handling.
		if ((Strings.isNumeric(widgetId) && Integer.parseInt(widgetId) > 0)
				|| !Strings.isNumeric(widgetId)) {
			Widget widget = WidgetFactory.getWidget(param
							.getConnection("plat"), widgetId);
			// 多选下拉框
			if ( widget.getWidgetType() == WidgetType.BoxSelect ) {
				String str = row.getString(c.getPname());
				result.put(c.getPname(), str);
			} else if ( widget.getWidgetType() == WidgetType.CheckboxGroup ) {
				// Checkbox group values arrive as a JSON array and are joined with commas:
				// ["1","3"] becomes "1,3".
				JSONArray results = row.getJSONArray(c.getPname());
				String v = "";
				for (int kk = 0; kk < results.length(); kk++) {
					String s = results.getString(kk);
					if (kk == 0) {
						v = s;
					} else {
						v += "," + s;
					}
				}
				result.put(c.getPname(), v);
			} else
				SpecialSetNoSpecialSet(param, c);
		} else
			SpecialSetNoSpecialSet(param, c);
	}

	@Override
	public boolean isColumnSubmit(Param param, Column ic) {
		try {
			// Copies the row's value as a string; when the key is missing the exception is ignored
			// and result lacks the column. The method always returns true, so callers never skip a
			// column.
			result.put(ic.getPname(), row.getString(ic.getPname()));
		} catch (JSONException e) {
			// 该列未提交时忽略
		}
		return true;
	}  

}
