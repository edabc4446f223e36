/*
 * Serves the list view of one customized program. The constructor loads the program definition and
 * the events it reacts to, and later calls read that definition for page size, default-show
 * behaviour and data-authority filtering. mkSqlTable sets authObj when the program's data-auth
 * type is positive, and appendConditions reads it, so the authority filter applies only if
 * mkSqlTable ran earlier on this instance. getModel merges the parent model with the user's stored
 * column settings and saved search filters. Hooks around data, model and delete calls fire only
 * when programType is "ProgramFileView" and eventName contains the comma-wrapped event name.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.fileview.AbstractFileView;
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

public class ProgramFileView extends AbstractFileView {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept on the instance after mkSqlTable and left unchanged when the auth type is not positive;
	 * appendConditions adds its condition only when it is non-null.
	 */
	protected AuthObject authObj = null;     //数据权限过滤对象
	protected boolean responseToEvents = false;  //是否响应事件
	protected String eventName;                  //响应的事件
	
	public ProgramFileView(Connection conPlat, String objectId) throws Err {
		super(objectId);
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
		
		// Construction fails with the object id in the message rather than producing a view
		// without a program definition.
		if(prg == null) {
			throw new Err(Err.DEFINED_ERROR, 
				"当前模块（ID：{0}）定制信息丢失",
				new String[] {objectId},
				"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象"
			);
		}

		this.title = "模块";

		//事件
		eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, prg.getEventName().trim());
		this.responseToEvents = eventName.length() > 0;
		// Wrapping lets contains(",name,") match whole names only, e.g. a loaded
		// "beforegetdata,getdata" becomes ",beforegetdata,getdata,", so ",getdata," is not found
		// inside ",beforegetdata,".
		if(responseToEvents) eventName = new StringBuilder(",").append(eventName).append(",").toString();
		
		this.lname = prg.getTitle();
	}
	
	public MetaTable getTable() {
		return MetaFactory.getObject(tableId);
	}
	
	protected void mkSqlTable(Param param, MetaTable mt, 
			StringBuilder sqlTable, StringBuilder sqlFinal) throws Err {
		
		// The parent builds the table clause first, and the type-6 authority clause is appended
		// after it.
		super.mkSqlTable(param, mt, sqlTable, sqlFinal);
			
		Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
		int authType = prg.getDataAuth();
		// The system property auth_type picks the identity: "0" uses userId and any other value
		// uses roleId; appendConditions applies the same rule.
		String userId = param.getString(
				KingleSystem.getProperty("auth_type").toString().equals("0") ?
						"userId" : "roleId" 
		);
		
		//数据权限控制
		if(authType > 0) {
			// The condition is looked up for this table by auth type under alias "az". Only type 6
			// adds a table clause here; other positive types contribute only the WHERE condition
			// in appendConditions.
			authObj = AuthCondition.getCondition(mt, String.valueOf(authType), "az");
			if(authType == 6 && authObj != null) {
				sqlTable.append(authObj.getAuthTableClause(userId));
			}
		}
	}
	
	/**
	 * Adds the navigation-derived program condition on alias "a"; the OR keeps the flag true once
	 * any WHERE exists.
	 */
	protected boolean appendImportConditions(Param param, StringBuilder sql, 
			MetaTable mt, boolean hasWhere) {			
		//设置过虑条件
		hasWhere |= CoreUtils.appendWhereClause(sql, 
				NavgatorHandler.generateProgramCondition(param, mt, objectId, "a"),
				hasWhere);
		return hasWhere;
	}
	
	protected void appendConditions(Param param, StringBuilder sql, 
			MetaTable mt, boolean hasWhere) throws Err {
		if(authObj != null) {
			String userId = param.getString(
					KingleSystem.getProperty("auth_type").toString().equals("0") ?
							"userId" : "roleId" 
			);
			// The updated flag is passed to the parent call so it knows whether a WHERE clause
			// already exists.
			hasWhere |= CoreUtils.appendWhereClause(sql, 
					authObj.parseCondition(userId, param.getString("deptId"), param.getString("orgId")), 
					hasWhere);
		}				
		super.appendConditions(param, sql, mt, hasWhere);
	}

	public JSONPart getData(Param param) throws Err {
		JSONPart jp = null;
		String programType = param.getStr("programType");
		// If the before hook returns false, the method returns null without querying, because jp
		// is still unset.
		if(programType.equals("ProgramFileView") && responseToEvents) {
			if(eventName.contains(",beforegetdata,")) {
				if(!ProgramEvent.fire(new Event("beforegetdata", this, jp, param))) {
					return jp;
				}
			}
		}

		//判断如果是Excel导出
		Program prg = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
		// Excel export always loads through the parent and ignores the default-show setting.
		if(param.getStr("type").equals("excel")) {
			jp = super.getData(param);
		} else {
			String filter = param.getStr("filters");
			//默认不加载数据并且页面上没有查询条件
			if(prg.getDefaultShow() == 0 && 
					!NavgatorHandler.dealListDefaultShow(param, tableId) && 
					(filter.equals("[]") || filter.equals(""))) {
				// No query runs when defaultShow is 0, the navigator does not force showing, and
				// filters is "[]" or empty. An empty row set over the current columns is returned
				// instead, so a first open with no filters shows no rows.
				boolean isPure = param.getStr("DataPartMode").equals("puredata");
				jp = DataParser.getJSONPart(new String[0][], columns, 0, "0", isPure, false);
			} else {
				jp = super.getData(param);
			}
		}
		
		if(programType.equals("ProgramFileView") && responseToEvents) {
			// The return value of the after hook is ignored.
			if(eventName.contains(",getdata,")) {
				ProgramEvent.fire(new Event("getdata", this, jp, param));
			}
		}

		return jp;
	}
	
	protected ListDataStructure getMiddleData(ListDataStructure lds) throws Err {
		if(responseToEvents) {
			// Unlike the other hooks, this one is not gated on programType. A false result returns
			// lds untouched and skips the parent.
			if(eventName.contains(",beforequery,")) {
				if(!ProgramEvent.fire(new Event("beforequery", this, lds))) {
					return lds;
				}
			}
		}

		return super.getMiddleData(lds);
	}
	
	protected String getJSONString(JSONObject object, String fieldName, String defaultValue) {
		String ret;
		// The default is returned both when the key is absent and when its value cannot be read as
		// a string.
		if(object.has(fieldName)) {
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

	public void saveProfile(Param param) {
		// The raw fields string is stored per user under this object id, and getModel reads it
		// back as a JSON array.
		UserData.set(param.getString("userId"), "ProgramFileView", objectId, param.getStr("fields"));
	}	

	public JSONPart getModel(Param param) throws Err {
		JSONPart model = null;
		String programType = param.getStr("programType");
		
		if(programType.equals("ProgramFileView") && responseToEvents) {
			if(eventName.contains(",beforegetmodel,")) {
				if(!ProgramEvent.fire(new Event("beforegetmodel", this, model, param))) {
					return model;
				}
			}
		}
		
		// The model comes from the parent only after the before hook has allowed it.
		model = super.getModel(param);
		
		String userId = param.getString("userId");
		if(UserData.has(userId, "ProgramFileView", objectId)) {
			try {
				String data = UserData.get(userId, "ProgramFileView", objectId);
				JSONArray jarr = new JSONArray(data);

				JSONPart sort;
				StringBuilder unit = new StringBuilder();
				JSONObject jo;
				// Stored entry i describes columns[i]. Each entry with a sort joins its own
				// sortInfo part, and units collect as ":name:unit" pairs, e.g. A in kg and B in m
				// give ":A:kg:B:m".
				for(int i = 0; i < jarr.length(); i++) {
					jo = jarr.getJSONObject(i);
					if(jo.has("sort")) {
						sort = new JSONPart();
						sort.join("field", columns[i].getPname());
						sort.join("direction", jo.getString("sort"));
						model.join("sortInfo", sort);
					}
					if(jo.has("unit")) {
						unit.append(":").append(
								columns[i].getPname()).append(":").append(jo.getString("unit"));
					}
				}
				if(unit.length() > 0) {
					// Dropping the leading colon turns ":A:kg:B:m" into "A:kg:B:m", which goes
					// into both param and the model.
					String unt = unit.substring(1).toString();
					param.put("unit_tz_plugin", unt);
					model.join("unit_tz_plugin", unt);
				}

				model.join("modelPatch", jarr);
			} catch (Exception e) {
				// 在读取自定义UI数据出错的情况下对数据进行删除，保证下次访问的时候能正确顺利
				UserData.delete(userId, "ProgramFileView", objectId);
			}
		}

		// Saved search rows become an array of string arrays. Rows added before a failure stay in
		// the array, and the stored list is then deleted.
		JSONArray jarr = new JSONArray();
		if(UserData.has(userId, "ListSearch", objectId)) {
			try {	
				Object[][] data = UserData.getList(userId, "ListSearch", objectId);
				for(int i = 0; i < data.length; i++) {
					JSONArray row = new JSONArray();
					for(int k = 0; k < data[i].length; k++) {
						row.put(data[i][k].toString());
					}
					jarr.put(row);
				}
			} catch (Exception e) {
				// 在读取自定义UI数据出错的情况下对数据进行删除，保证下次访问的时候能正确顺利
				UserData.delete(userId, "ListSearch", objectId);
			}
		}
		// Always appended, as "[]" when the user has no saved searches.
		model.append("myFilters", jarr.toString());
		
		if(programType.equals("ProgramFileView") && responseToEvents) {
			if(eventName.contains(",getmodel,")) {
				ProgramEvent.fire(new Event("getmodel", this, model, param));
			}
		}
		
		return model;
	}
	
	public void delete(Param param) throws Err {
		String programType = param.getStr("programType");
		
		if(programType.equals("ProgramFileView") && responseToEvents) {
			if(eventName.contains(",beforedelete,")) {
				// A false result cancels the deletion; the delete hook fires only after the parent
				// delete returns.
				if(!ProgramEvent.fire(new Event("beforedelete", this, param))) {
					return;
				}
			}
		}
		
		super.delete(param);
		
		if(programType.equals("ProgramFileView") && responseToEvents) {
			if(eventName.contains(",delete,")) {
				ProgramEvent.fire(new Event("delete", this, param));
			}
		}
	}
	
	/**
	 * Left empty so no authorization check runs for this view.
	 */
	@Override
	public void authIt(Param param) throws Err {
		//不需要进行权限验证
	}
	
	@Override
	public void appendToFixedModel(Param param, Connection conPlat, JSONPart fixed) {
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);

		// 分页每页记录数
		int rowNum = prg.getRownum() == 0 ? 20 : prg.getRownum();
		// A stored row count of 0 means the default of 20 rows per page.
		fixed.join("PageSize", rowNum);
		fixed.join("title", lname);

		// Events named by logEvents are appended to eventName without added separators, and any
		// non-empty result turns on event handling.
		eventName += ProgramEvent.logEvents(param, this.objectId);
		if(this.eventName.length() > 0) this.responseToEvents = true;
	}
	
	@Override
	public void fixPaging(Param param) {
		// Does nothing until the fixed model exists. Start and limit are filled only when either
		// is missing (-1), e.g. with no limit and a rownum of 0 the call sets start 0 and limit
		// 20.
		if(fixedModel == null) return;
		int start = param.getInt("start", -1);
		int limit = param.getInt("limit", -1);
		if(start == -1 || limit == -1) {
			Program prg = ProgramFactory.getInstance().getProgram(
					param.getConnection("plat"), objectId);
			int rowNum = prg.getRownum() == 0 ? 20 : prg.getRownum();
			param.put("start", 0);
			param.put("limit", rowNum);
		}
	}
	
	@Override
	public void destroy(Param param) {
		// Events are unregistered only if this view was responding to them.
		if(this.responseToEvents)ProgramEvent.unRegisterProgramEvent(objectId, this.eventName);
		super.destroy(param);
	}
}
