/*
 * Turns the input model built by the parent class into a nested form layout of column panels.
 * Fields with no field set are grouped into bands first. A visible field marked to wrap closes a
 * row, and the number of fields since the previous wrap decides how many columns that band has.
 * Consecutive rows with the same count share one band, which summaryRowBreak fills round-robin.
 * Field sets are then banded the same way by their own wrap flags, and each set's members are laid
 * out inside it with the same row logic.
 */
package com.drariria.ui.core.input;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelForm extends AbstractModel {

	public ModelForm(AbstractInput input, Connection conPlat) throws Err {
		super(input, conPlat);
	}

	@Override
	public JSONArray getModel(Param param) throws Err {
		JSONArray items = new JSONArray();
		JSONArray jarr;
		int dealing = 0;// 从已处理的索引
		int pos = -1; // 可能折行的字段索引
		int rows = 0;// 共分几份
		int hid = 0;// 隐藏字段数

		try {
			// The returned array holds one JSON item per entry in columns, in the same order, so
			// index i links a column to its item in every loop below.
			jarr = super.createModel(param);

			JSONArray fisrtJARR = new JSONArray();
			ArrayList<InputColumn> conList = new ArrayList<InputColumn>();
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].getFieldSet().equals("")) {
					conList.add(columns[i]);
					fisrtJARR.put(jarr.getJSONObject(i));
				}
			}
			InputColumn[] firstCols = new InputColumn[conList.size()];
			conList.toArray(firstCols);

			// Hidden fields advance pos so they do not count toward a row's width. Example:
			// visible 0 and wrapped 1 give rows 2 and pos 1; then visible 2, 3 and wrapped 4 give
			// 3, so fields 0..1 are flushed as a two-column band and rows becomes 3.
			for (int i = 0; i < firstCols.length; i++) {
				if (firstCols[i].isHideFlag()) {
					hid++;
					pos++;
				} else if (firstCols[i].isWrapFlag()) {
					if (rows == 0) { // 第一次
						rows = i - pos;
					} else if (rows != i - pos) {
						dealing = summaryRowBreak(items, fisrtJARR, firstCols, dealing, rows, pos);
						rows = i - pos;
					}
					pos = i;
				}
			}
			// Only fields up to the last wrap-flagged visible one are emitted here; if no field
			// wraps, rows stays 0 and the ungrouped fields add nothing to items.
			if (rows > 0) { // 最后剩余行
				dealing = summaryRowBreak(items, fisrtJARR, firstCols, dealing, rows, pos);
			}

			if (getFieldSets() != null) {
				FieldSet[] fieldSets = getFieldSets();
				HashMap<String, InputColumn[]> colMap = new HashMap<>();
				HashMap<String, JSONArray> jsonArrayMap = new HashMap<>();
				// Members and their JSON items are collected per set id so summaryFieldSetBreak
				// can look up each set's contents by id.
				for (int k = 0; k < fieldSets.length; k++) {
					JSONArray setJarr = new JSONArray();
					ArrayList<InputColumn> setColList = new ArrayList<InputColumn>();
					for (int i = 0; i < columns.length; i++) {
						if (columns[i].getFieldSet().equals(fieldSets[k].getSetId())) {
							setColList.add(columns[i]);
							setJarr.put(jarr.getJSONObject(i));
						}
					}
					InputColumn[] setCols = new InputColumn[setColList.size()];
					setColList.toArray(setCols);
					colMap.put(fieldSets[k].getSetId(), setCols);
					jsonArrayMap.put(fieldSets[k].getSetId(), setJarr);
				}
				int dealingSet = 0;
				int posSet = -1;
				int rowsSet = 0;
				// Same banding as for the ungrouped fields, but over whole field sets, which have
				// no hidden flag.
				for (int k = 0; k < fieldSets.length; k++) {
					if (fieldSets[k].isWrapFlag()) {
						if (rowsSet == 0) { // 第一次
							rowsSet = k - posSet;
						} else if (rowsSet != k - posSet) {
							dealingSet = summaryFieldSetBreak(items, jsonArrayMap, colMap, fieldSets, dealingSet, rowsSet, posSet);
							rowsSet = k - posSet;
						}
						posSet = k;
					}
				}
				if (rowsSet > 0) { // 最后剩余行
					dealingSet = summaryFieldSetBreak(items, jsonArrayMap, colMap, fieldSets, dealingSet, rowsSet, posSet);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure anywhere above is reported as a defined error whose help text tells
			// the user how to correct the input layout settings.
			throw new Err(Err.DEFINED_ERROR, "录入界面定制的数据格式错误。", null, e,
					"<ol><li>1、返回应用管理->模块设计。</li><li>2、找到并打开当前程序，点击‘设置录入界面’</li><li>3、检查是否有‘折行’这一列，如果有这列，检查最后非隐藏行的‘折行’这项是不是勾选，如果没有选中，勾选它。</li><li>4、检查是否引用已删除的控件或字典，如果有则取消引用。</li><li>5、如果仍未解决问题，请点重置按钮重新定制此录入界面。</li></ol>");
		}
		return items;
	}

	// 折Field Set 成行
	protected int summaryFieldSetBreak(JSONArray items, HashMap<String, JSONArray> jarrMap, HashMap<String, InputColumn[]> colMap, FieldSet[] fieldSets, int dealing, int rows, int pos) throws JSONException {
		// Field sets dealing..pos are dealt round-robin into the columns: with rows 2 and sets
		// 0..3, column 0 gets sets 0 and 2, column 1 gets 1 and 3.
		ArrayList<FieldSet>[] ja = new ArrayList[rows];
		while (dealing <= pos) {
			for (int k = 0; k < rows && dealing <= pos; k++) {
				if (ja[k] == null) {
					ja[k] = new ArrayList<FieldSet>();
				}
				ja[k].add(fieldSets[dealing++]);
			}
		}

		JSONObject columnPanel = new JSONObject();
		columnPanel.put("layout", "column");
		columnPanel.put("border", false);
		JSONArray cs = new JSONArray();
		// Uses 90 rather than 100, so two columns get 0.45 each instead of 0.5.
		double width = Math.floor((1.0 / rows) * 90) / 100;
		for (int k = 0; k < rows; k++) {
			JSONObject form = new JSONObject();
			form.put("layout", "form");
			form.put("border", false);
			form.put("columnWidth", width);

			JSONArray its = new JSONArray();
			for (int i = 0; i < ja[k].size(); i++) {
				FieldSet fieldSet = ja[k].get(i);
				
				JSONObject field = new JSONObject();
				field.put("xtype", "fieldset");
				field.put("autoWidth", true);
				field.put("title", fieldSet.getFieldsetName());
				field.put("autoHeight", true);
				field.put("collapsed", fieldSet.isCollapsed());
				// checkboxToggle follows isCollapsible, while collapsed gives the starting state.
				field.put("checkboxToggle", fieldSet.isCollapsible());
				field.put("border", true);
				JSONArray fieldArr = new JSONArray();
				
				// 处理分组内容
				int dealingRow = 0;// 从已处理的索引
				int posRow = -1; // 可能折行的字段索引
				int rowsRow = 0;// 共分几份
				int hidRow = 0;// 隐藏字段数
				InputColumn[] firstCols = colMap.get(fieldSet.getSetId());
				JSONArray fisrtJARR = jarrMap.get(fieldSet.getSetId());
				// Applies the same wrap and hidden rules as getModel to this set's own members,
				// writing the bands into fieldArr.
				for (int j = 0; j < firstCols.length; j++) {
					if (firstCols[j].isHideFlag()) {
						hidRow++;
						posRow++;
					} else if (firstCols[j].isWrapFlag()) {
						if (rowsRow == 0) { // 第一次
							rowsRow = j - posRow;
						} else if (rowsRow != j - posRow) {
							dealingRow = summaryRowBreak(fieldArr, fisrtJARR, firstCols, dealingRow, rowsRow, posRow);
							rowsRow = j - posRow;
						}
						posRow = j;
					}
				}
				if (rowsRow > 0) { // 最后剩余行
					dealingRow = summaryRowBreak(fieldArr, fisrtJARR, firstCols, dealingRow, rowsRow, posRow);
				}
				
				field.put("items", fieldArr);
				its.put(field);
			}
			
			form.put("items", its);
			cs.put(form);
		}
		columnPanel.put("items", cs);
		items.put(columnPanel);
		// dealing is now pos + 1, where the caller's next band starts.
		return dealing;
	}

	// 折成行
	protected int summaryRowBreak(JSONArray items, JSONArray jarr, InputColumn[] cols, int dealing, int rows, int pos) throws JSONException {
		JSONArray[] ja = new JSONArray[rows];
		while (dealing <= pos) {
			for (int k = 0; k < rows && dealing <= pos; k++) {
				if (ja[k] == null) {
					ja[k] = new JSONArray();
				}
				// A hidden field is put in the same column as the field after it, so it takes no
				// column slot; a hidden field ending the band stops dealing early.
				if (cols[dealing].isHideFlag()) {
					ja[k].put(jarr.get(dealing++));
					if (dealing > pos) {
						break;
					}
				}
				ja[k].put(jarr.get(dealing++));
			}

		}

		JSONObject columnPanel = new JSONObject();
		columnPanel.put("layout", "column");
		columnPanel.put("border", false);
		JSONArray cs = new JSONArray();
		// Each column gets the floor of 1/rows to two decimals, e.g. 3 columns give 0.33 each.
		double width = Math.floor((1.0 / rows) * 100) / 100;
		for (int k = 0; k < rows; k++) {
			JSONObject form = new JSONObject();
			form.put("layout", "form");
			form.put("border", false);
			form.put("columnWidth", width);

			JSONArray its = new JSONArray();
			for (int i = 0; i < ja[k].length(); i++) {
				its.put(ja[k].get(i));
			}
			form.put("items", its);
			cs.put(form);
		}
		columnPanel.put("items", cs);
		items.put(columnPanel);

		// Returns pos + 1 so the caller's next band continues from the first unprocessed field.
		return dealing;
	}
}
