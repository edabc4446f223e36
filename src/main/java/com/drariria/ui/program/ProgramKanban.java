/*
 * Kanban view for a program's table. The constructor loads the Program, sets the table and
 * resolves its event names into a comma-wrapped list. Data, model and delete calls fire
 * `ProgramEvent` hooks before and after the base work when the request's `programType` is
 * `"ProgramKanban"` and the event name is listed. A `before` hook returning false cancels the
 * step. `mkSqlTable` builds the data-auth object that `appendConditions` later reads, so auth
 * filtering depends on it running first. `getModel` adds per-user saved sort, unit and search
 * settings. `appendToFixedModel` records paging and grouping defaults that `fixPaging` later
 * applies to requests.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.kanban.AbstractKanban;
import com.drariria.ui.core.list.AuthCondition;
import com.drariria.ui.core.list.AuthObject;
import com.drariria.ui.core.list.DataParser;
import com.drariria.ui.core.list.ListDataStructure;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.evdedex.core.KingleSystem;

public class ProgramKanban extends AbstractKanban {
    private static final long serialVersionUID = 1L;
    
    /**
     * Set in `mkSqlTable` when the program's data-auth type is positive and a condition exists.
     * While it is null, `appendConditions` adds no auth clause.
     */
    protected AuthObject authObj = null;

    protected boolean responseToEvents = false;
    /**
     * Stored wrapped in commas so that `contains` matches whole names only. For example,
     * `"getdata,delete"` becomes `",getdata,delete,"`, so `",delete,"` matches while
     * `"beforedelete"` alone would not.
     */
    protected String eventName;
    
    public ProgramKanban(Connection conPlat, String objectId) throws Err  {
        super(objectId);
        Program prg = ProgramFactory.getInstance().getProgram(conPlat,objectId);
        title = "模块"; 
        if (prg == null) {
            // A missing program is a definition error, with the object id filled into the `{0}`
            // placeholder.
            throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失",  new String[] { objectId }, 
                    "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
        }

        setTableId(prg.getTabId());
        eventName = ProgramEvent.loadProgramEvent(conPlat,this.objectId,prg.getEventName().trim());
        // An empty event list turns off all event firing until `appendToFixedModel` possibly adds
        // logged events.
        responseToEvents = eventName.length()>0;
		if(responseToEvents){
			eventName = new StringBuilder().append(",").append(eventName).append(",").toString();
		}
        
        lname = prg.getTitle();
    }

    public MetaTable getTable()
    {
        return MetaFactory.getObject(tableId);
    }

    @Override
    protected void mkSqlTable(Param param, MetaTable mt, StringBuilder sqlTable, StringBuilder sqlFinal) throws Err {
    	super.mkSqlTable(param, mt, sqlTable, sqlFinal);
        Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"),objectId);
        int authType = prg.getDataAuth();
        // The `auth_type` property decides the auth identity: `"0"` uses the user id, any other
        // value uses the role id.
        String userId = param.getString(KingleSystem.getProperty("auth_type").toString().equals("0")?"userId":"roleId");
        if (authType > 0) {
            authObj = AuthCondition.getCondition(mt, String.valueOf(authType),"az");
            // Only type 6 adds a table join clause here; other positive types contribute just the
            // WHERE condition in `appendConditions`.
            if (authType == 6 && authObj!=null) {
            	sqlTable.append(authObj.getAuthTableClause(userId));
            }
        }        
    }

    @Override
    protected boolean appendImportConditions(Param param, StringBuilder sql, MetaTable mt, boolean hasWhere)
    {
        // The `|=` keeps `hasWhere` true once any clause is written, and the returned value tells
        // the caller whether a WHERE already exists.
        hasWhere |= CoreUtils.appendWhereClause(sql, NavgatorHandler.generateProgramCondition(param, mt, objectId, "a"), hasWhere);
		return hasWhere;
    }

    @Override
    protected void appendConditions(Param param, StringBuilder sql, MetaTable mt, boolean hasWhere) throws Err {
        if (authObj!=null) {        
            String userId = param.getString(KingleSystem.getProperty("auth_type").toString().equals("0")?"userId":"roleId");
            // The updated `hasWhere` is passed to the superclass so its own conditions join
            // correctly to the auth clause.
            hasWhere |= CoreUtils.appendWhereClause(sql, authObj.parseCondition(userId, param.getString("deptId"), param.getString("orgId")), hasWhere);
        }
        super.appendConditions(param, sql, mt, hasWhere);

    }

    @Override
    public JSONPart getData(Param param) throws Err {
        JSONPart jp = null;
		String programType = param.getStr("programType");
        if(programType.equals("ProgramKanban")){
            if (responseToEvents) {
                // `jp` is still null here, so the handler receives null and a cancelled request
                // returns null.
                if(eventName.contains(",beforegetdata,") && !ProgramEvent.fire(new Event("beforegetdata", this, jp, param))){
                    return jp;
                }
            }            
        }
        Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"),objectId);
        // Excel export skips the default-show check, so an export always runs the query.
        if(param.getStr("type").equals("excel")){
            jp = super.getData(param);
        } else {
            // When the program's default show is 0 and the navigator does not force showing, an
            // empty data set with a total of 0 is returned without querying.
            if (prg.getDefaultShow() == 0 && !NavgatorHandler.dealListDefaultShow(param,tableId)){ 
                boolean isPure = param.getStr("DataPartMode").equals("puredata");
                jp = DataParser.getJSONPart(new String[0][], columns, 0, "0", isPure, false);
            }else{
                jp = super.getData(param);
            }
        }
		if(programType.equals("ProgramKanban")){
			if (responseToEvents) {
				if(eventName.contains(",getdata,")){
					ProgramEvent.fire(new Event("getdata", this, jp, param));
				}
			}
		}
		return jp; 
    }
    
    @Override
    protected ListDataStructure getMiddleData(ListDataStructure lds) throws Err{
        // If a `beforequery` handler returns false, `lds` is returned without the superclass step.
        if (responseToEvents) {
        	if(eventName.contains(",beforequery,")){
				if(ProgramEvent.fire(new Event("beforequery", this, lds))){
					return super.getMiddleData(lds);
				}
			}else{
				return super.getMiddleData(lds);
			}
        }else{
        	return super.getMiddleData(lds);
        }
        return lds;
	}

    /**
     * Returns the default both when the field is absent and when `getString` throws for it.
     */
    protected String getJSONString(JSONObject object, String fieldName, String defaultValue) {
    	String ret;
        if(object.has(fieldName)){
			try {
				ret = object.getString(fieldName);
			} catch (JSONException e) {
				ret = defaultValue;
			}
        } else {
        	ret = defaultValue;
        }
        return ret;
    }

    @Override
    public JSONPart getModel(Param param) throws Err {
        JSONPart model = null;
        String programType = param.getStr("programType");
        if(programType.equals("ProgramKanban")){
            if (responseToEvents) {
                if(eventName.contains(",beforegetmodel,")){
                    // `model` is still null here, so a cancelled request returns null.
                    if(ProgramEvent.fire(new Event("beforegetmodel", this, model, param))){
                        model = super.getModel(param);
                    }else{
                        return model;
                    }
                }else{
                    model = super.getModel(param);
                }
            }else{
                model = super.getModel(param);
            }
        }else{
            model = super.getModel(param);
        }
        
        String userId = param.getString("userId");
        // These are settings saved by `saveProfile`, where array index i lines up with
        // `columns[i]`. For example, `[{},{"sort":"DESC"},{"unit":"k"}]` sorts on column 1
        // descending and builds `":p2:k"`, where p2 is column 2's physical name.
        if(UserData.has(userId, "ProgramKanban", objectId)){
            try {
                String data = UserData.get(userId, "ProgramKanban", objectId);
                JSONArray jarr = new JSONArray(data);
                StringBuilder unit = new StringBuilder();
                for(int i=0;i<jarr.length();i++){
                    JSONObject jo = jarr.getJSONObject(i);

                	if(jo.has("sort")){
                        JSONPart sort=new JSONPart();
                        sort.join("field", columns[i].getPname());
    					sort.join("direction",jo.getString("sort"));
    					model.join("sortInfo", sort);
                	}
                    // Each unit adds `":name:unit"`; with two units `":a:x:b:y"` builds up before
                    // trimming.
                    if(jo.has("unit"))unit.append(":").append(columns[i].getPname()).append(":").append(jo.getString("unit"));
                }
                if(unit.length()>0){
                	// Dropping the leading colon turns `":a:x:b:y"` into `"a:x:b:y"`.
                	String unt = unit.substring(1).toString();
                	// The value is put into `param` as well, so later processing that uses the
                	// same param object sees the units.
                	param.put("unit_tz_plugin", unt);
    	 			model.join("unit_tz_plugin", unt);
	             }
                model.join("modelPatch", jarr);
            } catch(Exception e) {
                // Any failure, such as bad JSON or an index past the column array, deletes the
                // saved settings so the same failure does not recur.
                UserData.delete(userId, "ProgramKanban", objectId);		   
            }
		}

		//我的查询			
		JSONArray jarr = new JSONArray();
		// Each saved search becomes an array of strings, and a failure deletes the saved searches.
		// `myFilters` is always added, as `"[]"` when there are none.
		if(UserData.has(userId, "ListSearch", objectId)){
			try{
				Object[][] data=UserData.getList(userId, "ListSearch", objectId);
				for(int i=0;i<data.length;i++){
					JSONArray row=new JSONArray();
					for(int k=0;k<data[i].length;k++){
						row.put(data[i][k].toString());
					}
					jarr.put(row);
				}
			}catch(Exception e){
				UserData.delete(userId, "ListSearch", objectId);
			}
		}
		model.append("myFilters", jarr.toString());

		if(programType.equals("ProgramKanban")){
            if (responseToEvents) {
                if(eventName.contains(",getmodel,")){
                    ProgramEvent.fire(new Event("getmodel", this, model, param));
                }
            }
        }
        return model; 
    }

    @Override
    public void delete(Param param) throws Err {
        String programType = param.getStr("programType");
        if(programType.equals("ProgramKanban")){
            if (responseToEvents) {
                if(eventName.contains(",beforedelete,")){
                    // A beforedelete handler returning false cancels the delete.
                    if(!ProgramEvent.fire(new Event("beforedelete", this, param))){
                        return;
                    }
                }
            }
        }
        // This point is reached only when no `beforedelete` handler cancelled the delete.
        super.delete(param);
        if(programType.equals("ProgramKanban")){
            if (responseToEvents) {
                if(eventName.contains(",delete,")){
                    ProgramEvent.fire(new Event("delete", this, param));
                }
            }
        }
    }

    @Override
    public void authIt(Param param) throws Err {
    }

    @Override
    public void appendToFixedModel(Param param,Connection conPlat, JSONPart fixed){
        Program prg = ProgramFactory.getInstance().getProgram(conPlat,objectId);
        // A row count of 0 means the default page size of 20.
        int rowNum = prg.getRownum()==0?20:prg.getRownum();
        fixed.join("PageSize", rowNum);
        fixed.join("title", lname);
        MetaTable tab = getTable();
        String groupString = prg.getOrderColumn();
		if(!groupString.equals("")){
			// The order column holds comma-separated ids of groupable columns. Any failure, such
			// as an unknown id, prints the trace and leaves out `groupColumns` entirely, because
			// the join runs only after the loop.
			String[] colIds = groupString.split(",");
			JSONArray jarr = new JSONArray();
			try {
				for(int i=0;i<colIds.length;i++){
					JSONObject jo = new JSONObject();
					MetaColumn col = tab.getColumn(colIds[i]);
					jo.put("colId", colIds[i]);
					jo.put("pName", col.getPname());
					jo.put("lName", col.getLname());
					jarr.put(jo);
				}
				fixed.join("groupColumns", jarr);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
        String defaultGroup = prg.getOrderType();
        try {
            // The order type holds the default group column id, where `""` or `"0"` means none.
            // The ascending default set here is what `fixPaging` applies.
            if(!defaultGroup.equals("") && !defaultGroup.equals("0")){
                JSONObject jo = new JSONObject();
                MetaColumn col = tab.getColumn(defaultGroup);
                setDefaultGroup(col.getPname());
                setDefaultGroupDir("ASC");
                jo.put("colId", defaultGroup);
                jo.put("pName", col.getPname());
                jo.put("lName", col.getLname());
                fixed.join("defaultGrp", jo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logged events are appended to the list, and firing is enabled whenever the combined list
        // is non-empty.
        eventName += ProgramEvent.logEvents(param,objectId);
        if(eventName.length()>0)responseToEvents = true;
    }

    @Override
    public void fixPaging(Param param) {
        if(this.getDefautGroup()!=null){
            // The default grouping fills in only when the request did not specify its own
            // `groupBy`.
            if(param.getString("groupBy")==null || param.getString("groupBy").equals("")){
                param.put("groupBy", this.getDefautGroup());
                param.put("groupDir", this.getDefautGroupDir());
            }
        }
        
        if(fixedModel!=null){
            int start = param.getInt("start", -1);
            int limit = param.getInt("limit", -1);
            // When either `start` or `limit` is missing (default -1), paging resets to the first
            // page. For example, with a row count of 0 this gives `start` 0 and `limit` 20.
            if(start==-1 || limit==-1){
                Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"),objectId);
                int rowNum = prg.getRownum()==0?20:prg.getRownum();
                param.put("start", 0);
                param.put("limit", rowNum);
            }
        }
    }

    @Override
    public void destroy(Param param){
    	if(responseToEvents){
            // Unregistration is skipped when no events were ever enabled.
            ProgramEvent.unRegisterProgramEvent(objectId,eventName);
        }
        super.destroy(param);
    }

    @Override
    public void saveProfile(Param param) {
    	// The raw `fields` string is stored as given, and `getModel` later parses it as a JSON
    	// array aligned with the columns.
    	UserData.set(param.getString("userId"),"ProgramKanban",objectId,param.getStr("fields"));
    }

}
