/*
 * Serves the list view of a customised module. The constructor reads the module definition for its
 * table id, custom properties and event list. When SQL is built, mkSqlTable sets authObj from the
 * module's data-permission level, and appendConditions later adds that object's condition, so the
 * two must run in that order. getData can return an empty page without querying, and getModel
 * merges module properties, the user's saved column profile and saved searches into the model.
 * appendToFixedModel adds page size and grouping, and fixPaging fills missing grouping and paging
 * values from those defaults before a query.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaColumn;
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

import java.util.HashMap;
import java.util.Iterator;

/**
 * 模块列表类
 */
public class ProgramList extends AbstractList {
	private static final long serialVersionUID = 1L;
	//AuthObject对象
	protected AuthObject authObj=null;	
	//是否响应事件
	protected boolean responseToEvents=false;
	//运行的事件，eg:",getDefaultData,beforesave,"
	protected String eventName;
	//定制属性
	protected HashMap<String, String> prgProperty = new HashMap<String, String>();

	/**
	 * 模块初始化
	 * 
	 * @param conPlat
	 *            模块平台数据库链接
	 * @param code
	 *            模块ID
	 * @throws Err
	 */
	public ProgramList(Connection conPlat, String code) throws Err {
		super(code);
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, code);
		this.title = "模块";
		if (prg == null) {// 定制信息丢失
			throw new Err(Err.DEFINED_ERROR,
					"当前模块（ID：{0}）定制信息丢失", new String[] { code },
					"如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		} else {
			prgProperty = prg.getProperty();
			this.setTableId(prg.getTabId());
			// 加载事件
			this.eventName = ProgramEvent.loadProgramEvent(conPlat,
					this.objectId, prg.getEventName().trim());
			// The raw list is wrapped in commas so the contains(",name,") checks also match the
			// first and last names, e.g. "getdata" becomes ",getdata,".
			this.responseToEvents = this.eventName.length() > 0;
			if (this.responseToEvents)
				this.eventName = "," + this.eventName + ",";
		}
		// 取得总Lname
		this.lname = prg.getTitle();

		// The constructor calls close on conPlat before returning, so a caller that still needs
		// that connection must account for it.
		conPlat.close();
	}

	public MetaTable getTable() {
		return MetaFactory.getObject(this.tableId);
	}

	/**
	 * 描述：若有第三表处理和数据权限，则在tab的基础上重新合成表名。
	 * @param param
	 * @param tab
	 * @param sql1
	 * @param sql2
	 * @throws Err
	 * auth_type: 0为用户,否则为角色
	 */
	protected void mkSqlTable(Param param, MetaTable tab, StringBuilder sql1,
			StringBuilder sql2) throws Err {
		super.mkSqlTable(param, tab, sql1, sql2);
		Program prg = ProgramFactory.getInstance().getProgram(
				param.getConnection("plat"), this.objectId);
		// df is the module's data-permission level. When it is 0 or less, authObj keeps whatever
		// value it already had.
		int df = prg.getDataAuth();
		// The system property auth_type picks the key: "0" reads userId, any other value reads
		// roleId.
		String userId = param
				.getString(KingleSystem.getProperty("auth_type").toString().equals("0") ? "userId"
						: "roleId");
		if (df>0) {
			authObj = AuthCondition.getCondition(tab, String.valueOf(df), "az");

			// Only level 6 adds an extra table clause to sql1; the other positive levels supply
			// just the WHERE condition used in appendConditions.
			if (df == 6) {
				if (authObj != null)
					sql1.append(authObj.getAuthTableClause(userId));
			}
		}
	}

	protected boolean appendImportConditions(Param param, StringBuilder sql,
			MetaTable mt, boolean hasWhere) {
		// Adds the navigator's condition for this module, using table alias "a", and ORs the
		// result into hasWhere so later clauses know whether a WHERE already exists.
		hasWhere |= CoreUtils.appendWhereClause(sql,
				NavgatorHandler.generateProgramCondition(param, mt,
						this.objectId, "a"), hasWhere);
		return hasWhere;
	}

	protected void appendConditions(Param param, StringBuilder sql,
			MetaTable mt, boolean hasWhere) throws Err {
		if (this.authObj != null) {
			String userId = param
					.getString(KingleSystem.getProperty("auth_type").toString().equals("0")? "userId"
							: "roleId");
			// The permission condition is added before the superclass conditions, and hasWhere is
			// updated so super.appendConditions joins with the right keyword.
			hasWhere |= CoreUtils.appendWhereClause(sql, this.authObj
					.parseCondition(userId, param.getString("deptId"), param
							.getString("orgId")), hasWhere);
		}
		super.appendConditions(param, sql, mt, hasWhere);
	}

	public JSONPart getData(Param param) throws Err {
		JSONPart jp = null;
		// 取得编码
		String programType = param.getStr("programType");
		// 在getdata触发之前
		if (programType.equals("ProgramList") && responseToEvents) {
			if (this.eventName.contains(",beforegetdata,")) {
				if (!ProgramEvent.fire(new Event("beforegetdata", this, jp,
						param)))
					return jp;
			}
		}
		Program prg = ProgramFactory.getInstance().getProgram(
				param.getConnection("plat"), this.objectId);

		// An Excel export always runs the full query, ignoring the default-show setting.
		if (param.getStr("type").equals("excel")) {// 处理导出数据
			jp = super.getData(param);
		} else {
			String filter = param.getStr("filters");

			// 加入查询动作
			if (prg.getDefaultShow() == 0
					&& !NavgatorHandler
							.dealListDefaultShow(param, this.tableId)
					&& (filter.equals("[]") || filter.equals(""))) {
				// 模拟生成jp
				boolean isPure = param.getStr("DataPartMode").equals("puredata");
				// Reached when defaultShow is 0, the navigator does not force a display, and
				// filters are "" or "[]": an empty zero-row part is returned without querying, in
				// pure-data form when DataPartMode is "puredata".
				jp = DataParser.getJSONPart(new String[0][], this.columns, 0,"0", isPure, false);
			} else {
				jp = super.getData(param);
			}
		}
		// 在getdata触发之后
		if (programType.equals("ProgramList") && responseToEvents) {
			if (this.eventName.contains(",getdata,")) {
				ProgramEvent.fire(new Event("getdata", this, jp, param));
			}
		}
		return jp;
	}

	protected ListDataStructure getMiddleData(ListDataStructure lds)
			throws Err {
		// beforequery fires whatever the programType; a false result returns lds unchanged and
		// skips the superclass query step.
		if (this.responseToEvents) {
			if (this.eventName.contains(",beforequery,")) {
				if (!ProgramEvent.fire(new Event("beforequery", this, lds)))
					return lds;
			}
		}
		return super.getMiddleData(lds);
	}

	protected String getJSONString(JSONObject jo, String key, String defaultV) {
		String ret;
		// Returns defaultV when the key is missing or its value cannot be read as a string.
		if (jo.has(key)) {
			try {
				ret = jo.getString(key);
			} catch (JSONException e) {
				ret = defaultV;
			}
		} else {
			ret = defaultV;
		}
		return ret;
	}

	public void saveProfile(Param param) {
		// Stores the client's field layout per user and module; getModel reads it back under the
		// same keys.
		UserData.set(param.getString("userId"), "ProgramList", this.objectId,
				param.getStr("fields"));
	}

	/**
	 * 取得JSONPart类型Model方法
	 * 
	 * @return JSONPart类型Model
	 */
	public JSONPart getModel(Param param) throws Err {
		JSONPart jp = null;
		// 取得编码
		String programType = param.getStr("programType");
		// 在getModel触发之前
		if (programType.equals("ProgramList") && responseToEvents) {
			if (this.eventName.contains(",beforegetmodel,")) {
				if (!ProgramEvent.fire(new Event("beforegetmodel", this, jp,
						param)))
					return jp;
			}
		}
		jp = super.getModel(param);

		String key;
		Iterator<String> iter = this.prgProperty.keySet().iterator();
		while (iter.hasNext()) {
			key = iter.next();
			String value = this.prgProperty.get(key);
			jp.join(key, value);
		}
		String userId = param.getString("userId");
		if (UserData.has(userId, "ProgramList", this.objectId)) {
			try {
				String data = UserData.get(userId, "ProgramList", this.objectId);
				JSONArray jarr = new JSONArray(data);

				StringBuilder unit = new StringBuilder();
				// Entry i of the saved array is matched to columns[i] by position, so a layout
				// with more entries than columns throws and is discarded below.
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jo = jarr.getJSONObject(i);
					if (jo.has("sort")) {
						JSONPart js = new JSONPart();
						js.join("field", this.columns[i].getPname());
						js.join("direction", jo.getString("sort"));
						jp.join("sortInfo", js);
					}
					if (jo.has("unit")) {
						unit.append(":").append(this.columns[i].getPname())
								.append(":").append(jo.getString("unit"));

					}
				}
				if (unit.length() > 0) {
					// Drops the leading colon, e.g. units "w" on column a and "k" on column b give
					// ":a:w:b:k", then "a:w:b:k".
					String unt = unit.substring(1).toString();
					param.put("unit_tz_plugin", unt);
					jp.join("unit_tz_plugin", unt);
				}
				jp.join("modelPatch", jarr);
			} catch (Exception e) {
				// Any failure while reading the saved layout deletes it, so one bad profile does
				// not break every later load.
				UserData.delete(userId, "ProgramList", this.objectId);
			}
		}
		
		JSONArray jarr = new JSONArray();
		if (UserData.has(userId, "ListSearch", this.objectId)){
			 try{
				 Object[][] data =  UserData.getList(userId, "ListSearch", this.objectId);
				 for (int i = 0; i < data.length; i++) {
					 JSONArray row= new JSONArray();
					 for(int k=0; k<data[i].length; k++){
						 // Every saved search cell is sent as text. myFilters is "[]" when there
						 // are none or when reading failed.
						 row.put(data[i][k].toString());
					 }
					 jarr.put(row);
				 }
			 }catch(Exception e){
				UserData.delete(userId, "ListSearch", this.objectId); 
			 }
		}
		jp.append("myFilters", jarr.toString());
		
		// 在getModel触发之后
		if (programType.equals("ProgramList") && responseToEvents) {
			if (this.eventName.contains(",getmodel,")) {
				ProgramEvent.fire(new Event("getmodel", this, jp, param));
			}
		}
		return jp;
	}

	public void delete(Param param) throws Err {
		//取得编码
		String programType=param.getStr("programType");
		//在delete触发之前
		if(programType.equals("ProgramList") && responseToEvents){
			if(this.eventName.contains(",beforedelete,")){
				if(!ProgramEvent.fire(new Event("beforedelete",this,param))) return;
			}
		}
		super.delete(param);
		//在delete触发之后
		if(programType.equals("ProgramList") && responseToEvents){
			if(this.eventName.contains(",delete,")){
				ProgramEvent.fire(new Event("delete",this,param));
			}
		}
	}	

	@Override
	public void authIt(Param para) throws Err {
	}

	@Override
	public void appendToFixedModel(Param param, Connection conPlat,
			JSONPart model) {
		Program prg = ProgramFactory.getInstance().getProgram(conPlat,
				this.objectId);

		// 设置默认每页行数
		int rowNum=prg.getRownum()==0?20:prg.getRownum();
		model.join("PageSize", rowNum);
		// 设置标题
		model.join("title", this.lname);
		//补充分组信息
		MetaTable tab=this.getTable();
		String groupString=prg.getOrderColumn();
		if (!groupString.equals("")){
			// orderColumn is a comma-separated list of column ids. If any id fails, for example
			// because getColumn returns no column, the exception is printed and groupColumns is
			// left out entirely.
			String[] colIds=groupString.split(",");
			JSONArray jarr=new JSONArray();
			try {
				for (int i = 0; i < colIds.length; i++) {
					JSONObject jo=new JSONObject();
					MetaColumn col=tab.getColumn(colIds[i]);		
					jo.put("colId", colIds[i]);
					jo.put("pName", col.getPname());
					jo.put("lName", col.getLname());
					jarr.put(jo);
				}
				model.join("groupColumns", jarr);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// 设置默认分组 
		groupString=prg.getOrderType();
		// An orderType other than "" or "0" is a column id used as the default ascending group;
		// setDefaultGroup stores it so fixPaging can apply it.
		if (!groupString.equals("") && !groupString.equals("0")){
			try {
				JSONObject jo=new JSONObject();
				MetaColumn col=tab.getColumn(groupString);
				this.setDefaultGroup(col.getPname());
				this.setDefaultGroupDir("ASC");
				jo.put("colId", groupString);
				jo.put("pName", col.getPname());
				jo.put("lName", col.getLname());
				model.join("defaultGrp", jo);
			} catch (Exception e) {	e.printStackTrace();}

		}
		
		// 记录日志
		this.eventName += ProgramEvent.logEvents(param, this.objectId);
		if (this.eventName.length() > 0)
			this.responseToEvents = true;
	}

	public void fixPaging(Param para) {
		if (getDefautGroup() != null) {
			// A request with no groupBy gets the default group and its direction.
			if (para.getString("groupBy") == null || para.getString("groupBy").equals("")) {
				para.put("groupBy", getDefautGroup());
				para.put("groupDir", getDefautGroupDir());
			}	
		}
		
		if (this.fixedModel != null) {
			int start = para.getInt("start", -1);
			int limit = para.getInt("limit", -1);
			// A missing start or limit is reported as -1 and replaced by a first page, e.g. a
			// module with rownum 0 yields start 0 and limit 20.
			if (start == -1 || limit == -1) {
				Program prg = ProgramFactory.getInstance().getProgram(
						para.getConnection("plat"), this.objectId);
				// 设置默认每页行数
				int rowNum=prg.getRownum()==0?20:prg.getRownum();				
				para.put("start", 0);
				para.put("limit", rowNum);
			}
		}
	}

	@Override
	public void destroy(Param para) {
		if (this.responseToEvents)
			ProgramEvent.unRegisterProgramEvent(this.objectId, this.eventName);
		super.destroy(para);
	}

}
