/*
 * Serves a configured program as a list. It loads the program definition by object id, builds the
 * list query with data-authorization and navigator conditions, and returns model and data as
 * JSONPart values. Named events configured for the program are kept in eventName as a
 * comma-wrapped list. They fire around the query, and before and after getData, getModel and
 * delete when the request's programType is ProgramList; a false result from a before-event stops
 * that step. The user's saved column profile, written by saveProfile, is merged into the model by
 * getModel.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.list.AbstractList;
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

public class ProgramGantt extends AbstractList {
   
	private static final long serialVersionUID = 1L;
	/**
	 * Authorization object chosen in mkSqlTable and read later by appendConditions to add the
	 * user's data condition; it is only assigned when the program has a positive data-auth type.
	 */
	protected AuthObject authObj = null;
	/**
	 * Turned on when the loaded event list is non-empty, and again by appendToFixedModel when
	 * logged events are appended.
	 */
	protected boolean responseToEvents = false;
    protected String eventName;
	/**
     * 构造函数
     */
    public ProgramGantt(Connection conPlat, String objectId) throws Err {
        super(objectId);
       	// The program definition must exist; a missing one is reported as a defined error with the
       	// object id filled into the message.
       	Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
        title="模块";
        if (prg == null) {
			throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失", new String[] { objectId }, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
        }

        eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, prg.getEventName().trim());
        responseToEvents = eventName.length() > 0;
        // Wrapping in commas makes the contains checks below match whole names only: the name
        // beforegetdata becomes ",beforegetdata,", which contains ",beforegetdata," but not
        // ",getdata,".
        if( responseToEvents ) eventName = "," + eventName + ",";
        this.lname = prg.getTitle();
    }

    public MetaTable getTable() {
        return MetaFactory.getObject(this.tableId);
    }
   

    /**
	 * Creates the sql table.
	 * 
	 * @param param
	 *            the param
	 * @param mt
	 *            the mt
	 * @param sqlTable
	 *            the sql table
	 * @param sqlFinal
	 *            the sql final
	 * @throws Err
	 *             the err
	 */
	protected void mkSqlTable(Param param, MetaTable mt, StringBuilder sqlTable, StringBuilder sqlFinal) throws Err {
		super.mkSqlTable(param, mt, sqlTable, sqlFinal);
		Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
		int authType = prg.getDataAuth();
		// The system property auth_type equal to "0" selects the caller's userId, and any other
		// value selects the roleId, as the identity passed to the authorization clause.
		String userId = param.getString(KingleSystem.getProperty("auth_type").toString().equals("0") ? "userId" : "roleId");
		// Only positive data-auth types set authObj. Type 6 also joins an extra table clause into
		// the FROM part, while other types contribute only the WHERE condition added in
		// appendConditions.
		if (authType > 0) {
			authObj = AuthCondition.getCondition(mt, String.valueOf(authType), "az");
			if (authType == 6 && authObj != null) {
				sqlTable.append(authObj.getAuthTableClause(userId));
			}
		}
	}

	/**
	 * Append import conditions.
	 * 
	 * @param param
	 *            the param
	 * @param sql
	 *            the sql
	 * @param mt
	 *            the mt
	 * @param hasWhere
	 *            the has where
	 * @return true, if successful
	 */
	protected boolean appendImportConditions(Param param, StringBuilder sql, MetaTable mt, boolean hasWhere) {
		// Adds the navigator's program condition for alias a. The flag is OR-ed, so it stays true
		// once any WHERE clause has been written, whether by an earlier step or here.
		hasWhere |= CoreUtils.appendWhereClause(sql, NavgatorHandler.generateProgramCondition(param, mt, this.objectId, "a"), hasWhere);
		return hasWhere;
	}

	/**
	 * Append conditions.
	 * 
	 * @param param
	 *            the param
	 * @param sql
	 *            the sql
	 * @param mt
	 *            the mt
	 * @param hasWhere
	 *            the has where
	 * @throws Err
	 *             the err
	 */
	protected void appendConditions(Param param, StringBuilder sql, MetaTable mt, boolean hasWhere) throws Err {
		// Uses the authObj set by mkSqlTable, with the same userId/roleId choice plus the caller's
		// deptId and orgId; this condition is added before the superclass conditions.
		if (authObj != null) {
			String userId = param.getString(KingleSystem.getProperty("auth_type").toString().equals("0") ? "userId" : "roleId");
			hasWhere |= CoreUtils.appendWhereClause(sql, authObj.parseCondition(userId, param.getString("deptId"), param.getString("orgId")), hasWhere);
		}
		super.appendConditions(param, sql, mt, hasWhere);
	}
	
	/**
	 * @param param
	 * @return JSONPart
	 * @throws Err
	 */
    public JSONPart getData(Param param) throws Err {
    	JSONPart jp = null;
		String programType = param.getStr("programType");
		// Events fire only for requests whose programType is ProgramList. When the beforegetdata
		// handler returns false, the method returns null without querying.
		if (programType.equals("ProgramList") && responseToEvents && eventName.contains(",beforegetdata,")) {
			if (!ProgramEvent.fire(new Event("beforegetdata", this, jp, param))) {
				return jp;
			}
		}
		
		Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
		// Excel export always runs the full query and ignores the program's default-show setting.
		if (param.getStr("type").equals("excel")) {
			jp = super.getData(param);
		} else if (prg.getDefaultShow() == 0 && !NavgatorHandler.dealListDefaultShow(param, this.tableId)) {
			boolean isPure = param.getStr("DataPartMode").equals("puredata");
			jp = DataParser.getJSONPart(new String[0][], columns, 0, "0", isPure, false);
		} else {
			jp = super.getData(param);
		}
		
		if (programType.equals("ProgramList") && responseToEvents && eventName.contains(",getdata,")) {
			ProgramEvent.fire(new Event("getdata", this, jp, param));
		}
		return jp;
    }

    /**
	 * Calls beforequery event and do default query
	 * 
	 * @param lds
	 *            the list data structure
	 * @return the query result
	 */
	@Override
    protected ListDataStructure getMiddleData(ListDataStructure lds) throws Err {
    	// A false beforequery result returns the structure as given, without running the default
    	// query.
    	if (responseToEvents && eventName.contains(",beforequery,")) {
			if (!ProgramEvent.fire(new Event("beforequery", this, lds))) {
				return lds;
			} else {
				return super.getMiddleData(lds);
			}
		}
		return super.getMiddleData(lds);
    }

	/**
	 * Reads a string field, falling back to the default when it is missing or unreadable.
	 * 
	 * @param object the object
	 * @param fieldName the field name
	 * @param defaultValue the default value
	 * @return the field value or the default value
	 */
	protected String getJSONString(JSONObject object, String fieldName, String defaultValue) {
		String ret;
		// Missing fields and values that cannot be read as strings both yield the default.
		if (object.has(fieldName)) {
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
   
    /**
     * Saves a state.
     * 
     * @param param the param
     */
    public void saveProfile(Param param) {
    	// Stores the client's fields string under the user, ProgramList and this object id;
    	// getModel reads the same key back as a JSON array.
    	UserData.set(param.getString("userId"), "ProgramList", this.objectId, param.getStr("fields"));
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drariria.ui.core.list.AbstractList#getModel(com.drariria.ui.core.utils.Param)
	 */
	public JSONPart getModel(Param param) throws Err {
		JSONPart model = null;
		String programType = param.getStr("programType");
		if (programType.equals("ProgramList") && responseToEvents && eventName.contains(",beforegetmodel,")) {
			if (!ProgramEvent.fire(new Event("beforegetmodel", this, model, param))) {
				return model;
			}
		}
		// Reached only when no beforegetmodel handler returned false; a false result returns null
		// instead.
		model = super.getModel(param); // 获得基本JSONObject模型
		
		// 获得用户收藏模型数据
		String userId = param.getString("userId");
		if (UserData.has(userId, "ProgramList", this.objectId)) {
			try {
				String data = UserData.get(userId, "ProgramList", this.objectId);
				JSONArray jarr = new JSONArray(data);
				StringBuilder unit = new StringBuilder();
				// Array position i is matched to columns[i], so the saved profile follows the
				// current column order. Sort entries become sortInfo items, and unit entries are
				// concatenated as :name:unit pairs.
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jo = jarr.getJSONObject(i);
					if (jo.has("sort")) {
						JSONPart sort = new JSONPart();
						sort.join("field", this.columns[i].getPname());
						sort.join("direction", jo.getString("sort"));
						model.join("sortInfo", sort);
					}
					if (jo.has("unit")) {
						unit.append(":").append(this.columns[i].getPname()).append(":").append(jo.getString("unit"));
					}
				}
				if (unit.length() > 0) {
					// Drops the leading colon. Columns A with unit km and B with unit kg give
					// ":A:km:B:kg", which is stored as "A:km:B:kg" in both the request and the
					// model.
					String unt = unit.substring(1).toString();
					param.put("unit_tz_plugin", unt);
					model.join("unit_tz_plugin", unt);
				}
				model.join("modelPatch", jarr); // 将收藏模型数据一次性加入到model中
			} catch (Exception e) {
				// Any failure while applying the saved profile deletes it from user data.
				UserData.delete(userId, "ProgramList", this.objectId);
			}
		}
		// 获得用户收藏模型数据， END
		if (programType.equals("ProgramList") && responseToEvents && eventName.contains(",getmodel,")) {
			ProgramEvent.fire(new Event("getmodel", this, model, param));
		}
		return model;
	}

	
	public void delete(Param param) throws Err {
		// beforedelete service
		String programType = param.getStr("programType");
		// A false beforedelete result skips both the delete and the delete event.
		if (programType.equals("ProgramList") && responseToEvents && eventName.contains(",beforedelete,")) {
			if (!ProgramEvent.fire(new Event("beforedelete", this, param))) {
				return;
			}
		}

		super.delete(param);
		
		// delete service
		if (programType.equals("ProgramList") && responseToEvents && eventName.contains(",delete,")) {
			ProgramEvent.fire(new Event("delete", this, param));
		}
	}

	/**
	 * Overridden with an empty body, so no authorization work is done in this step for this list.
	 */
	@Override
	public void authIt(Param param) throws Err {
		// do nothing
	}
	
	/**
	 * Sets the custom
	 * 
	 * @param conPlat
	 *            the conPlat
	 * @param fixed
	 *            the fixed
	 */
	public void appendToFixedModel(Param param, Connection conPlat, JSONPart fixed) {
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		// A stored row count of 0 means the default page size of 20.
		int rowNum = prg.getRownum() == 0 ? 20 : prg.getRownum();
		fixed.join("PageSize", rowNum);		
		fixed.join("title", lname);
		// Event(程序编号+事件)
		eventName += ProgramEvent.logEvents(param, objectId);
		if (eventName.length() > 0) {
			responseToEvents = true;
		}
		return;
	}
	
	public void fixPaging(Param param) {
		// Applies only when a fixed model exists. If either start or limit is absent (read as -1),
		// paging is reset to the first page with the program's row count, which defaults to 20.
		if (fixedModel != null) {
			int start = param.getInt("start", -1);
			int limit = param.getInt("limit", -1);
			if (start == -1 || limit == -1) {
				Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
				int rowNum = prg.getRownum() == 0 ? 20 : prg.getRownum();
				param.put("start", 0);
				param.put("limit", rowNum);
			}
		}
	}
	
	@Override
	public void destroy(Param param) {
		// Releases this object's events by their name list before the superclass cleanup runs.
		if (responseToEvents) {
			ProgramEvent.unRegisterProgramEvent(objectId, eventName);
		}
		super.destroy(param);
	}
}
