/*
 * Builds the ExtJS configuration array for a sub-table input, choosing its shape from the
 * SubInput's isSameLevel setting. With "true" it emits form panels: columns outside any field set
 * are cut into column-layout lines by their wrap flags, then field sets are cut the same way, each
 * holding its own lines of columns. With "open" it emits read-only grid column definitions, and
 * otherwise editable grid columns. getModel drives everything; summaryRowBreak and
 * summaryFieldSetBreak append panels to the shared items array and return the next index to place,
 * so each call continues where the previous one stopped.
 */
package com.drariria.ui.core.linkinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.DataType;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.input.AbstractModel;
import com.drariria.ui.core.input.FieldSet;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSObjectValue;

import java.util.ArrayList;
import java.util.HashMap;

public class SubModelGrid extends AbstractModel {

	public SubModelGrid(SubInput input, Connection conPlat) throws Err {
		super(input, conPlat);
	}

	@Override
	public JSONArray getModel(Param param) throws Err { 
		JSONArray items = new JSONArray(); 
		try {
			// The sub-table id is put into param under subTab before createModel reads param.
			param.put("subTab", ((SubInput)input).getTableId());

			JSONArray jarr = super.createModel(param);
			JSONObject js = null;

			// Maps each column's pname to the editor config createModel built for it; entry i is
			// taken for columns[i], so jarr must hold one entry per column in the same order.
			HashMap<String, JSONObject> editorMap = new HashMap<String, JSONObject>(jarr.length() * 2);
			for (int i = 0; i < columns.length; i++) {
				editorMap.put(columns[i].getPname(), jarr.getJSONObject(i));
			}
			
			if ( ((SubInput)input).isSameLevel().equals("true") ) {
				JSONArray fisrtJARR = new JSONArray();
				ArrayList<InputColumn> conList = new ArrayList<InputColumn>();
				// Collects the columns whose field set is empty, and keeps their editor entries in
				// a parallel array so index i in firstCols matches index i in fisrtJARR.
				for (int i = 0; i < columns.length; i++) {
					//第一部分，不属于任何字段集的部分
					if (columns[i].getFieldSet().equals("")) {
						conList.add(columns[i]);
						fisrtJARR.put(jarr.getJSONObject(i));
					}
				}
				InputColumn[] firstCols = new InputColumn[conList.size()];
				conList.toArray(firstCols);
				// dealing is the next entry to place, pos is the index of the last wrap-flagged
				// column (starting one before the array), and rows is the number of visible
				// columns per line in the current run.
				int dealing = 0;//正在处理的序号，用来定位
				int pos = -1;
				int rows = 0;
				int hid = 0;
				for (int i = 0; i < firstCols.length; i++) {
					// A hidden column moves pos forward without ending a line, so it is not
					// counted in i - pos; for A, hidden H, B with B wrap-flagged, rows = 2 - 0 =
					// 2.
					if (firstCols[i].isHideFlag()) {
						//隐藏的单独计数
						hid++;
						pos++;
					} else if (firstCols[i].isWrapFlag()) {
						//检查是否需要换行
						if (rows == 0) {
							// The first wrap fixes the column count of the run: for A, B, C with C
							// wrap-flagged, i = 2 and pos = -1 give rows = 3.
							rows = i - pos;
						} else if (rows != i - pos) {
							// A line of a different length closes the run: entries from dealing up
							// to pos are laid out with the old count, and the new length starts
							// the next run. For example, after lines of 3 ending at index 5, a
							// wrap at 6 gives 1, so entries 0 to 5 go into one 3-column panel.
							dealing = summaryRowBreak(items, fisrtJARR, firstCols,dealing, rows, pos);
							rows = i - pos;
						}
						pos = i;//当前的自动设定为最新的分栏发现起点
					}
				}
				// Flushes the last run; placement stops at pos, the last wrap-flagged column.
				if (rows > 0) {
					dealing = summaryRowBreak(items, fisrtJARR, firstCols,dealing,rows, pos);					
				}
				
				if (getFieldSets() != null) {
					FieldSet[] fieldSets = getFieldSets();
					HashMap<String, InputColumn[]> colMap = new HashMap<String, InputColumn[]>();
					HashMap<String, JSONArray> jarrMap = new HashMap<String, JSONArray>();
					
					// Splits the columns and their editor entries by field set id, so each set's
					// column array and JSON array stay index-aligned for its inner layout in
					// summaryFieldSetBreak.
					for (int k = 0; k < fieldSets.length; k++) {
						JSONArray setJarr = new JSONArray();
						ArrayList<InputColumn> setColList = new ArrayList<InputColumn>();
						for (int i = 0; i < columns.length; i++) {
							//属于当前字段集的部分
							if (columns[i].getFieldSet().equals(fieldSets[k].getSetId())) {
								setColList.add(columns[i]);
								setJarr.put(jarr.getJSONObject(i));
							}
						}
						InputColumn[] setCols = new InputColumn[setColList.size()];
						setColList.toArray(setCols);
						colMap.put(fieldSets[k].getSetId(), setCols);
						jarrMap.put(fieldSets[k].getSetId(), setJarr);
					}
					
					int dealing1 = 0;//正在处理的序号，用来定位
					int pos1 = -1;
					int rows1 = 0;
					// Field sets are grouped into lines with the same run logic as columns, using
					// each set's own wrap flag; there is no hidden case here, so every set counts.
					for (int k = 0; k < fieldSets.length; k++) {
						if (fieldSets[k].isWrapFlag()) {
							if (rows1 == 0) {
								rows1 = k - pos1;
							} else if (rows1 != k - pos1) {
								dealing1 = summaryFieldSetBreak(items, jarrMap, colMap, fieldSets, dealing1, rows1, pos1);
								rows1 = k - pos1;
							}
							pos1 = k;//当前的自动设定为最新的分栏发现起点
						}
					}
					if (rows1 > 0) {
						dealing1 = summaryFieldSetBreak(items, jarrMap, colMap, fieldSets, dealing1, rows1, pos1);					
					}
				}
				
			} else if ( ((SubInput)input).isSameLevel().equals("open") ) {
				// Read-only grid columns get the same id, renderer and regex handling as the
				// editable branch below, but no editor and no required-field marker in the header.
				SubColumn[] subCols = ((SubInput)input).getSubCols();
				for (int i = 0; i < subCols.length; i++) {
					js = new JSONObject();

					if (subCols[i].isHideFlag()) {
						js.put("hidden", true);						
					}
					js.put("id", "SUB-" + subCols[i].getPname());
					js.put("dataIndex", subCols[i].getPname());
					
					// Combined columns use extractText; otherwise a FileSize special set formats
					// sizes, and a Now special set or a plain DATE column gets a date renderer;
					// any other column keeps the grid's default rendering.
					if (subCols[i].isCombine())
						js.put("renderer", new JSObjectValue("Ext.util.Format.extractText"));
					else {
						SpecialSet sp = subCols[i].getSpecialSet();
						if (sp == SpecialSet.FileSize)
							js.put("renderer", new JSObjectValue("Ext.util.Format.fileSize"));
						else if (sp == SpecialSet.Now || (sp == SpecialSet.NoSpecialSet && subCols[i].getDataType() == DataType.DATE))
							js.put("renderer", new JSObjectValue("Ext.util.Format.dateRenderer('Y年m月d日')"));
					}
					// The regex and its message are sent only when a regex is set.
					if (!subCols[i].getRegex().equals("")) {
						js.put("regex", subCols[i].getRegex());
						js.put("regexText", subCols[i].getRegextext());
					}
					
					StringBuilder label =new StringBuilder(subCols[i].getTitle());
					js.put("header", label.toString());
					js.put("width", subCols[i].getWidth());
					js.put("type", subCols[i].getDataType().toString());
					items.put(js);
				}
				jarr = null;
			} else {
				SubColumn[] subCols = ((SubInput)input).getSubCols();
				for (int i = 0; i < subCols.length; i++) {
					js = new JSONObject();
					
					if (subCols[i].isHideFlag()) {
						js.put("hidden", true);						
					}
					js.put("id", "SUB-" + subCols[i].getPname());
					js.put("dataIndex", subCols[i].getPname());
					
					if (subCols[i].isCombine())
						js.put("renderer", new JSObjectValue("Ext.util.Format.extractText"));
					else {
						SpecialSet sp = subCols[i].getSpecialSet();
						if (sp == SpecialSet.FileSize)
							js.put("renderer", new JSObjectValue("Ext.util.Format.fileSize"));
						else if (sp == SpecialSet.Now || (sp == SpecialSet.NoSpecialSet && subCols[i].getDataType() == DataType.DATE))
							js.put("renderer", new JSObjectValue("Ext.util.Format.dateRenderer('Y年m月d日')"));
					}
					if (!subCols[i].getRegex().equals("")) {
						js.put("regex", subCols[i].getRegex());
						js.put("regexText", subCols[i].getRegextext());
					}
					StringBuilder label =new StringBuilder(subCols[i].getTitle());
					// Required columns get a red asterisk after the title.
					if (subCols[i].isNotNull())
						label.append("<font color=\"red\">*</font>");
					js.put("header", label.toString());
					js.put("width", subCols[i].getWidth());
					js.put("type", subCols[i].getDataType().toString());
					// The editor is the createModel entry for the column with the same pname.
					js.put("editor", editorMap.get(subCols[i].getPname()));
					items.put(js);
				}
				jarr = null;
			}
		} catch (JSONException e) {
			// Any JSON failure while building is turned into a defined error that gives the user
			// steps to repair the input layout, such as ticking the wrap flag on the last visible
			// row.
			throw new Err(Err.DEFINED_ERROR, "录入界面定制的数据格式错误。", null,
					e, "<ol>"
							+ "<li>1、返回应用管理->模块设计。</li>"
							+ "<li>2、找到并打开当前程序，点击‘设置录入界面’</li>"
							+ "<li>3、检查是否有‘折行’这一列，如果有这列，检查最后非隐藏行的‘折行’这项是不是勾选，如果没有选中，勾选它。</li>"
							+ "<li>4、检查是否引用已删除的控件或字典，如果有则取消引用。</li>"
							+ "<li>5、如果仍未解决问题，请点重置按钮重新定制此录入界面。</li></ol>");
		}
		
		return items; 
	}

	
	/**
	 * Lays out field sets dealing through pos as one column panel with rows columns, and returns
	 * the index after the last set placed. Sets are dealt round-robin: with 5 sets and rows = 2,
	 * column 0 gets sets 0, 2, 4 and column 1 gets sets 1, 3, so they read left to right, line by
	 * line.
	 */
	protected int summaryFieldSetBreak(JSONArray items, HashMap<String, JSONArray> jarrMap, HashMap<String, InputColumn[]> colMap,
			FieldSet[] fieldSets, int dealing, int rows, int pos) throws JSONException {
		ArrayList<FieldSet>[] ja = new ArrayList[rows];
		while (dealing <= pos) {
			for (int k = 0; k < rows; k++) {
				if (dealing > pos) break;
				if (ja[k] == null)
					ja[k] = new ArrayList<FieldSet>();
				ja[k].add(fieldSets[dealing++]);
			}
		}

		JSONObject columnPanel = new JSONObject();
		columnPanel.put("layout", "column");
		columnPanel.put("border", false);
		JSONArray cs = new JSONArray();
		
		// Each column gets an even share of 90 percent, floored to two decimals: rows = 2 gives
		// floor(45.0) / 100 = 0.45.
		double width = Math.floor(1.0 / rows * 90) / 100;
		for (int k = 0; k < rows; k++) {
			JSONObject columnRow = new JSONObject();
			columnRow.put("layout", "form");
			columnRow.put("border", false);
			columnRow.put("columnWidth", width);
			JSONArray its = new JSONArray();
			for (int i = 0; i < ja[k].size(); i++) {
				FieldSet fieldSet = ja[k].get(i);
				JSONObject fieldColumn = new JSONObject();
				fieldColumn.put("xtype", "fieldset");
				fieldColumn.put("autoWidth", true);
				fieldColumn.put("title", fieldSet.getFieldsetName());
				fieldColumn.put("width", width * 0.9);
				fieldColumn.put("autoHeight", true);
				fieldColumn.put("collapsible", fieldSet.isCollapsible());
				fieldColumn.put("collapsed", fieldSet.isCollapsed());
				fieldColumn.put("checkboxToggle", false);
				fieldColumn.put("border", true);
				
				JSONArray fieldArr = new JSONArray();
				
				// Each field set's contents go through the same wrap scan as in getModel, but the
				// resulting line panels are appended to this fieldset's own items, not to the
				// top-level array.
				InputColumn[] firstCols = colMap.get(fieldSet.getSetId());
				JSONArray fisrtJARR = jarrMap.get(fieldSet.getSetId());
				
				int dealing2 = 0;//正在处理的序号，用来定位
				int pos2 = -1;
				int rows2 = 0;
				int hid2 = 0;
				for (int ii = 0; ii < firstCols.length; ii++) {
					if (firstCols[ii].isHideFlag()) {
						//隐藏的单独计数
						hid2++;
						pos2++;
					} else if (firstCols[ii].isWrapFlag()) {
						//检查是否需要换行
						if (rows2 == 0) {
							rows2 = ii - pos2;
						} else if (rows2 != ii - pos2) {
							dealing2 = summaryRowBreak(fieldArr, fisrtJARR, firstCols,dealing2, rows2, pos2);
							rows2 = ii - pos2;
						}
						pos2 = ii;//当前的自动设定为最新的分栏发现起点
					}
				}
				if (rows2 > 0) {
					dealing2 = summaryRowBreak(fieldArr, fisrtJARR, firstCols,dealing2, rows2, pos2);					
				}
				fieldColumn.put("items", fieldArr);
				
				its.put(fieldColumn);
			}
			columnRow.put("items", its);
			cs.put(columnRow);
		}
		columnPanel.put("items", cs);
		
		items.put(columnPanel);
		
		return dealing;
	}

	
	/**
	 * Places editor entries dealing through pos round-robin into rows columns of one column-layout
	 * panel, appends that panel to items, and returns the next index to place.
	 */
	protected int summaryRowBreak(JSONArray items, JSONArray jarr,
			InputColumn[] cols, int dealing, int rows, int pos) throws JSONException {
		JSONArray[] ja = new JSONArray[rows];		
		while (dealing <= pos) {
			for (int k = 0; k < rows; k++) {
				if (dealing > pos) break;
				if (ja[k] == null)
					ja[k] = new JSONArray();
				//隐藏项与其后一项放入同一列
				if (cols[dealing].isHideFlag()) {
					// The hidden entry takes no column slot of its own, which matches the wrap
					// scan leaving hidden columns out of rows; if it is the last entry, the pass
					// ends here.
					ja[k].put(jarr.get(dealing++));
					if (dealing > pos) break;
				}
				ja[k].put(jarr.get(dealing++));
			}
		}

		JSONObject columnPanel = new JSONObject();
		
		columnPanel.put("layout", "column");
		columnPanel.put("border", false);
		JSONArray cs = new JSONArray();
		
		// Columns split the full width evenly, floored to two decimals: rows = 3 gives
		// floor(33.33...) / 100 = 0.33.
		double width = Math.floor(1.0 / rows * 100 ) / 100;
		for (int k = 0; k < rows; k++) {
			JSONObject columnRow = new JSONObject();
			columnRow.put("layout", "form");
			columnRow.put("border", false);
			columnRow.put("columnWidth", width);
			JSONArray its = new JSONArray();
			for (int i = 0; i < ja[k].length(); i++) {
				its.put(ja[k].get(i));
			}
			columnRow.put("items", its);
			cs.put(columnRow);
		}
		columnPanel.put("items", cs);
		
		items.put(columnPanel);
		
		return dealing;
	}
	
}
