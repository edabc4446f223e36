/*
 * Backs a configurable calendar screen. It reads the calendar layout for objectId from the
 * platform store, builds the column list and a fixed JSON model for the client, and builds a base
 * select SQL once. It then answers data, delete and batch-update requests against the linked
 * table. initialize must run first: it is synchronized, and it fills columns, fixedModel, dbLink,
 * tableLastAlias and sqlFinal, and a non-null sqlFinal marks the object as ready. Each row key is
 * the primary-key columns joined by NavgatorHandler.dataIdSeprator, and delete and batchupdate
 * split that key back into bind values.
 */
package com.drariria.ui.core.calendar;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.list.CombinedCondition;
import com.drariria.ui.core.list.CombinedConditionFactory;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.list.ListDataStructure;
import com.drariria.ui.core.list.ListExtendCondition;
import com.drariria.ui.core.list.ListSearchCondition;
import com.drariria.ui.core.list.ModelField;
import com.drariria.ui.core.list.TopSearchBar;
import com.drariria.ui.core.list.ValidCondition;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Search;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.evdedex.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCalendar implements Calendar, HelpTemplateGeneration {

	private static final long serialVersionUID = 1L;

	/**
	 * Calendar columns built by mkColumns in initialize; their order fixes the order of the select
	 * list after the leading key column.
	 */
	protected ListColumn[] columns;

	/**
	 * Bind values for sqlFinal; it starts as null, and getData joins any export parameter onto a
	 * local copy rather than changing this field.
	 */
	protected String[] DataParam = null;

	/**
	 * Copied from the linked table's dblink during initialize and returned by getLocalLink.
	 */
	protected String dbLink;

	protected String defaultSortColumn = null, // 默认的排序列名称
			defaultSortType = null; // 默认的排序方向
	/**
	 * Built on the first delete call and reused afterwards, because the primary keys of tableId do
	 * not change between calls.
	 */
	protected String delDataSql = null; // 批量删除SQL
	/**
	 * Unlike delDataSql, this is rebuilt on every batchupdate call, since the set clause depends
	 * on the chosen batch input object.
	 */
	protected String updateDataSql = null;

	/**
	 * Client model shared by all requests once initialize finishes; getModel adds per-user buttons
	 * to its copy().
	 */
	protected JSONPart fixedModel = null;

	/**
	 * Ids of linked tables with a leading and trailing comma, for example ",12,15,", so a caller
	 * can search for ",id,".
	 */
	protected String linkTableArr;

	protected String lname;

	/**
	 * Set to the column count, then replaced by the maxColumnIndex value left in param after
	 * mkSqlTable.
	 */
	protected int dataColumnCount = 0; // 列的最大index值

	protected String objectId; // List对象ID

	/**
	 * Base select built once by initialize; getData always starts from this string.
	 */
	protected String sqlFinal = null;

	protected String tableId; // 关联的表id;

	/**
	 * Alias of the last joined table; mkSqlTable may change it through param, and combined
	 * conditions receive it.
	 */
	protected String tableLastAlias = "b";

	protected String title; // 表格标题;

	/**
	 * Fragments from ValidCondition. When there is more than one, appendConditions joins them with
	 * the current userId between each pair.
	 */
	protected String[] validateCondition = null;

	protected CombinedCondition combinedCondition;

	protected AbstractCalendar(String objectId) {
		this.objectId = objectId;
	}

	protected String getTableId() {
		return tableId;
	}

	/**
	 * 导入运行时条件
	 */
	protected boolean appendImportConditions(Param param, StringBuilder sql,
			MetaTable mt, boolean hasWhere) {
		// The |= keeps hasWhere true once set, so the next fragment is joined with "and" rather
		// than opening a second where.
		hasWhere |= CoreUtils.appendWhereClause(sql, NavgatorHandler
				.generateCondition(param, mt, "a"), hasWhere);

		return hasWhere;

	}

	/**
	 * 追加条件
	 */
	protected void appendConditions(Param param, StringBuilder sql,
			MetaTable mt, boolean hasWhere) throws Err {

		// 导入运行时条件
		hasWhere = appendImportConditions(param, sql, mt, hasWhere);

		// String.valueOf turns a null objectId into the text "null" instead of failing.
		String id = String.valueOf(objectId);
		Connection conPlat = param.getConnection("plat");

		// 组合条件
		if (CombinedConditionFactory.getInstance().haveCombinedCondition(
				conPlat, id)) {
			CombinedCondition combinedCondition = CombinedConditionFactory
					.getInstance().getCombinedCondition(conPlat, id);
			hasWhere |= combinedCondition.addCondition(sql, param, id, param
					.getString("filters"), hasWhere, tableLastAlias);
		}

		// 顶部快速查询部份
		if (TopSearchBar.getInstance().haveTopSearchBar(conPlat, id)) {
			hasWhere |= CoreUtils.appendWhereClause(sql, TopSearchBar
					.getInstance().getSearchCondition(param, id,
							param.getString("filter")), hasWhere);
		}

		// 基本查询
		if (param.getString("filter[0][field]") != null) {
			ListSearchCondition lsc = new ListSearchCondition();
			hasWhere |= CoreUtils.appendWhereClause(sql, lsc
					.getListSearchCondition(param, mt), hasWhere);
		}
		// 列表扩展的
		String sqlFixCondition = ListExtendCondition.getCondition(param,
				conPlat, objectId);
		hasWhere |= CoreUtils.appendWhereClause(sql, sqlFixCondition, hasWhere);

		// This is non-null here only when appendValidateCondition found more than one fragment
		// during initialize. For fragments X, Y and Z and user u, the clause becomes X u Y u Z.
		if (validateCondition != null) {
			StringBuilder validStr = new StringBuilder();
			for (int i = 0; i < validateCondition.length; i++) {
				if (i > 0) {
					validStr.append(param.getString("userId"));
				}
				validStr.append(validateCondition[i]);
			}
			hasWhere |= CoreUtils.appendWhereClause(sql, validStr.toString(),
					hasWhere);
		}

	}

	/**
	 * 追加固定条件
	 */
	protected boolean appendFixedCondition(Param param, Connection conPlat,
			MetaTable mt, StringBuilder fsql, boolean haveWhere) {

		// Only the validity condition is fixed into sqlFinal; every other filter is added per
		// request by appendConditions.
		return appendValidateCondition(param, fsql, mt, haveWhere);

	}

	/**
	 * 为固定模型追加元素
	 */
	public abstract void appendToFixedModel(Param param, Connection conPlat,
			JSONPart fixed);

	/**
	 * 追加有效性条件
	 * 
	 * @param param
	 *            运行时参数
	 * @param fsql
	 *            SQL语句
	 * @param mt
	 *            元模型表对象
	 * @param haveWhere
	 *            是否有where子句
	 */
	protected boolean appendValidateCondition(Param param, StringBuilder fsql,
			MetaTable mt, boolean haveWhere) {

		// This overwrites the field each time it runs. A single fragment goes straight into the
		// SQL and the field is cleared, so appendConditions skips it later.
		validateCondition = ValidCondition.getValidCondition(mt);

		if (validateCondition.length == 1) // 只有一个控制条件
		{
			haveWhere |= CoreUtils.appendWhereClause(fsql,
					validateCondition[0], haveWhere);
			// If this were left set, appendConditions would add the same fragment a second time.
			validateCondition = null; // 已在SQL中，可以使用了
		}

		return haveWhere;

	}

	@Override
	public void delete(Param param) throws Err {

		Connection conLocal = param.getConnection("local");

		// "data" holds comma-separated row keys, and each key is split on the key separator into
		// one value per primary-key column, in the same order as the where clause below.
		String[] datas = param.getStr("data").split(",");
		String[][] dataArray = new String[datas.length][];
		for (int i = 0; i < datas.length; i++) {
			dataArray[i] = datas[i]
					.split(NavgatorHandler.dataIdSeprator);
		}

		if (delDataSql == null) {
			StringBuilder PkString = new StringBuilder(200);

			MetaTable mt = MetaFactory.getObject(tableId);
			PkString.append("delete from ").append(mt.getName());
			boolean noWhere = true;

			// Produces "delete from T where k1=? and k2=?". The exact form of each term comes from
			// CoreUtils.appendWhere.
			for (MetaColumn col : mt.getPrimaryKeys()) {
				if (noWhere) {
					PkString.append(" where ");
					noWhere = false;
				} else {
					PkString.append(" and ");
				}
				CoreUtils.appendWhere(PkString, col, "?");

			}

			delDataSql = PkString.toString();
		}

		// exec runs once with all rows in dataArray, one bind set per selected key.
		conLocal.exec(delDataSql, dataArray);

	}

	/**
	 * 批量更新
	 */
	@Override
	public void batchupdate(Param param) throws Err {

		/** part1 获取参数 */
		Connection conLocal = param.getConnection("local");

		String[] datas = param.getStr("data").split(",");

		String[][] dataArray = new String[datas.length][];
		for (int i = 0; i < datas.length; i++) {
			dataArray[i] = datas[i]
					.split(NavgatorHandler.dataIdSeprator);
		}

		/** part2 生成sql语句 */

		int k = 0;
		// The set clause lists only hidden input columns with a non-empty default value. Their
		// defaults are the values written to every selected row.
		StringBuilder PkString = new StringBuilder(200);
		MetaTable mt = MetaFactory.getObject(tableId);
		PkString.append("update ").append(mt.getName()).append(" set ");

		/** 获取相关字段和对应的值 */
		String batchObjectId = param.getString("batchObjectId", "-1");
		String batchProgtamType = "ProgramBatchUpdate";

		CustomizeObject co = CustomizeFactory.getCustomizeObject(param,
				batchProgtamType, batchObjectId);
		// The cast needs the customize object for this id to be an AbstractInput, otherwise a
		// ClassCastException is thrown.
		AbstractInput input = (AbstractInput) co;

		InputColumn[] cols = input.getColumns();
		ArrayList<String> al = new ArrayList<String>();

		for (InputColumn ic : cols) {
			if (ic.isHideFlag()) {
				if (!ic.getInputDefaultValue().equals("")) {
					if (k > 0) {
						PkString.append(",");
					}
					PkString.append(ic.getPname());
					PkString.append("=").append(
							transInterrogation(ic.getMetaColumn()));
					k++;
					al.add(ic.getInputDefaultValue());
				}
			}
		}
		String[] arr = new String[al.size()];
		al.toArray(arr);

		boolean noWhere = true;

		for (MetaColumn col : mt.getPrimaryKeys()) {
			if (noWhere) {
				PkString.append(" where ");
				noWhere = false;
			} else {
				PkString.append(" and ");
			}
			CoreUtils.appendWhere(PkString, col, "?");
		}

		updateDataSql = PkString.toString();

		// With no columns to set, the statement would have an empty set clause, so nothing is
		// executed.
		if (k > 0) {
			for (int i = 0; i < dataArray.length; i++) {
				// Bind order must match the SQL: set values first, then key parts. Example:
				// defaults [x, y] and key "1" give [x, y, 1].
				String[] values = ArrayUtil.toStringArray(ArrayUtil.contact(
						arr, dataArray[i]));
				conLocal.exec(updateDataSql, values);
			}
		}

	}

	/**
	 * 防止PAGE超出界限
	 * 
	 * @param param
	 */
	@Override
	public void fixPaging(Param param) {
		// Nothing is done before initialize has built fixedModel.
		if (fixedModel != null) {
			int start = param.getInt("start", -1);
			int limit = param.getInt("limit", -1);

			// A request that sends both start and limit keeps them. If either is missing, paging
			// restarts at row 0 with the model's page size.
			if (start == -1 || limit == -1) {

				// Looks for "PageSize":n in the serialized model. A model containing "PageSize":20
				// gives start 0 and limit 20, and without a match the limit is 50.
				Pattern p = Pattern.compile("\\\"PageSize\\\"\\:(\\d+)");
				Matcher matcher = p.matcher(getFixModel().toString());
				int pageSize = matcher.find() ? Integer.parseInt(matcher
						.group(1)) : 50;
				param.put("start", 0);
				param.put("limit", pageSize);
			}
		}
	}

	protected ListDataStructure getMiddleData(ListDataStructure lds)
			throws Err {
		// Reads one page: startRow and rowCount are passed to the local connection together with
		// the bind values.
		String[][] dataset = lds.param.getConnection("local").get(
				lds.sql, lds.DataParam, lds.startRow, lds.rowCount);
		if (dataset != null && dataset.length != 0) {

			lds.setResult(dataset);
		} else {
			// A null or empty result becomes a 0x0 array, so getData can test length without a
			// null check.
			lds.setResult(new String[0][0]);
		}
		return lds;
	}

	@Override
	public JSONPart getData(Param param) throws Err {

		final Connection conLocal = param.getConnection("local");

		// "puredata" mode skips the row count, so totalRows stays 0 in the output.
		boolean isPure = param.getStr("DataPartMode").equals("puredata");

		String sql;

		String orderColumn = param.getString("sort"), // 排序
		orderType = param.getString("dir");

		// 排序参数只接受列名和排序方向，防止拼入SQL
		if (orderColumn != null && !orderColumn.matches("[\\w$#]*")) {
			orderColumn = null;
		}
		if (orderType != null && !orderType.equalsIgnoreCase("asc")
				&& !orderType.equalsIgnoreCase("desc")) {
			orderType = null;
		}

		// Defaults are start 1 and limit 50 when fixPaging has not set them.
		int startRow = param.getInt("start", 1), limit = param.getInt("limit",
				50);

		int totalRows = 0;

		// Client sort values win; the defaults apply only when the client value is missing or was
		// rejected above.
		if (orderColumn == null) {
			if (defaultSortColumn != null) {
				orderColumn = defaultSortColumn;
			}
		}

		if (orderType == null) {
			if (defaultSortType != null) {
				orderType = defaultSortType;
			}
		}

		// 基本sql的生成
		MetaTable mt = MetaFactory.getObject(tableId);

		StringBuilder rawSql = new StringBuilder(150);
		rawSql.append(sqlFinal);
		// Looking for " where " in sqlFinal tells appendConditions whether its first fragment must
		// open a where clause.
		appendConditions(param, rawSql, mt, sqlFinal.indexOf(" where ") != -1);
		sql = rawSql.toString();
		// 取得表行数
		if (!isPure) {
			// The count runs on the filtered SQL before ORDER BY is added, and it uses the field
			// DataParam, not the export-adjusted parameters.
			totalRows = DataParser.getTotalCount(conLocal, sql, DataParam);
		}

		// 排序
		if (orderColumn != null && !orderColumn.equals("")) {
			// The sort column is always taken from alias "a", the main table.
			sql = DataParser.appendOrder(sql, new StringBuilder("a.").append(
					orderColumn).toString(), orderType);
		}

		String reTempSql = "";
		String[] dataParam = DataParam;
		// 验证是否是导出列表数据, 替换片段只接受比较符
		if (!"".equals(param.getStr("listIsRenameToIn"))) {
			StringBuilder reNameSql = new StringBuilder(150);
			String[] renameStr = param.getStr("listIsRenameToIn").split("___");

			if (renameStr.length > 2 && Arrays.stream(renameStr, 2, renameStr.length)
					.allMatch(ListExtendCondition::isOperator)) {
				String[] sqlSplit = Search.splitKey(sql, renameStr[0],
						renameStr[1]);

				for (int i = 0; i < sqlSplit.length; i++) {
					if (i < renameStr.length) {
						if (i % 2 == 0) {
							reNameSql.append(sqlSplit[i]);
							// After each even segment, an operator part is inserted. With three
							// parts, segment 0 is followed by part 2; segment 2 has i+2 = 4 > 3,
							// so nothing follows it.
							reNameSql.append((i + 2) > renameStr.length ? "" : ((i + 2) == renameStr.length ? renameStr[i + 1] : renameStr[i + 2]));
						} else {
							reNameSql.append(sqlSplit[i]);
						}
					} else {
						reNameSql.append(sqlSplit[i]);
					}
				}

				// 处理自动生成的in()Hide 语句
				if (reNameSql.toString().endsWith(renameStr[2])) {
					String tempSql = reNameSql.toString();
					reNameSql.setLength(0);
					// 在where后面加上勾选项何的语句, 勾选项须是本表字段, 导出数据作为参数
					String renameItems = param.getStr("listIsRenameItems");
					// The clause is added only when listIsRenameItems names a column of the linked
					// table, because its text is placed into the SQL.
					if (mt.getColumnByName(renameItems) != null) {
						tempSql = tempSql.substring(0, tempSql.length()
								- renameStr[2].length());
						reNameSql.append(tempSql);
						if (tempSql.indexOf(" where ") != -1) {
							reNameSql.append(" and ");
						} else {
							reNameSql.append(" where ");
						}

						// Gives "col op (?)". The first "::" piece of exportData is bound to the
						// single placeholder, after any existing DataParam values.
						reNameSql.append(new StringBuilder(renameItems).append(" ").toString())
								.append(new StringBuilder(renameStr[2]).append(" ").toString()).append("(?)");
						String[] value = { param.getStr("exportData").split("::")[0] };
						dataParam = DataParam == null ? value : ArrayUtil.contact(DataParam, value);
					}
				}
				reTempSql = reNameSql.toString();

				// An export sort is applied only for a real column of the table, and it is sent
				// with a null direction.
				if (mt.getColumnByName(param.getStr("listIsRenameSort")) != null) {
					reTempSql = DataParser.appendOrder(reTempSql, new StringBuilder("a.").append(param.getStr(
							"listIsRenameSort")).toString(), null);
				}
			}

		}
		
		// 如果生成了新的sql, 就采用新的sql
		if (reTempSql.length() > 0) {
			// The export rewrite replaces the normal SQL only when it produced text. Otherwise the
			// sorted SQL from above is used.
			sql = reTempSql;
		}

		ListDataStructure lds = new ListDataStructure(param, sql, dataParam,
				startRow, limit, totalRows);
		getMiddleData(lds);
		String[][] dataset = lds.getResult(); // 中间生成结果集

		if (dataset.length > 0) {

			if (!isPure) {
				// 采用中间结果中的总行数
				totalRows = lds.totalRows;
			}
			final Connection conPlat = param.getConnection("plat");
			// Raw values are converted for display using the column definitions, which needs the
			// platform connection.
			dataset = DataParser.parseTable(conPlat, dataset, columns);
		}

		JSONPart jp = DataParser
				.getJSONPart(dataset, columns, totalRows, "0", isPure); // 将数据集处理输出

		return jp;
	}

	protected JSONPart getFixModel() {
		return fixedModel;
	}

	@Override
	public String getLocalLink() {
		return dbLink;
	}

	@Override
	public JSONPart getModel(Param param) throws Err {

		// This relies on initialize having set fixedModel. Buttons depend on the user, so they are
		// joined to the copy() result instead of being written into fixedModel.
		JSONPart jpart = getFixModel().copy();
		Connection conPlat = param.getConnection("plat");
		JSONValue jval = ButtonFactory.getJson(conPlat, objectId, param
				.getString("userId"));

		if (jval != null) {

			jpart.join("buttonArray", jval); // 将按钮添加到fixedModel
		}

		return jpart;

	}

	@Override
	public String getObjectId() {

		return objectId;
	}

	// 只生成一次
	@Override
	public synchronized void initialize(Param param) throws Err {

		// A non-null sqlFinal means initialize has finished before. sqlFinal is assigned last, so
		// a run that throws leaves the object to be set up again on the next call.
		if (sqlFinal != null) { // 表示已经初始化过了
			return;
		}

		Connection conPlat = param.getConnection("plat");
		String oid = String.valueOf(objectId); // 这样写是为了处理oid为null的情况。

		JSONPart fixed = new JSONPart(6144);

		// mkColumns must run first: the select list and the model fields below are built from
		// this.columns.
		this.columns = mkColumns(param, conPlat, fixed); // 生成列信息

		MetaTable mt = MetaFactory.getObject(tableId);
		Column[] pmk = mt.getPrimaryKeys(); // 关联表的主键

		StringBuilder exportInfo = new StringBuilder(); // 生成输出的关联表id,主键名称信息
		// 用,分开

		exportInfo.append(mt.getId());
		for (Column p : pmk) {
			exportInfo.append(",").append(p.getPname());
		}
		// exportInfo is the table id followed by each primary-key name, for example "T1,ID".
		fixed.join("exportInfo", exportInfo);
		// 生成值
		dbLink = mt.getDblink(); // 是关联表的DBLINK;

		// 生成信息给导出模板用
		StringBuilder sb = new StringBuilder();
		HashSet<String> set = new HashSet<String>();
		for (Constraint c : mt.getConstraints()) {
			// Constraints whose link table is "-999" are skipped. A HashSet removes repeats, so
			// the order in linkTableArr is not fixed.
			if (!c.getLinkTable().equals("-999")) {
				set.add(String.valueOf(c.getLinkTable()));
			}
		}
		for (String id : set) {
			sb.append(",").append(id);
		}

		// 组合条件
		CombinedConditionFactory CCF = CombinedConditionFactory.getInstance();
		CombinedCondition CC = CCF.getCombinedCondition(conPlat, oid);
		// The combined-condition editor is added to the fixed model here. Filtering by it happens
		// per request in appendConditions.
		CC.processCondtionEditor(this, param, conPlat, oid, fixed, false);

		linkTableArr = sb.append(",").toString();

		// 增加快速查询编辑器
		TopSearchBar tsb = TopSearchBar.getInstance();
		if (tsb.haveTopSearchBar(conPlat, oid)) // 如果定义了快速查询编辑器
			tsb.getSearchEditor(param, conPlat, oid, fixed);

		// Subclasses add their own parts after the shared editors and before events and the help
		// flag.
		appendToFixedModel(param, conPlat, fixed);

		if (JSExtend.getInstance().hasDefined(oid)) {
			appendModelEvents(param, conPlat, fixed);
		}

		if (HelpTemplateGenerator.isExist(objectId, conPlat)) {
			fixed.join("showHelpButton", true);
		}

		// This is set before the primary-key check, so fixedModel already holds the finished model
		// even if the check below throws.
		fixedModel = fixed;

		fixed = null; // 释放fixed堆栈区

		StringBuilder base = new StringBuilder(100); // 基本的sql
		boolean noComma = true;

		// Every key in this class is built from primary-key values, so a table without primary
		// keys is rejected.
		if (pmk == null || pmk.length == 0) {
			throw new Err(Err.DEFINED_ERROR,
					"{0}关联的表{1}（id:{2}）未定义主键,本模块所引用的关联表必须设定主键", new String[] {
							lname, mt.getLname(), tableId },
					"<ol><li>1、返回应用管理->数据库管理。</li><li>2、搜索关联表(ID:{2})</li>"
							+ "<li>3、点击‘约束管理’按钮，然后点击左侧树上的‘主键’项。</li>" + "<li>4、设置完毕后点击保存。</li>"
							+ "</ol>");
		}

		// 组织pmk部份的sql
		for (Column col : pmk) {
			if (noComma) {
				noComma = false;
			} else {
				base
						.append("||'")
						.append(NavgatorHandler.dataIdSeprator)
						.append("'||");
			}

			// This key value is always the first select column, and the model field EventId
			// (fieldName "pmk") stands for it.
			CoreUtils.appendSelect(base, col, "a");
		}

		// 组织其它部份的select

		for (Column c : this.columns) {
			base.append(",");
			CoreUtils.appendSelect(base, c, "a");
		}

		StringBuilder fsql = new StringBuilder(100); // 用于返回的基本SQL

		fsql.append("select ");
		fsql.append(base);

		base = null; // 释放堆栈
		dataColumnCount = this.columns.length;
		// These two values are placed in param so mkSqlTable can update them; they are read back
		// with shift right after it returns.
		param.put("maxColumnIndex", dataColumnCount);
		param.put("tableLastAlias", tableLastAlias);

		StringBuilder sqlTable = new StringBuilder(); // 用于存放表
		sqlTable.append(" from ").append(mt.getName()).append(" a ");
		// mkSqlTable adds joins to sqlTable and may add to fsql; the from part is appended to fsql
		// only afterwards.
		mkSqlTable(param, mt, sqlTable, fsql);
		dataColumnCount = param.shiftInt("maxColumnIndex");
		tableLastAlias = param.shiftString("tableLastAlias");
		fsql.append(sqlTable);
		// This must run after the from part is in place, so the check for " where " sees any where
		// clause added by the join step.
		appendFixedCondition(param, conPlat, mt, fsql, fsql.indexOf(" where ") != -1);

		sqlFinal = fsql.toString(); // 将基本SQL保存到成员函数中去，下次调用就不需要产生了


	}

	protected void appendModelEvents(Param param, Connection conPlat,
			JSONPart fixed) throws Err {
		// The query lists every JS extension row for this object, but only rows whose field_name
		// is "0" are used below, as form-level events.
		Object[][] enventBody = conPlat
				.getLarges(
						"select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?",
						new String[] { String.valueOf(objectId) });
		JSONObject formEvent = new JSONObject();
		try {
			for (int i = 0; i < enventBody.length; i++) {
				if (enventBody[i][0].toString().equals("0")) {
					CtrlEvent.parseEventBody(enventBody[i], CtrlEvent
							.isUserDefine("FormPanel", (String) enventBody[i][1]),
							CtrlEvent.getEvent("FormPanel",
									((String) enventBody[i][1])), formEvent);
				}
			}
			// The "events" key is added only when at least one form event was parsed.
			if (formEvent.length() > 0)
				fixed.join("events", formEvent);
		} catch (JSONException e) {
			throw new Err(Err.DEFINED_ERROR, "自定义事件解析错误", null, e,
					"<ol><li>1、返回应用管理->模块设计，点击js扩展。</li>"
							+ "<li>2、查看语法</li>" + "</ol>");

		}
	}

	protected void mkSqlTable(Param param, MetaTable mt,
			StringBuilder sqlTable, StringBuilder sqlFinal) throws Err {
		// This is the default join builder. Subclasses can override it to change the from part
		// that initialize adds to sqlFinal.
		CoreUtils.mkSqlTable(param, mt, columns, sqlTable, sqlFinal);
	}

	protected ListColumn[] mkColumns(Param param, Connection conPlat,
			JSONPart fixed) throws Err {

		ListColumn[] columns = null;

		// One row per calendar object. The trailing comments give the index of each field in rs,
		// and the indexes below rely on them.
		String[] rs = conPlat
				.getRow(
						"select  "
								+ "start_column,"
								+ // 0
								"end_column, "
								+ // 1
								"type_column, "
								+ // 2
								"title_column, "
								+ // 3
								"desc_column, "
								+ // 4
								"target_type, "
								+ // 5
								"target, "
								+ // 6
								"target_id, "
								+ // 7
								"target_task, "
								+ // 8
								"task_type, "
								+ // 9
								"initial_view, "
								+ // 10
								"recur_column, "
								+ // 11
								"full_day, "
								+ // 12
								"export_column, "
								+ // 13
								"redminder_column, "
								+ // 14
								"style_detail,"
								+ // 15
								"win_percent,"
								+ // 16
								"is_modal "
								+ // 17
								"from $[plat].ctrl_calendar where object_id=? ",
						new String[] { objectId });

		String columnComboId = "";
		ListColumn tempCol;
		// 系统异常检测
		if ((rs == null || rs.length == 0)) {
			throw new Err(Err.DEFINED_ERROR, "未定制日历界面或定制数据错误，需要重新定制。", "<ol>"
					+ "<li>1、返回应用管理->模块设计。</li>"
					+ "<li>2、找到并打开当前程序，点击设置日历界面按钮</li>"
					+ "<li>3、在新出来的页面中点击重置按钮，再调整日历界面</li></ol>");
		}

		MetaTable mt = MetaFactory.getObject(tableId);
		if (mt == null) {
			throw new Err(Err.DEFINED_ERROR, "模块{0}所关联的表(id:{1})被删除或不存在",
					new String[] { lname, tableId },
					"<ol><li>1、返回应用管理->数据库管理。</li>"
							+ "<li>2、根据提示中的ID（{1}）搜索关联表</li>"
							+ "<li>3、视具体情况选择重建关联表或重新绑定其它表。</li></ol>");
		}

		ArrayList<ListColumn> listColList = new ArrayList<ListColumn>();

		// Each configured role becomes a column with id tableId + idDelimiter + column, for
		// example "T1" and "C5" give "T1" + delimiter + "C5". Empty roles are skipped, so the
		// number of columns varies.
		if (!rs[0].equals("")) {
			columnComboId = (new StringBuilder(20).append(tableId)).append(
					MetaFactory.idDelimiter).append(rs[0]).toString();
			tempCol = new ListColumn(columnComboId, 0, "StartDate", 200, tableId);
			tempCol.setCombine(false);
			listColList.add(tempCol);
		}
		if (!rs[1].equals("")) {
			columnComboId = (new StringBuilder(20).append(tableId)).append(
					MetaFactory.idDelimiter).append(rs[1]).toString();
			tempCol = new ListColumn(columnComboId, 0, "EndDate", 200, tableId);
			tempCol.setCombine(false);
			listColList.add(tempCol);
		}
		if (!rs[2].equals("")) {
			columnComboId = (new StringBuilder(20).append(tableId)).append(
					MetaFactory.idDelimiter).append(rs[2]).toString();
			tempCol = new ListColumn(columnComboId, 0, "CalendarId", 200, tableId);
			// The CalendarId, RecurRule and Reminder columns are marked combine true; the date,
			// title and notes columns are not.
			tempCol.setCombine(true);
			listColList.add(tempCol);
		}
		if (!rs[3].equals("")) {
			columnComboId = (new StringBuilder(20).append(tableId)).append(
					MetaFactory.idDelimiter).append(rs[3]).toString();
			tempCol = new ListColumn(columnComboId, 0, "Title", 200, tableId);
			tempCol.setCombine(false);
			listColList.add(tempCol);
		}
		if (!rs[4].equals("")) {
			columnComboId = (new StringBuilder(20).append(tableId)).append(
					MetaFactory.idDelimiter).append(rs[4]).toString();
			tempCol = new ListColumn(columnComboId, 0, "Notes", 200, tableId);
			tempCol.setCombine(false);
			listColList.add(tempCol);
		}
		if (!rs[11].equals("")) {
			columnComboId = (new StringBuilder(20).append(tableId)).append(
					MetaFactory.idDelimiter).append(rs[11]).toString();
			tempCol = new ListColumn(columnComboId, 0, "RecurRule", 200, tableId);
			tempCol.setCombine(true);
			listColList.add(tempCol);
		}
		if (!rs[14].equals("")) {
			columnComboId = (new StringBuilder(20).append(tableId)).append(
					MetaFactory.idDelimiter).append(rs[14]).toString();
			tempCol = new ListColumn(columnComboId, 0, "Reminder", 200, tableId);
			tempCol.setCombine(true);
			listColList.add(tempCol);
		}

		columns = new ListColumn[listColList.size()];
		listColList.toArray(columns);

		JSONArray jarr = new JSONArray();
		try {
			JSONObject js = new JSONObject(); // 以JSONObject的形式传出
			// A target is added only when target_type is set. win_percent defaults to 100 and
			// is_modal to true, and only the exact text "true" keeps is_modal true.
			if (!rs[5].equals("")) {
				int winSize = 100;
				boolean isModel = true;
				if (!rs[16].equals("")) {
					// parseInt throws on non-numeric text. The catch below then only prints the
					// error, and "cs" is joined as an empty array.
					winSize = Integer.parseInt(rs[16]);
				}
				if (!rs[17].equals("")) {
					isModel = rs[17].equals("true");
				}

				js.put("target", CoreUtils.targetEncode(conPlat, rs[5],
						rs[7].split(","), rs[6], rs[8], winSize, isModel));
			}
			// initialView and full_day are passed through as raw text, and style_detail is placed
			// as raw JSON through JSONValue.
			js.put("initialView", rs[10]);
			// 今明周月的默认is_full_day
			js.put("fullday", rs[12]);
			js.put("style", new JSONValue(rs[15]));
			js.put("singleDay", false);
			js.put("readOnly", false);

			jarr.put(js);
		} catch (Exception e) {
			e.printStackTrace();
		}
		fixed.join("cs", jarr);

		/* ***********************为m_model生成fields开始****************** */
		StringBuilder fields = new StringBuilder(); // model使用的

		// The first field maps EventId to the key column pmk; every calendar column then adds one
		// field in the same order as the select list.
		fields
				.append("[{\"name\":\"EventId\",")
				.append(
						"\"fieldName\":\"pmk\",\"type\":\"string\"}");

		// 为model生成fields
		ModelField lmf = new ModelField(fields);

		try {
			for (ListColumn c : columns) // ,将每个列加入字段中
			{
				fields.append(",");
				lmf.appendColmnField(param, c);
			}
		} catch (Exception e) {
			// Errors while building fields are converted by Err.parse and stop initialize.
			throw Err.parse(e);
		}

		fields.append("]");

		fixed.append("fields", fields.toString());

		return columns;
	}

	// 将标准的占写符转换为函数格式
	protected String transInterrogation(Column c) {
		// Returns the bind text for one column in an update: dates go through $str_date with a
		// format code chosen by the column's SpecialSet, geometry goes through sdo_cs.transform,
		// and any other type gets a plain "?".
		if (c.getDataType() == DataType.DATE) {
			if (c.getSpecialSet() == SpecialSet.YYYYMMDDHHMMSS) {
				return "$str_date(?,15)";
			} else if (c.getSpecialSet() == SpecialSet.YYYYMMDDHHMM) {
				return "$str_date(?,115)";
			} else {
				return "$str_date(?,111)";
			}
		} else if (c.getDataType() == DataType.GEOMETRY) {
			return "sdo_cs.transform(?,4326)";
		} else {
			return "?";
		}
	}

	@Override
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		// Localization is delegated to CoreUtils for this object id.
		return CoreUtils.programLocalize(objectId, t, true, json);
	}

	@Override
	public String generateHelpTemplate(Param param) {
		HelpTemplateGenerator htg = new HelpTemplateGenerator(objectId);
		Connection conPlat = param.getConnection("plat");
		// The help template has two chapters, buttons first and then the interface definition.
		htg.addChapter("功能按钮", htg.createButtonChapter(conPlat));
		htg.addChapter("界面定义", htg.createListChapter(conPlat));

		return htg.buildTemplate();
	}

	@Override
	public void destroy(Param param) {
		// Removes this object id from CustomizeFactory's cache.
		CustomizeFactory.removeFromCache(objectId);
	}

	@Override
	public void setDefautParam(String name, String value) throws Err {
	}

	@Override
	public String getDefautGroup() throws Err {
		// Calendars have no default group, and getDefautGroupDir and getDefaultParam also return
		// null, so callers must accept null.
		return null;
	}


	@Override
	public String getDefautGroupDir() throws Err {
		return null;
	}

	@Override
	public HashMap<String, String> getDefaultParam() throws Err {
		return null;
	}


}
