/*
 * Builds JSON filter definitions for list columns. mkFilters puts a fresh object into the js field
 * for each column and calls the inherited deal. The hook overrides here write a type, and often an
 * editor, into that object, and a hook that sets js to null drops the column. Because this
 * per-column state lives in a field, calls on one instance must not overlap.
 */
package com.drariria.ui.core.parser;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.database.ColumnDivider;
import com.drariria.database.SpecialSet;
import com.drariria.dictionary.Dict;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.ICombineValueColumn;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Strings;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

import java.util.HashSet;

public class ListFilterBuilder extends ColumnDivider {
	/**
	 * Filter object for the column currently being processed; null means the column is skipped.
	 */
	protected JSONObject js = null;

	public ListFilterBuilder() {
	}

	/**
	 * An Err is passed on to the caller. Any other exception stops the loop and is only printed. The filters built so far are still
	 * returned, so later columns are silently missing.
	 */
	public JSONArray mkFilters(Param param,Column[] columns,boolean exportMeta) throws Err {
		JSONArray jarr = new JSONArray();
		try{
			for(Column c:columns){
				// Reset for every column, so a null left by the previous column does not carry
				// over.
				js = new JSONObject();
				this.deal(param,c);
				// js is null here when a hook dropped the column: geo object, BLOB or file link.
				if(js!=null){
					if(exportMeta){						
						js.put("text",c.getLname());
					}
					// dataIndex is always the column's physical name.
					js.put("dataIndex",c.getPname());
					jarr.put(js);
				}
			}
		}catch(Err e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
		}
		return jarr;
	}

	@Override
	protected void SpecialSetAutoIncrease(Param param, Column c)throws Exception{
		js.put("type","numeric");
	}

	@Override
	protected void SpecialSetRelatedUserIdSequence(Param param, Column c)throws Exception{
		js.put("type","numeric");
	}

	/**
	 * Creator and operator org columns reuse the selectable org tree.
	 */
	@Override
	protected void SpecialSetCreatorOrgID(Param param, Column c)throws Exception{
		SpecialSetSelectOrgID(param,c);
	}

	@Override
	protected void SpecialSetOperatorOrgID(Param param, Column c)throws Exception{
		SpecialSetSelectOrgID(param,c);
	}
	@Override
	protected void SpecialSetSelectOrgID(Param param, Column c) throws Exception {
		js.put("type","combotree");
		js.put("editor",OrgParser.parseEditor(c.getDataType(), String.valueOf(c.getId()), c.getPname()));
	}

	@Override
	protected void SpecialSetCreatorDeptID(Param param, Column c) throws Exception {		
		SpecialSetSelectDeptID(param, c);
	}

	@Override
	protected void SpecialSetOperatorDeptID(Param param, Column c)throws Exception{
		SpecialSetSelectDeptID(param, c);
	}

	@Override
	protected void SpecialSetCreateDate(Param param, Column c)throws Exception{
		js.put("type","date");
	}

	@Override
	protected void SpecialSetUpdateDate(Param param, Column c)throws Exception{
		js.put("type","date");
	}	

	@Override
	protected void SpecialSetCreatorUserID(Param param, Column c)throws Exception{
		SpecialSetSelectUserID(param, c);
	}

	@Override
	protected void SpecialSetDateFormat(Param param, Column c) throws Exception {
		// The three full date-time formats map to a plain date filter. Any other format gets a
		// calendar filter whose editor is built from that format.
		SpecialSet sp = c.getSpecialSet();				
		if(sp == SpecialSet.YYYYMMDDHHMMSS || sp == SpecialSet.YYYYMMDDHHMM ||
				sp== SpecialSet.YYYYMMDD){
			js.put("type","date");
		}else{
			js.put("type","calendar");
			js.put("editor",CalendarParser.parseEditor(c.getSpecialSet(), c.getDataType()));
		}
	}

	@Override
	protected void SpecialSetRelatedPassword(Param param, Column c)throws Exception{
		// Sets only xtype viewfield and no type key.
		js.put("xtype","viewfield");
	}
	
	@Override
	protected void SpecialSetDict(Param param, Column c)throws Exception{
		// The dictionary comes from the option_id attribute, cast to AttributeDict, and is read
		// through the plat connection.
		Dict d = ((AttributeDict)c.getAttribute("option_id")).getDict(param.getConnection("plat"));
		// 99 options give a checkbox-group dict filter; 100 or more fall back to the plain string
		// filter.
		if(d.getOptionsArray().length < 100){
			js.put("type","dict");
			js.put("editor",DictParser.parseEditor(String.valueOf(c.getId()), c.getPname(), d, CtrlType.CheckboxGroup,true));
		}else{
			defaultOperation(param,c);
		}
	}

	@Override
	protected void SpecialSetIntegrateID(Param param, Column c)throws Exception{
		Attribute att = c.getAttribute("INTEGRATE_ID");		
		// Without an INTEGRATE_ID attribute, js gets no type and ends up holding only dataIndex.
		if (att != null) {	
			js.put("type","dict");
			// If parseEditor fails it returns null, and org.json's put with a null value removes
			// the key, so the filter keeps type dict but has no editor.
			js.put("editor",IntegrateParser.parseEditor(null,null,(Connection) param.getObject("plat"),att.getValue()));
		}
	}

	@Override
	protected boolean beforeDeal(Param param, Column c) throws Exception {
		// The column must implement ICombineValueColumn, or the cast throws.
		String widgetId = ((ICombineValueColumn)c).getWidgetId();
		// An empty id becomes "-999", which is numeric and not positive, so it skips the widget
		// branch.
		if(widgetId.equals(""))widgetId = "-999";
		// Positive numeric ids such as "12", and any non-numeric id such as "abc", take the widget
		// branch. "0" and "-999" fall through and return true.
		if((Strings.isNumeric(widgetId) && Integer.parseInt(widgetId) > 0) || (!Strings.isNumeric(widgetId))){
			ICombineValueColumn lc = (ICombineValueColumn)c;
			Widget widget = WidgetFactory.getWidget(param.getConnection("plat"),lc.getWidgetId());
			if(widget == null){
				// mkFilters rethrows this Err, so a missing widget aborts the whole filter list.
				throw new Err(Err.DEFINED_ERROR,"过滤条件中引用的控件（id:{0}）丢失。",new String[]{lc.getWidgetId()},"<ol><li>1、返回应用管理->模块管理，找到当前模块需要引用的控件，查找丢失的那个（通常显示为控件id）。</li><li>2、返回控件管理，重新定制丢失的控件。</li><li>3、返回模块管理，将新定制的控件重新绑定到模块上。</li></ol>");
			}else{
				// parseEditor collects the script libraries it needs into libs, and these are
				// serialized under the libs key.
				HashSet<String> libs = new HashSet<String>();
				js.put("type","widget");
				js.put("editor",WidgetParser.parseEditor(param, libs, null,null,widget));
				js.put("libs",CoreUtils.libsToString(libs));
				// Returns false once the widget filter has been written into js; otherwise the
				// method returns true.
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void SpecialSetEffectiveTag(Param param, Column c)throws Exception{
		js.put("type","boolean");
	}
	
	@Override
	protected void SpecialSetFileSize(Param param, Column c)throws Exception{
		js.put("type","numeric");
	}	

	@Override
	protected void SpecialSetGeoObject(Param param, Column c) throws Exception{
		// Geo columns get no filter.
		js = null;
	}

	@Override
	protected void SpecialSetNow(Param param, Column c)throws Exception{
		js.put("type","date");
	}

	@Override
	protected void SpecialSetOperatorUserID(Param param, Column c)throws Exception{
		SpecialSetSelectUserID(param, c);
	}

	@Override
	protected void SpecialSetSelectDeptID(Param param, Column c)throws Exception{
		js.put("type","combotree");
		js.put("editor",DeptParser.parseEditor(c.getDataType(), String.valueOf(c.getId()), c.getPname(), "0"));
	}

	@Override
	protected void SpecialSetSelectUserID(Param param, Column c)throws Exception{
		js.put("type","combotree");
		js.put("editor",UserParser.parseEditor(c.getDataType(), String.valueOf(c.getId()), c.getPname(), "0"));
	}
	@Override
	protected void TypeBLOB(Param param, Column c)throws Exception{
		js = null;
	}
	@Override
	protected void SpecialSetFileLink(Param param, Column c)throws Exception{
		js = null;
	}
	@Override
	protected void TypeDATE(Param param, Column c)throws Exception{
		js.put("type","date");
	}

	@Override
	protected void TypeFLOAT(Param param, Column c)throws Exception{
		js.put("type","numeric");
	}

	@Override
	protected void TypeINT(Param param, Column c)throws Exception{
		js.put("type","numeric");
	}

	@Override
	protected void defaultOperation(Param param, Column c)throws Exception{
		// Fallback for columns that no other hook handles, and for large dictionaries.
		js.put("type","string");
	}
}
