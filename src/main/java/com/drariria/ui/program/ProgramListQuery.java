/*
 * Serves a list screen built on a saved query. The constructor loads the program's event names and
 * page size. initialize must run next: it builds one column per query cell, applies the ctrl_query
 * layout rows, and caches the result in fixed. getModel copies fixed and adds the user's saved
 * column layout, the buttons and the saved filters. getData runs the query with the request's
 * filter, sort and paging and returns rows as a JSON fragment. Both firing points check the
 * comma-wrapped eventName string before calling ProgramEvent.fire.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.bi.QuerySearch;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.list.List;
import com.drariria.ui.core.list.ListSearchCondition;
import com.drariria.ui.core.list.ModelField;
import com.drariria.ui.core.parser.DictParser;
import com.drariria.ui.core.parser.ListFilterBuilder;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.grid.Grid;
import com.drariria.unit.Unit;
import com.drariria.unit.UnitFactory;
import com.drariria.util.Factory;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.util.json.JSObjectValue;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.tallelio.query.Query;

import java.util.HashMap;
import java.util.Map;

public class ProgramListQuery implements List, HelpTemplateGeneration {
	private static final long serialVersionUID = 1L;
	protected boolean responseToEvents = false; //是否响应事件
	protected String objectId;
	/**
	 * Once events exist, the names are kept wrapped in commas, so contains(",getdata,") matches
	 * only a whole name. For example, ",getdata,beforequery," matches but ",getdatax," does not.
	 */
	protected String eventName;
	protected String title;
	protected String dbLink;
	/**
	 * Set by initialize from ctrl_query rows with a non-empty sort_type. When non-null, these take
	 * precedence over the request's sort and dir in getData.
	 */
	protected String orderColumn;
	protected String orderType;
	protected String queryId;
	protected ProgramListQueryColumn[] columns;
	/**
	 * Holds the columns configured in ctrl_query first, in seq order, followed by the unconfigured
	 * columns in query-cell order.
	 */
	protected ProgramListQueryColumn[] sortedColumns;
	protected int pageSize;
	/**
	 * The model built once by initialize; getModel works on a copy of it.
	 */
	protected JSONPart fixed = null;
	/**
	 * Maps each query cell title to its column. It is used to validate sort names, to resolve
	 * filter fields and to match saved user layouts.
	 */
	protected HashMap<String, ProgramListQueryColumn> modelCache;

	/**
	 * Throws a DEFINED_ERROR if no program exists for objectId; title is assigned before that
	 * check.
	 */
	public ProgramListQuery(Connection conPlat, String objectId) throws Err {
		this.objectId = objectId;
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, this.objectId);
		title = "模块";
		if (prg == null) {
			throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失", new String[] { objectId }, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
		}
		eventName = prg.getEventName();
		eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, eventName.trim());
		pageSize = prg.getRownum();
		// An empty event string after loading means getData and getModel fire nothing.
		responseToEvents = eventName.length() > 0;
		if (responseToEvents) {
			eventName = ("," + eventName + ",");
		}
		queryId = prg.getQueryId();
		modelCache = new HashMap();
	}

	/**
	 * Fires beforegetdata, builds the SQL from the import and search conditions, fires
	 * beforequery, fetches one page, translates dictionary columns, fires getdata and returns the
	 * fragment.
	 */
	public JSONPart getData(Param param) throws Err {
		JSONPart data = new JSONPart();
		// If a beforegetdata handler returns false, the still-empty data is returned at once.
		if ((this.responseToEvents) && (eventName.contains(",beforegetdata,")) && (!ProgramEvent.fire(new Event("beforegetdata", this, data, param)))) {
			return data;
		}
		// In "puredata" mode the result is the bare row array; otherwise it is "data" plus
		// "totalRecords".
		boolean isPure = param.getStr("DataPartMode").equals("puredata");

		Connection conPlat = param.getConnection("plat");
		Connection conLocal = param.getConnection(dbLink);
		String qid = String.valueOf(queryId);

		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		QueryExtend QE = QueryExtendFactory.getInstance().getQueryExtend(conPlat, queryId);
		Query query = QE.getQuery();
		String[] titles = query.getCells();

		// A missing filter becomes "{}", which adds no search conditions. Malformed JSON raises
		// CODE_ERROR.
		String retQuery = param.getStr("filter");
		if (retQuery.equals("")) {
			retQuery = "{}";
		}
		JSONObject searchJson = null;
		try {
			searchJson = new JSONObject(retQuery);
		} catch (JSONException e) {
			throw new Err(Err.CODE_ERROR, "JSON格式解析错误", e);
		}
		Map<?, ?> p = Factory.newHashMap();
		p = QE.getQueryImportCondition(lanbeza, conPlat, qid);

		p = QueryExtend.getQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);

		String sql = QE.parseSql(lanbeza, conPlat, titles, p);
		String groupColumn = param.getString("groupBy");
		String groupDir = param.getString("groupDir");
		// If limit is absent it defaults to start plus pageSize. For example, start 40 with
		// pageSize 20 gives limit 60.
		int startRow = param.getInt("start", 0);
		int limit = param.getInt("limit", startRow + pageSize);
		String sort = this.orderColumn == null ? param.getStr("sort") : this.orderColumn;
		String dir = this.orderType == null ? param.getStr("dir") : this.orderType;

		// Grouping overrides any sort: rows are ordered by the group column and the group
		// direction.
		if ((groupColumn != null) && (!groupColumn.equals(""))) {
			sort = groupColumn;
			dir = groupDir;
		}
		// A sort name that is not a query cell title is blanked, so only known titles are passed
		// to Grid as the sort.
		if ((sort != null) && (!sort.equals("")) && (!this.modelCache.containsKey(sort))) {
			sort = "";
		}
		// dir is kept only if it is asc or desc in any case. Other text becomes "" and null stays
		// null.
		if ((dir != null) && (!dir.equalsIgnoreCase("asc")) && (!dir.equalsIgnoreCase("desc"))) {
			dir = "";
		}
		// The SQL is placed into param before beforequery and read back from param afterwards, so
		// a handler's change to "sql" is the one that runs.
		param.put("sql", sql);
		if ((responseToEvents) && (eventName.contains(",beforequery,")) && (!ProgramEvent.fire(new Event("beforequery", this, data, param, QE)))) {
			return data;
		}
		Grid gd = new Grid(param.shiftString("sql"), titles[0], titles);
		// When grouping and the total is under 2000 rows, limit is set to that total. For example,
		// 1500 rows gives limit 1500; at 2000 or more the normal limit stays.
		if ((groupColumn != null) && (!groupColumn.equals(""))) {
			int totalRows = gd.getTotalCount(conLocal, new String[0]);
			if (totalRows < 2000) {
				limit = totalRows;
			}
		}
		String[] emptyArray = null;

		String[][] gridData = gd.getData(conLocal, emptyArray, startRow, limit, dir, sort);

		// Dictionary-combined columns are translated in place by DictParser, each call replacing
		// gridData. Their flag stays false, while all other columns are flagged true for
		// table2Json.
		boolean[] stringRow = new boolean[this.columns.length];
		for (int i = 0; i < this.columns.length; i++) {
			if (this.columns[i].isCombine()) {
				stringRow[i] = false;
				gridData = DictParser.parseTable(conPlat, gridData, i, this.columns[i]);
			} else {
				stringRow[i] = true;
			}
		}
		String buf = "[]";
		if (gridData.length > 0) {
			buf = CoreUtils.table2Json(gridData, stringRow).toString();
		}
		StringBuilder sb = new StringBuilder(buf.length() + 50);
		if (isPure) {
			sb.append(buf);
		} else {
			sb.append("\"data\":").append(buf);
			// buf is released once it has been copied; the total is fetched with a second count
			// query.
			buf = null;

			sb.append(",").append("\"totalRecords\":").append(gd.getTotalCount(conLocal, emptyArray));
		}
		data = new JSONPart(sb.toString());
		// The getdata handler runs after the fragment is built; its return value is ignored.
		if ((this.responseToEvents) && (eventName.contains(",getdata,"))) {
			ProgramEvent.fire(new Event("getdata", this, data, param));
		}
		return data;
	}

	/**
	 * Fills SQL expressions only if the first column has none yet. Each select-list entry is cut
	 * before " as ", matched in any case, so "t.name AS n" becomes "t.name". Entries are assigned
	 * to columns by position.
	 */
	public void fillColumnSqlName(String sql) {
		if (this.columns[0].getSqlName() == null) {
			String[] cs = Grid.getColumns(sql);
			for (int i = 0; i < cs.length; i++) {
				if (cs[i].toLowerCase().indexOf(" as ") != -1) {
					cs[i] = cs[i].substring(0, cs[i].toLowerCase().indexOf(" as "));
				}
				this.columns[i].setSqlName(cs[i]);
			}
		}
	}

	/**
	 * Reads the program again, takes dbLink from the query, and builds columns, layout, renderers,
	 * search editors and fields into fixed. It also appends log events to eventName.
	 */
	public void initialize(Param param) throws Err {
		Connection conPlat = param.getConnection("plat");
		Program prg = ProgramFactory.getInstance().getProgram(conPlat, this.objectId);

		String oid = String.valueOf(this.objectId);
		String qid = String.valueOf(this.queryId);

		QueryExtend QE = QueryExtendFactory.getInstance().getQueryExtend(conPlat, this.queryId);
		Query query = QE.getQuery();
		this.dbLink = QE.getConnectString();
		String[] titles = query.getCells();
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");

		this.columns = new ProgramListQueryColumn[titles.length];
		this.sortedColumns = new ProgramListQueryColumn[titles.length];

		for (int i = 0; i < titles.length; i++) {
			this.columns[i] = new ProgramListQueryColumn(titles[i]);
			this.modelCache.put(titles[i], this.columns[i]);
			try {
				// The final item is split on dots into a table full name (parts 0 and 1) and a
				// column name (part 2), matched case-insensitively. Any failure is printed and
				// only that column stays unresolved.
				String colName = QueryExtend.getFinalItem(conPlat, this.queryId, titles[i]);
				if ((colName != null) && (colName.length() > 0)) {
					String[] np = colName.split("\\.");
					MetaTable mt = MetaFactory.getObjectWithFullName(np[0] + "." + np[1]);
					if (mt != null) {
						for (MetaColumn mc : mt.getColumns()) {
							if (mc.getPname().equalsIgnoreCase(np[2])) {
								// The combine id is the meta object id joined to the column id by
								// MetaFactory.idDelimiter. Dictionary columns are also given a
								// combine state.
								this.columns[i].setCombineId(String.valueOf(mc.getObjectId()) + MetaFactory.idDelimiter + mc.getId());
								if (mc.getSpecialSet() == SpecialSet.Dict) {
									this.columns[i].setCombineState("-1", null, true);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		JSONPart model = new JSONPart(6144);

		// Column indexes are 0 item, 1 target, 2 target_type, 3 target_id, 4 target_task, 6
		// sortable, 7 sort_type, 8 align, 9 width, 10 hidden, 11-13 export, 14 header_group, 15
		// groupable, 16 summary_type, 17 win_percent, 18 is_modal.
		String[][] rs = conPlat.get("select item, target, target_type, target_id, target_task, task_type, sortable, sort_type, align, width,hidden,is_export,export_name,export_seq,header_group,groupable,summary_type,win_percent,is_modal from $[plat].ctrl_query where object_id=? and query_id=? order by seq", new String[] { oid, String.valueOf(this.queryId) });
		if ((rs == null) || (rs.length == 0)) {
			throw new Err(Err.DEFINED_ERROR, "未定制列表界面或定制数据错误，需要重新定制。", "<ol><li>1、返回应用管理->模块设计。</li><li>2、找到并打开当前程序，点击设置列表界面按钮</li><li>3、在新出来的页面中点击重置按钮，再调整列表界面</li></ol>");
		}
		try {
			int sortSeed = 0;
			JSONArray jarr = new JSONArray();
			for (int i = 0; i < rs.length; i++) {
				ProgramListQueryColumn mc = this.modelCache.get(rs[i][0]);
				// A layout row naming a column the query no longer has aborts initialization with
				// a DEFINED_ERROR.
				if ((mc == null) && (!this.modelCache.containsKey(rs[i][0]))) {
					throw new Err(Err.DEFINED_ERROR, "列表界面所引用的原始表的列已被删除，请重新设置列表界面。", "<ol><li>1、返回应用管理->模块管理，找到当前模块。</li><li>2、点击设置列表界面，记住当前设置，然后点击重置</li><li>3、重新设置列表界面后保存即可。</li></ol>");
				}
				JSONObject gridFieldJSON = new JSONObject();
				gridFieldJSON.put("dataIndex", rs[i][0]);

				String pti = rs[i][0];
				// If a column has a unit, the unit name is appended to the header, for example
				// "Weight(kg)".
				if ((mc != null) && (mc.getUnit().length() > 0)) {
					Unit u = UnitFactory.getInstance().getUnit(conPlat, mc.getUnit());
					if (u != null) {
						pti = pti + "(" + u.getName() + ")";
					}
				}
				gridFieldJSON.put("header", pti);
				gridFieldJSON.put("sortable", rs[i][6].equals("true"));
				// When several rows set sort_type, the last one in seq order becomes the default
				// order.
				if (rs[i][7].length() > 0) {
					this.orderColumn = rs[i][0];
					this.orderType = rs[i][7];
					gridFieldJSON.put("sortType", rs[i][7]);
				}
				// Link targets default to win_percent 100 and modal true when those cells are
				// blank; target_id is split on commas.
				if (!rs[i][1].equals("")) {
					int winSize = 100;
					boolean isModel = true;
					if (!rs[i][17].equals("")) {
						winSize = Integer.parseInt(rs[i][17]);
					}
					if (!rs[i][18].equals("")) {
						isModel = rs[i][18].equals("true");
					}
					gridFieldJSON.put("target", CoreUtils.targetEncode(conPlat, rs[i][2], rs[i][3].split(","), rs[i][1], rs[i][4], winSize, isModel));
				}
				if (!rs[i][8].equals("")) {
					gridFieldJSON.put("align", rs[i][8]);
				}
				gridFieldJSON.put("width", new JSONValue(rs[i][9]));
				gridFieldJSON.put("hidden", rs[i][10].equals("true"));
				boolean isExport = rs[i][11].equals("true");
				gridFieldJSON.put("isExport", isExport);
				if (isExport) {
					gridFieldJSON.put("export_name", rs[i][12]);
					gridFieldJSON.put("export_seq", rs[i][13]);
				}
				if (rs[i][14].length() > 0) {
					gridFieldJSON.put("headerGroup", rs[i][14]);
				}
				mc.setConfig(gridFieldJSON);
				// sortSeed counts placed columns, so the unconfigured columns added later go after
				// the configured ones.
				this.sortedColumns[(sortSeed++)] = mc;
				// Groupable columns are collected into groupColumns using their title as both id
				// and name.
				if (rs[i][15].equals("true")) {
					JSONObject jo = new JSONObject();
					jo.put("colId", rs[i][0]);
					jo.put("lName", rs[i][0]);
					jarr.put(jo);
				}
				// An average summary gets a renderer that rounds to the column's decimal digits.
				if (rs[i][16].equals("average")) {
					gridFieldJSON.put("summaryRenderer", new JSObjectValue("function(v){return Ext.util.Format.round(v," + mc.getDecimalDigits() + ");}"));
				}
				gridFieldJSON.put("summaryType", rs[i][16]);
			}
			// Columns absent from ctrl_query get a hidden default with width = title length * 13 +
			// 15, capped at 200. For example, 5 characters gives 80 and 15 characters gives 200.
			for (int i = 0; i < titles.length; i++) {
				if (this.columns[i].getConfig() == null) {
					JSONObject gridFieldJSON = new JSONObject();
					int width = titles[i].length() * 13 + 15;
					if (width > 200) {
						width = 200;
					}
					gridFieldJSON.put("name", titles[i]);
					gridFieldJSON.put("header", titles[i]);
					gridFieldJSON.put("width", width);
					gridFieldJSON.put("hidden", true);
					this.columns[i].setConfig(gridFieldJSON);
					this.sortedColumns[(sortSeed++)] = this.columns[i];
				}
				// Combined columns render extracted text. Other columns pick a file-size or date
				// renderer from their special set, and plain DATE columns use the day format.
				if (this.columns[i].isCombine()) {
					this.columns[i].getConfig().put("renderer", new JSObjectValue("Ext.util.Format.extractText"));
				} else {
					SpecialSet sp = this.columns[i].getSpecialSet();
					if (sp == SpecialSet.FileSize) {
						this.columns[i].getConfig().put("renderer", new JSObjectValue("Ext.util.Format.fileSize"));
					} else if ((sp == SpecialSet.Now) || (sp == SpecialSet.YYYYMMDD) || (sp == SpecialSet.CreateDate) || (sp == SpecialSet.UpdateDate) || ((sp == SpecialSet.NoSpecialSet) && (this.columns[i].getDataType() == DataType.DATE))) {
						this.columns[i].getConfig().put("renderer", new JSObjectValue("Ext.util.Format.dateRenderer('Y年m月d日')"));
					} else if (sp == SpecialSet.YYYYMM) {
						this.columns[i].getConfig().put("renderer", new JSObjectValue("Ext.util.Format.dateRenderer('Y年m月')"));
					} else if (sp == SpecialSet.YYYY) {
						this.columns[i].getConfig().put("renderer", new JSObjectValue("Ext.util.Format.dateRenderer('Y年')"));
					} else if (sp == SpecialSet.YYYYMMDDHHMM) {
						this.columns[i].getConfig().put("renderer", new JSObjectValue("Ext.util.Format.dateRenderer('Y年m月d日 H时i分')"));
					} else if (sp == SpecialSet.YYYYMMDDHHMMSS) {
						this.columns[i].getConfig().put("renderer", new JSObjectValue("Ext.util.Format.dateRenderer('Y年m月d日 H时i分s秒')"));
					}
				}
			}
			if (HelpTemplateGenerator.isExist(this.objectId, conPlat)) {
				model.join("showHelpButton", true);
			}
			// Only prg_jsext rows whose field_name is "0" are parsed as FormPanel events.
			if (JSExtend.getInstance().hasDefined(oid)) {
				Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?", new String[] { oid });
				JSONObject formEvent = new JSONObject();

				for (int i = 0; i < enventBody.length; i++) {
					if (enventBody[i][0].toString().equals("0")) {
						CtrlEvent.parseEventBody(enventBody[i], CtrlEvent.isUserDefine("FormPanel", (String) enventBody[i][1]), CtrlEvent.getEvent("FormPanel", (String) enventBody[i][1]), formEvent);
					}
				}
				model.join("events", formEvent);
			}
			model.join("groupColumns", jarr);
		} catch (Exception e) {
			throw Err.parse(e);
		}
		// searchEditor and searchFacet are added only when non-empty.
		QuerySearch qs = QE.getQuerySearch(conPlat);

		JSONObject searchEditor = qs.getSearchEditor(lanbeza, conPlat);
		if (searchEditor.length() > 0) {
			model.join("searchEditor", searchEditor);
		}
		JSONObject searchFacet = qs.getSearchFacet(lanbeza, conPlat);
		if (searchFacet.length() > 0) {
			model.join("searchFacet", searchFacet);
		}
		String mainTab = QE.getMainTable(conPlat, qid);
		if (!mainTab.equals("")) {
			MetaTable mt = MetaFactory.getObjectWithFullName(mainTab);
			if (mt != null) {
				// Primary key names are joined with "::" and the leading separator is removed. For
				// example, keys id and code give "id::code".
				String pks = "";
				for (MetaColumn mc : mt.getPrimaryKeys()) {
					pks = pks + "::" + mc.getLname();
				}
				model.join("mainTab", mt.getObjectId());
				model.join("mainPk", pks.length() > 2 ? pks.substring(2) : pks);
			}
		}
		// Columns with metadata add a full field definition through ModelField; the others add
		// only their quoted title.
		StringBuilder fields = new StringBuilder(titles.length * 15);
		ModelField lmf = new ModelField(fields);
		fields.append("[");
		try {
			for (int i = 0; i < titles.length; i++) {
				ProgramListQueryColumn lc = this.columns[i];
				if (i > 0) {
					fields.append(",");
				}
				if (lc.haveMeta()) {
					lmf.appendField(param, lc, titles[i]);
				} else {
					fields.append("'").append(titles[i]).append("'");
				}
			}
		} catch (Exception e) {
			throw Err.parse(e);
		}
		fields.append("]");
		model.append("fields", fields.toString());
		model.join("PageSize", this.pageSize);
		model.join("enableChartMenu", prg.isEnableChartMenu());
		model.join("title", prg.getTitle());
		this.fixed = model;
		String eventName = this.eventName;
		// Log events are appended to the event string, and any non-empty result turns event
		// handling on.
		this.eventName = (eventName + ProgramEvent.logEvents(param, this.objectId));
		if (this.eventName.length() > 0) {
			this.responseToEvents = true;
		}
	}

	/**
	 * Adds a translated title for every column on top of the program's own localization.
	 */
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		JSONPart p = CoreUtils.programLocalize(this.objectId, t, true, json);
		for (ProgramListQueryColumn c : this.columns) {
			p.join(c.getTitle(), t.trans(c.getTitle()));
		}
		return p;
	}

	/**
	 * Paging, deletion, authorization, batch update and group changes do nothing for this list.
	 */
	public void fixPaging(Param param) {
	}

	public void delete(Param param) throws Err {
	}

	public void authIt(Param param) throws Err {
	}

	public void batchupdate(Param param) throws Err {
	}

	public void changeGroup(Param param) throws Err {
	}

	/**
	 * dbLink is null until initialize has run.
	 */
	public String getLocalLink() {
		return this.dbLink;
	}

	/**
	 * Works on a copy so per-user additions never change fixed. A beforegetmodel handler returning
	 * false stops before cm is added.
	 */
	public JSONPart getModel(Param param) throws Err {
		JSONPart model = this.fixed.copy();
		if ((this.responseToEvents) && (this.eventName.contains(",beforegetmodel,")) && (!ProgramEvent.fire(new Event("beforegetmodel", this, model, param)))) {
			return model;
		}
		String userId = param.getString("userId");
		JSONArray fieldJSONArray = new JSONArray();
		if (UserData.has(userId, "ProgramListQuery", this.objectId)) {
			try {
				String data = UserData.get(userId, "ProgramListQuery", this.objectId);
				JSONArray jarr = new JSONArray(data);
				// Each saved entry is layered over the base config of the column with the same
				// dataIndex. Entries for unknown columns are dropped.
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jo = jarr.getJSONObject(i);
					String name = jo.getString("dataIndex");
					if (this.modelCache.containsKey(name)) {
						JSONObject gridFieldJSON = new JSONObject();
						CoreUtils.apply(gridFieldJSON, this.modelCache.get(name).getConfig());
						CoreUtils.apply(gridFieldJSON, jo);

						fieldJSONArray.put(gridFieldJSON);
					}
				}
			} catch (Exception e) {
				// An unreadable saved layout is deleted and the default sortedColumns order is
				// used instead.
				e.printStackTrace();
				UserData.delete(userId, "ProgramListQuery", this.objectId);
				fieldJSONArray = new JSONArray();
				for (ProgramListQueryColumn p : this.sortedColumns) {
					fieldJSONArray.put(p.getConfig());
				}
			}
		} else {
			for (ProgramListQueryColumn p : this.sortedColumns) {
				fieldJSONArray.put(p.getConfig());
			}
		}
		model.join("cm", fieldJSONArray);
		Connection conPlat = param.getConnection("plat");
		JSONValue jval = ButtonFactory.getJson(conPlat, this.objectId, userId);
		if (jval != null) {
			model.join("buttonArray", jval);
		}
		JSONArray jarr = new JSONArray();
		// Saved searches become string arrays. If reading them fails, they are deleted and
		// myFilters is an empty array.
		if (UserData.has(userId, "ListSearch", this.objectId)) {
			try {
				Object[][] data = UserData.getList(userId, "ListSearch", this.objectId);
				for (int i = 0; i < data.length; i++) {
					JSONArray row = new JSONArray();
					for (int k = 0; k < data[i].length; k++) {
						row.put(data[i][k].toString());
					}
					jarr.put(row);
				}
			} catch (Exception e) {
				UserData.delete(userId, "ListSearch", this.objectId);
			}
		}
		model.append("myFilters", jarr.toString());
		// The getmodel handler runs after the model is complete; its result is ignored.
		if ((this.responseToEvents) && (this.eventName.contains(",getmodel,"))) {
			ProgramEvent.fire(new Event("getmodel", this, model, param));
		}
		return model;
	}

	public String getObjectId() {
		return this.objectId;
	}

	public Column[] getColumns() {
		return this.columns;
	}

	public Column[] getSortedColumns() {
		return this.sortedColumns;
	}

	protected class FilterBuilder extends ListFilterBuilder {
		protected FilterBuilder() {
		}

		/**
		 * js is reset for each column; when deal leaves it null, that column is skipped, otherwise
		 * it is tagged with the column title.
		 */
		public JSONArray mkFilters(Param param, ProgramListQueryColumn[] columns) throws Err {
			JSONArray jarr = new JSONArray();
			try {
				for (ProgramListQueryColumn c : columns) {
					this.js = new JSONObject();
					deal(param, c);
					if (this.js != null) {
						this.js.put("dataIndex", c.getTitle());
						jarr.put(this.js);
					}
				}
				return jarr;
			} catch (Exception e) {
				throw Err.parse(e);
			}
		}
	}

	protected class FilterParser extends ListSearchCondition {
		protected FilterParser() {
		}

		/**
		 * Fields are resolved by title from modelCache, ignoring the table.
		 */
		public Column getColumn(Param param, MetaTable mt, String field) {
			return ProgramListQuery.this.modelCache.get(field);
		}

		public void appendWhere(StringBuilder sql, Column c, String comparison, String value, String tableAlias, String prefix, String suffix) {
			// The condition uses the column's SQL expression with no table alias, so
			// fillColumnSqlName must have filled it.
			CoreUtils.appendWhere(sql, ((ProgramListQueryColumn) c).getSqlName(), comparison, value, null, prefix, suffix);
		}
	}

	/**
	 * Stores the raw "fields" text as the user's layout, which getModel reads back.
	 */
	public void saveProfile(Param param) {
		UserData.set(param.getString("userId"), "ProgramListQuery", this.objectId, param.getStr("fields"));
	}

	/**
	 * The template has two chapters: buttons first, then the list definition.
	 */
	public String generateHelpTemplate(Param param) {
		HelpTemplateGenerator htg = new HelpTemplateGenerator(this.objectId);
		Connection conPlat = param.getConnection("plat");
		htg.addChapter("功能按钮", htg.createButtonChapter(conPlat));
		htg.addChapter("界面定义", htg.createListChapter(conPlat));
		return htg.buildTemplate();
	}

	/**
	 * Unregisters this list's events if any are active and removes it from the customize cache.
	 */
	public void destroy(Param param) {
		if (this.responseToEvents) {
			ProgramEvent.unRegisterProgramEvent(this.objectId, this.eventName);
		}
		CustomizeFactory.removeFromCache(this.objectId);
	}

	/**
	 * No default grouping or default parameters exist: the getters return null and the setter does
	 * nothing.
	 */
	public String getDefautGroup() throws Err {
		return null;
	}

	public String getDefautGroupDir() throws Err {
		return null;
	}

	public void setDefautParam(String name, String value) throws Err {
	}

	public HashMap<String, String> getDefaultParam() throws Err {
		return null;
	}
}
