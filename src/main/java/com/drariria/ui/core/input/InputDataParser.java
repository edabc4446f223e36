/*
 * Turns one fetched row into a JSON object keyed by each column's pname, pairing stored values
 * with display text where a column needs it; the row is a string array aligned index by index with
 * the input columns. parseRow handles a single row, while parseCheckGroup and parseBox take
 * several rows and merge them only for combine columns, using the first row for the rest. Hidden
 * columns copy the raw value, and combine columns get their text from a widget or a target column.
 * Every other column is passed to the inherited deal after currentValue is set, and the overridden
 * hooks below read that value and pmkValues from fields and write into the shared ret.
 */
package com.drariria.ui.core.input;

import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.database.ColumnDivider;
import com.drariria.database.DataType;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.parser.CalendarParser;
import com.drariria.ui.core.parser.DeptParser;
import com.drariria.ui.core.parser.DictParser;
import com.drariria.ui.core.parser.IntegrateParser;
import com.drariria.ui.core.parser.OrgParser;
import com.drariria.ui.core.parser.UserParser;
import com.drariria.ui.core.utils.BoxSelectFactory;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.drariria.workbench.widget.WidgetType;
import com.evdedex.upload.FileExtend;

public class InputDataParser extends ColumnDivider{

	protected AbstractInput input = null;
	protected InputColumn[] columns = null;

	/**
	 * Per-call state that each parse method overwrites before deal runs; the hooks below read
	 * currentValue, pmkValues and ret from here rather than from arguments, and result[i] belongs
	 * to columns[i].
	 */
	protected JSONObject ret = null;
	protected String currentValue = null;
	protected String[] pmkValues = null;
	protected String[] result = null;

	public InputDataParser(AbstractInput input, InputColumn[] columns) {
		this.input = input;
		this.columns = columns;
	}

	/**
	 * Wraps a text/value pair built by CoreUtils.createTextValueJSON; used for each column whose
	 * displayed text differs from its stored value.
	 */
	protected JSONValue v(String text, String value) {
		return new JSONValue(CoreUtils.createTextValueJSON(text, value));
	}

	/**
	 * Fills ret for one row and returns that same object; a null result returns ret untouched.
	 */
	public JSONObject parseRow(Param param, JSONObject ret, String[] result,
			String[] primaryKeysValueArray) throws Exception {
		if (result == null) {
			return ret;
		}
		this.result = result;
		this.pmkValues = primaryKeysValueArray;
		this.ret = ret;

		int len = columns.length;

		for (int i = 0; i < len; i++) {
			String widgetId = columns[i].getWidgetId().trim();
			// An empty widget id becomes "-999", which is numeric and not positive, so such a
			// column skips the widget branch and goes to deal.
			if (widgetId.equals("")) {
				widgetId = "-999";
			}
			if (columns[i].isHideFlag()) {
				ret.put(columns[i].getPname(), result[i]);
			} else if (columns[i].isCombine() && (!Strings.isNumeric(widgetId) || Integer.parseInt(widgetId) > 0)) {
				Widget widget = WidgetFactory.getWidget(param.getConnection("plat"), widgetId);
				if (widget.getWidgetType() == WidgetType.BoxSelect) {
					JSONArray rets = new JSONArray();
						BoxSelectFactory BSF = BoxSelectFactory.getInstance();
						// The stored value is a comma list: "a,b" yields two text/value pairs,
						// each text looked up by BoxSelectFactory for this widget and item.
						String[] arr = result[i].split(",");
						for (int mm = 0; mm < arr.length; mm++) {
							rets.put(v(BSF.getBoxText(widgetId, arr[mm]), arr[mm]));
						}
					ret.put(columns[i].getPname(), rets);
				} else
				if (widget.getWidgetType() == WidgetType.CheckboxGroup){
					// getTargetRow is an index into the same row array, so the text comes from
					// another column of this row while the value stays result[i].
					ret.put(columns[i].getPname(), v(result[columns[i].getTargetRow()], result[i]));
				} else {
					ret.put(columns[i].getPname(), v(result[columns[i].getTargetRow()], result[i]));
				}
			} else {
				// The hooks reached through deal read currentValue, so it must be set before the
				// call.
				this.currentValue=result[i];
				deal(param, columns[i]);
			}
		}
		return ret;
	}

	//将后面checkboxgroup多选的值加进来
	public JSONObject parseCheckGroup(Param param, JSONObject ret, String[][] results,
			String[] primaryKeysValueArray) throws Exception {
		
		this.result = results[0]; //每个单项都在二维数组里,这里只需要第一个
		this.pmkValues = primaryKeysValueArray;
		this.ret = ret;

		int len = this.columns.length;
		
		for (int i = 0; i < len; i++) {
			
			String widgetId = columns[i].getWidgetId().trim();
			if (widgetId.equals("")) {
				widgetId = "-999";
			}
			if (columns[i].isHideFlag()) {
				ret.put(columns[i].getPname(), result[i]);
			} else if (columns[i].isCombine() && (!Strings.isNumeric(widgetId) || Integer.parseInt(widgetId) > 0)) {
				// Values of this column from all rows are joined with commas, so rows holding "1"
				// and "3" give "1,3" with no text lookup; results must hold at least one row
				// because results[0] is read first.
				String v = "";
				
				for (int mm = 0; mm < results.length; mm++) {
					if (mm == 0) 
						v = results[mm][i];
					else
						v += ("," + results[mm][i]);
				} 
				ret.put(columns[i].getPname(), v);
					
			} else {
				this.currentValue=result[i];
				deal(param, columns[i]);
			}
		}
		
		return ret;
	}

	/**
	 * Like parseRow, but combine columns collect every row of results into an array; hidden and
	 * other columns use only the first row.
	 */
	public JSONObject parseBox(Param param, JSONObject ret, String[][] results,
			String[] primaryKeysValueArray) throws Exception {
		
		this.result = results[0]; //多行有多个，先不处理
		this.pmkValues = primaryKeysValueArray;
		this.ret = ret;

		// This array is replaced for every combine column, so each such column gets its own list.
		JSONArray rets = new JSONArray();

		int len = columns.length;

		for (int i = 0; i < len; i++) {
			String widgetId = columns[i].getWidgetId().trim();
			if (widgetId.equals("")) {
				widgetId = "-999";
			}
			if (columns[i].isHideFlag()) {
				ret.put(columns[i].getPname(), result[i]);
			} else if (columns[i].isCombine() && (!Strings.isNumeric(widgetId) || Integer.parseInt(widgetId) > 0)) {
				rets = new JSONArray();
				// One text/value pair per row, the text taken from that row's getTargetRow column.
				for (int mm = 0; mm < results.length; mm++) {
					rets.put(v(results[mm][columns[i].getTargetRow()] ,results[mm][i]));
				}
				ret.put(columns[i].getPname(), rets);
			} else {
				this.currentValue=result[i];
				deal(param, columns[i]);
			}
		}
		return ret;
	}

	protected void parseUserId(Param param, Column c) throws JSONException {
		// The id stays as the value and UserParser supplies the display text; the org and dept
		// variants below follow the same pattern.
		ret.put(c.getPname(), v(UserParser.parseText(currentValue), currentValue));
	}

	protected void parseOrgId(Param param, Column c) throws JSONException {
		ret.put(c.getPname(), v(OrgParser.parseText(currentValue), currentValue));
	}

	protected void parseDeptId(Param param, Column c) throws JSONException {
		ret.put(c.getPname(), v(DeptParser.parseText(currentValue), currentValue));
	}

	@Override
	protected void SpecialSetCreatorDeptID(Param param, Column c)
			throws Exception {
		parseDeptId(param, c);
	}

	@Override
	protected void SpecialSetOperatorDeptID(Param param, Column c)
			throws Exception {
		parseDeptId(param, c);
	}

	@Override
	protected void SpecialSetCreatorUserID(Param param, Column c)
			throws Exception {
		parseUserId(param, c);
	}
	
	@Override
	protected void SpecialSetDateFormat(Param param, Column c) throws Exception {
		// DATE columns pair the parsed text with the raw value; data types other than DATE and
		// VARCHAR add nothing to ret for this column.
		if (c.getDataType() == DataType.DATE) {
			ret.put(c.getPname(), v(CalendarParser.parseText(currentValue, c.getSpecialSet(),c.getDataType()), currentValue));
		}else if (c.getDataType() == DataType.VARCHAR){
			String padedValue;
			if(currentValue.length() == 0){
				padedValue = "";
			}else if(c.getSpecialSet() == SpecialSet.YYYY){
				padedValue = currentValue+"/01/01";
			}else{
				padedValue = currentValue.substring(0, 4) + "/"
						 + currentValue.substring(4) + "/01";
			}
			ret.put(c.getPname(), v(CalendarParser.parseText(currentValue, c.getSpecialSet(),c.getDataType()), padedValue));
		}
	}

	@Override
	protected void SpecialSetDict(Param param, Column c) throws Exception {
		// CheckboxGroup controls pass the whole raw value to DictParser.parseCheckboxGroup and
		// store its result as is, not as a single pair.
		if(c instanceof InputColumn && ((InputColumn)c).getCtrlType() == CtrlType.CheckboxGroup){
			ret.put(c.getPname(), DictParser.parseCheckboxGroup(param, c, currentValue));
		}else{
			// A dictionary chosen on the input field wins over the one bound to the table column.
			ret.put(c.getPname(), v(DictParser.parseText(param.getConnection("plat"), DictParser.optionId(c), currentValue), currentValue));
		}
	}
	
	@Override
	protected void SpecialSetRelatedPassword(Param param, Column c)
			throws Exception {
		// The value in currentValue is never written out; every password column shows the same
		// mask.
		ret.put(c.getPname(), "******");
	}
	
	@Override
	protected void SpecialSetIntegrateID(Param param, Column c) throws Exception {
		// The integration to look up comes from the column's INTEGRATE_ID attribute value.
		Attribute att = c.getAttribute("INTEGRATE_ID");
		ret.put(c.getPname(), v(IntegrateParser.parseText(param.getConnection("plat"),att.getValue(), currentValue), currentValue));
	}
	
	@Override
	protected void SpecialSetOperatorUserID(Param param, Column c)
			throws Exception {
		parseUserId(param, c);
	}
	
	@Override
	protected void SpecialSetRandomString(Param param, Column c)
			throws Exception{
		ret.put(c.getPname(),currentValue);
	}
	
	@Override
	protected void SpecialSetVaryRandomString(Param param, Column c)
			throws Exception {
		ret.put(c.getPname(), currentValue);
	}
	
	@Override
	protected void SpecialSetCreatorOrgID(Param param, Column column)
			throws Exception {
		parseOrgId(param, column);
	}

	@Override
	protected void SpecialSetOperatorOrgID(Param param, Column column)
			throws Exception {
		parseOrgId(param, column);
	}

	@Override
	protected void SpecialSetSelectOrgID(Param param, Column column)
			throws Exception {
		parseOrgId(param, column);
	}

	@Override
	protected void SpecialSetSelectDeptID(Param param, Column c)
			throws Exception {
		parseDeptId(param, c);
	}
	
	@Override
	protected void SpecialSetSelectUserID(Param param, Column c)
			throws Exception {
		parseUserId(param, c);
	}
	
	@Override
	protected void TypeBLOB(Param param, Column c) throws Exception {
		// The lookup SQL is input.fileSql followed by one equality per primary key on alias "a",
		// joined by " and ", so two keys give fileSql + cond1 + " and " + cond2.
		StringBuilder sqlWhere = new StringBuilder(100);
		sqlWhere.append(input.fileSql);
		MetaTable mt = MetaFactory.getObject(input.getTableId());
		boolean noCondition = true;
		int k = 0;
		for (Column cc : mt.getPrimaryKeys()) {
			if (noCondition)
				noCondition = false;
			else
				sqlWhere.append(" and ");
			// pmkValues is read in getPrimaryKeys order, so the caller must pass at least that
			// many key values in the same order.
			CoreUtils.appendWhere(sqlWhere, cc, "=", pmkValues[k++], "a");
		}
		String conString = mt.getDblink();
		JSONObject file = new JSONObject();
		// The output carries the file id found through the table's dblink plus the column's own
		// value; SpecialSetFileLink below builds the same object.
		file.put("id", FileExtend.getId(sqlWhere.toString(), conString));
		file.put("value", currentValue);
		ret.put(c.getPname(), file);
	}

	@Override
	protected void SpecialSetFileLink(Param param, Column c) throws Exception {
		StringBuilder sqlWhere = new StringBuilder(100);
		sqlWhere.append(input.fileSql);
		MetaTable mt = MetaFactory.getObject(input.getTableId());
		boolean noCondition = true;
		int k = 0;
		for (Column cc : mt.getPrimaryKeys()) {
			if (noCondition)
				noCondition = false;
			else
				sqlWhere.append(" and ");
			CoreUtils.appendWhere(sqlWhere, cc, "=", pmkValues[k++], "a");
		}
		String conString = mt.getDblink();
		JSONObject file = new JSONObject();
		file.put("id", FileExtend.getId(sqlWhere.toString(), conString));
		file.put("value", currentValue);
		ret.put(c.getPname(), file);
	}

	@Override
	protected void defaultOperation(Param param, Column c) throws Exception {
		// Columns with no special handling are output as their raw string.
		ret.put(c.getPname(), currentValue);
	}

	@Override
	protected void afterDeal(Param param, Column c) throws Exception {
		// The cast requires every column handed to deal to be an InputColumn; only a link widget
		// of "-2" adds export parameters built from ret and all columns.
		if((((InputColumn)c).getLinkWidget()).equals("-2")){
			NavgatorHandler.addExportParam(param, ret, c.getObjectId(), columns);
		}
	}
}
