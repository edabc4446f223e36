/*
 * Serves a calendar view of a program's table. The constructor loads the program, its table id,
 * title and events. It wraps the event list in commas so contains(",name,") matches the first and
 * last entries too. mkSqlTable and appendConditions add data-authority restrictions to the query.
 * getData, getModel and delete wrap the base behaviour in event hooks, and getModel also merges
 * the user's saved column settings and filters. The fixed model sets the page size, and destroy
 * unregisters the events.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.calendar.AbstractCalendar;
import com.drariria.ui.core.list.AuthCondition;
import com.drariria.ui.core.list.AuthObject;
import com.drariria.ui.core.list.DataParser;
import com.drariria.ui.core.list.ListDataStructure;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.UserData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.evdedex.core.KingleSystem;

/**
 * 日历模块的模型类
 */
public class ProgramCalendar extends AbstractCalendar
{
	private static final long serialVersionUID = 1L;
	protected AuthObject authObj = null;
    protected boolean responseToEvents = false;		// 是否响应事件
    protected String eventName;

	public ProgramCalendar(Connection conPlat, String objectId) throws Err
	{
		super(objectId);
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		if(prg == null){
			throw new Err(Err.DEFINED_ERROR, 
            		"当前模块（ID：{0}）定制信息丢失", new String[]{objectId}, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		}
		this.tableId = prg.getTabId();
		this.title = "模块";
		
		this.eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, prg.getEventName().trim());
		this.responseToEvents = (this.eventName.length() > 0);
		// For example, "beforegetdata,getdata" becomes ",beforegetdata,getdata," so a check for
		// ",getdata," matches.
		if(this.responseToEvents) this.eventName = "," + 	eventName + ",";
		this.lname = prg.getTitle();
		
	}

	public MetaTable getTable()
	{
		return MetaFactory.getObject(tableId);
	}
	
	@Override
	protected void mkSqlTable(Param param,MetaTable mt,StringBuilder sqlTable, StringBuilder sqlFinal) throws Err
	{
		super.mkSqlTable(param,mt,sqlTable,sqlFinal);
		Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
		int authType = prg.getDataAuth();
		// The auth_type property "0" selects the userId parameter, and any other value selects
		// roleId.
		String userId = param.getString(KingleSystem.getProperty("auth_type").toString().equals("0") ? "userId" : "roleId");
		
		if(authType > 0){
			// authObj is kept on the instance; appendConditions filters only when an earlier
			// mkSqlTable call has set it.
			this.authObj = AuthCondition.getCondition(mt, String.valueOf(authType), "az");
			// Only authority type 6 adds an extra table clause here; the other positive types act
			// only through the condition.
			if(authType == 6 && authObj != null){
				sqlTable.append(authObj.getAuthTableClause(userId));
			}
		}
	}
	
	@Override
	protected boolean appendImportConditions(Param param,StringBuilder sql, MetaTable mt, boolean hasWhere)
	{
		// Adds the navigator condition for this program using alias "a", and returns the OR of the
		// incoming hasWhere and appendWhereClause's result.
		return hasWhere |= CoreUtils.appendWhereClause(sql, NavgatorHandler.generateProgramCondition(param, mt, this.objectId,"a"), hasWhere);
	}
	
	@Override
	protected void appendConditions(Param params, StringBuilder sql, MetaTable mt, boolean hasWhere) throws Err
	{
		if(this.authObj != null){
			String userId = params.getString(KingleSystem.getProperty("auth_type").toString().equals("0") ? "userId" : "roleId");
			// The condition is built from the user or role id together with deptId and orgId, and
			// the updated flag is passed on to the base call.
			hasWhere |= CoreUtils.appendWhereClause(sql, authObj.parseCondition(userId, params.getString("deptId"), params.getString("orgId")), hasWhere);
		}
		
		super.appendConditions(params, sql, mt, hasWhere);
	}
	
	public JSONPart getData(Param param) throws Err
	{
		JSONPart jp = null;
		String programType = param.getStr("programType");
		if(programType.equals("ProgramCalendar") && responseToEvents && eventName.contains(",beforegetdata,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforegetdata", this, jp, param));
    		if(!mark){
    			return jp;
    		}
		}
		
		Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
		
		// Excel export always queries, bypassing the default-show check below.
		if(param.getStr("type").equals("excel")){
			jp = super.getData(param);
		}else{
			// When defaultShow is 0 and dealListDefaultShow returns false, an empty page with
			// total "0" is returned instead of querying.
			if((prg.getDefaultShow() == 0) && !NavgatorHandler.dealListDefaultShow(param, this.tableId)){
				boolean isPure = param.getStr("DataPartMode").equals("puredata");
				jp = DataParser.getJSONPart(new String[][]{}, columns, 0, "0", isPure, false);
			}else{
				jp = super.getData(param);
			}
		}
		
		if(programType.equals("ProgramCalendar") && responseToEvents && eventName.contains(",getdata,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("getdata", this, jp, param));
    		if(!mark){
    			return jp;
    		}
		}
		return jp;
	}
	
	@Override
	protected ListDataStructure getMiddleData(ListDataStructure lds) throws Err
	{
		// This hook does not check programType; a false result returns lds unchanged and skips the
		// base query.
		if(responseToEvents && eventName.contains(",beforequery,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforequery", this, lds));
    		if(!mark){
    			return lds;
    		}
		}
		return super.getMiddleData(lds);
	}
	
	/**
	 * Returns defaultValue when the key is missing or getString throws.
	 */
	protected String getJSONString(JSONObject o, String name, String defaultValue) {
        String ret = null;
        if(o.has(name)) {
            try {
                ret = o.getString(name);
            } catch (JSONException e) {
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }
        return ret;
    }
	
	@Override
	public void saveProfile(Param param)
	{
		// The saved "fields" string is the per-user array that getModel reads back under the same
		// key.
		UserData.set(param.getString("userId"), "ProgramCalendar", this.objectId, param.getStr("fields"));
	}
	
	public JSONPart getModel(Param param) throws Err {
		JSONPart model = null;
		String programType = param.getStr("programType");
		
		if(programType.equals("ProgramCalendar") && responseToEvents && eventName.contains(",beforegetmodel,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforegetmodel", this, model, param));
    		if(!mark){
    			return model;
    		}
		}
		
		model = super.getModel(param);
		String userId = param.getString("userId");
		if(UserData.has(userId, "ProgramCalendar", this.objectId)){
			try {
				String data = UserData.get(userId, "ProgramCalendar", this.objectId);
				JSONArray jarr = new JSONArray(data);
				StringBuilder unit = new StringBuilder();
				JSONObject jo = null;
				// Entry i applies to columns[i]: "sort" becomes a sortInfo entry, and "unit" adds
				// a ":pname:unit" pair.
				for(int i=0;i<jarr.length();i++){
					jo = jarr.getJSONObject(i);
					if(jo.has("sort")){
						JSONPart sort = new JSONPart();
						sort.join("field", this.columns[i].getPname());
						sort.join("direction", jo.getString("sort"));
						model.join("sortInfo", sort);
					}
					if(jo.has("unit")){
						unit.append(":").append(this.columns[i].getPname()).append(":").append(jo.getString("unit"));
					}
				}
				if(unit.length() > 0){
					// The leading colon is stripped. For example, ":a:d:b:h" becomes "a:d:b:h",
					// which is stored both in param and in the model.
					String unt = unit.substring(1).toString();
					param.put("unit_tz_plugin", unt);
					model.join("unit_tz_plugin", unt);
				}
				model.join("modelPatch",jarr);
			} catch (Exception e) {
				// Any failure while reading, such as bad JSON or more entries than columns,
				// deletes the saved settings so later loads do not fail again.
				UserData.delete(userId, "ProgramCalendar", this.objectId);
			}
		}
		
		// Saved list filters become an array of string arrays; with none saved, myFilters is "[]".
		JSONArray jarr = new JSONArray();
		if(UserData.has(userId, "ListSearch", this.objectId)){
			try {
				Object[][] data = UserData.getList(userId, "ListSearch", this.objectId);
				for(int i=0;i<data.length;i++){
					JSONArray jcol = new JSONArray();
					for(int k=0;k<data[i].length;k++){
						jcol.put(data[i][k].toString());
					}
					jarr.put(jcol);
				}
			} catch (Exception e) {
				// Unreadable filters are deleted rather than returned.
				UserData.delete(userId, "ListSearch", this.objectId);
			}
		}
		
		model.append("myFilters", jarr.toString());
		
		if(programType.equals("ProgramCalendar") && responseToEvents && eventName.contains(",getmodel,")){
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("getmodel", this, model, param));
    		if(!mark){
    			return model;
    		}
		}
		
		return model;
	}
	
	public void delete(Param param) throws Err
	{
		String programType = param.getStr("programType");
		if(programType.equals("ProgramCalendar") && responseToEvents && eventName.contains(",beforedelete,")){
    		// A false result from the beforedelete handler cancels the delete.
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("beforedelete", this, param));
    		if(!mark){
    			return;
    		}
		}
		super.delete(param);
		if(programType.equals("ProgramCalendar") && responseToEvents && eventName.contains(",delete,")){
    		// The result of the delete handler makes no difference, because the method ends either
    		// way.
    		boolean mark = ProgramEvent.fire(new com.drariria.util.event.Event("delete", this, param));
    		if(!mark){
    			return;
    		}
		}
	}
	


	public void authIt(Param param) throws Err {
	}

	public void changeGroup(Param param) throws Err {	
	}

	@Override
	public com.drariria.database.Column[] getColumns() {
		return null;
	}
	
	@Override
	public void appendToFixedModel(Param param, Connection conPlat, JSONPart fixed)
	{
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, this.objectId);
		// A row number of 0 means a page size of 20.
		int rowNum = (prg.getRownum() == 0 ? 20 : prg.getRownum());
		fixed.join("PageSize",rowNum);
		fixed.join("title", this.lname);
		// Events logged for this request are appended to the list.
		this.eventName += ProgramEvent.logEvents(param, objectId);
		if(this.eventName.length() > 0){
			this.responseToEvents = true;
		}
	}
	
	@Override
	public void fixPaging(Param param)
	{
		if(this.fixedModel != null){
			int start = param.getInt("start", -1);
			int limit = param.getInt("limit", -1);
			// If either start or limit is missing, both are reset; for example, start=40 with no
			// limit becomes start 0 with limit 20.
			if(start == -1 || limit == -1){
				Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), this.objectId);
				int rowNum = (prg.getRownum() == 0 ? 20 : prg.getRownum());
				param.put("start", 0);
				param.put("limit", rowNum);
			}
		}
	}
	
	@Override
	public void destroy(Param param)
	{
		if(this.responseToEvents){
			// The full eventName string is passed, including any events appended later.
			ProgramEvent.unRegisterProgramEvent(this.objectId, this.eventName);
		}
		super.destroy(param);
	}
}
