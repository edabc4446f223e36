/*
 * Abstract base for a grid-style list module backed by one metadata table. initialize runs once:
 * it reads the list layout from the platform connection, builds the columns and a shared JSON
 * model, and composes the base select into sqlFinal. getData appends request filters, sorting,
 * grouping, paging and an optional rename condition to that SQL. It runs the query on the local
 * connection, stores paging maps in a per-session ListPageStore and returns rows as a JSONPart.
 * delete, changeGroup and batchupdate write to the same table, keyed by primary-key values sent in
 * the "data" parameter. getData, getModel and the write methods need initialize (through
 * mkColumns) to have set tableId, columns, fixedModel and sqlFinal.
 */
package com.drariria.ui.core.list;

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
import com.drariria.ui.core.parser.UnitParser;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.unit.Unit;
import com.drariria.unit.UnitFactory;
import com.drariria.util.Numbers;
import com.drariria.util.Search;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.util.json.JSObjectValue;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;
import com.evdedex.core.KingleSystem;
import com.evdedex.util.ArrayUtil;

import de.schlichtherle.io.File;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractList implements List, HelpTemplateGeneration {

	private static final long serialVersionUID = 3405417676252251411L;

	/**
	 * List columns in ctrl_lst seq order; their select expressions follow the key expression and
	 * any tree columns in sqlFinal, in this same order.
	 */
	protected ListColumn[] columns;

	/**
	 * Bind values for the placeholders in sqlFinal; getData merges extra values into a local array
	 * and never writes them back here.
	 */
	protected String[] DataParam = null;

	protected String dbLink;

	/**
	 * Set by mkColumns from the last ctrl_lst row with a sort_type; used only when the request has
	 * no "sort" or "dir".
	 */
	protected String defaultSortColumn = null;

	protected String defaultSortType = null;

	/**
	 * Built lazily on the first delete and reused afterwards, so it assumes tableId and its
	 * primary keys do not change.
	 */
	protected String delDataSql = null;

	/**
	 * Rebuilt by every changeGroup and batchupdate call; it only holds the last statement built.
	 */
	protected String updateDataSql = null;

	/**
	 * Stays null until initialize finishes; fixPaging skips start/limit defaults until then.
	 */
	protected JSONPart fixedModel = null;

	/**
	 * Distinct linked table ids wrapped in commas, e.g. ",12,34,", so each id sits between two
	 * commas; the -999 link marker is left out.
	 */
	protected String linkTableArr;

	protected String lname;

	protected int dataColumnCount = 0;

	protected String objectId;

	/**
	 * Complete base query; initialize also treats a non-null value as its "already done" flag.
	 */
	protected String sqlFinal = null;

	protected String tableId;

	/**
	 * Passed to mkSqlTable through param and read back afterwards; it is also the alias given to
	 * combined conditions in appendConditions.
	 */
	protected String tableLastAlias = "b";

	protected String title;

	protected boolean isTree = false; // 是否是树形模式, 对自连接表默认启用该模式

	/**
	 * When non-null, holds pieces that appendConditions joins with the current user id; a single
	 * piece is applied once in appendValidateCondition and then cleared.
	 */
	protected String[] validateCondition = null;

	protected CombinedCondition combinedCondition;

	protected HashMap<String, String> defaultParam;
	// 模块缺省分组列
	protected String defaultGroup;

	protected String defaultGroupDir;

	/**
	 * Concatenation of every primary-key column with the data id separator between them; getData
	 * uses it to build the key-only page SQL.
	 */
	protected StringBuilder pmkSQL = new StringBuilder(100); // 包含所有主键的SQL语句片段

	protected AbstractList(String objectId) {
		defaultParam = new HashMap<String, String>();
		this.objectId = objectId;
	}

	protected String getTableId() {
		return tableId;
	}

	public void setTableId(String tabId) {

		tableId = tabId;
	}

	public void setDefautParam(String name, String value) {
		defaultParam.put(name, value);
	}

	public HashMap<String, String> getDefaultParam() {
		return defaultParam;
	}

	public String getDefautGroup() throws Err {
		return defaultGroup;
	}

	public String getDefautGroupDir() throws Err {
		return defaultGroupDir;
	}

	public void setDefaultGroup(String defaultGroup) {
		this.defaultGroup = defaultGroup;
	}

	public void setDefaultGroupDir(String defaultGroupDir) {
		this.defaultGroupDir = defaultGroupDir;
	}

	/**
	 * Turns the navigator parameters into a where fragment on alias "a" and returns whether the
	 * SQL now has a WHERE clause.
	 */
	protected boolean appendImportConditions(Param param, StringBuilder sql,
			MetaTable mt, boolean hasWhere) {
		// 导入默认参数查询条件
		hasWhere |= CoreUtils.appendWhereClause(sql, NavgatorHandler
				.generateCondition(param, mt, "a"), hasWhere);
		return hasWhere;
	}

	/**
	 * hasWhere is passed by value, so each step reassigns it to tell the next fragment whether to
	 * start with WHERE or AND. Order: imported conditions, combined filters, toolbar field search,
	 * fixed list condition, user validity.
	 */
	protected void appendConditions(Param param, StringBuilder sql,
			MetaTable mt, boolean hasWhere) throws Err {
		hasWhere = appendImportConditions(param, sql, mt, hasWhere);
		Connection conPlat = param.getConnection("plat");
		String id = String.valueOf(objectId);

		if (CombinedConditionFactory.getInstance().haveCombinedCondition(
				conPlat, id)) {
			// Combined conditions read the "filters" parameter and attach to tableLastAlias, the
			// last join alias produced during initialize.
			CombinedCondition combinedCondition = CombinedConditionFactory
					.getInstance().getCombinedCondition(conPlat, id);
			hasWhere |= combinedCondition.addCondition(sql, param, id, param
					.getString("filters"), hasWhere, tableLastAlias);
		}
		if (param.getString("filter[0][field]") != null) {
			// 列表工具条中单字段搜索;需要适用条件的语法
			ListSearchCondition lsc = new ListSearchCondition();
			hasWhere |= CoreUtils.appendWhereClause(sql, lsc
					.getListSearchCondition(param, mt), hasWhere);
		}
		// 列表固定条件处理
		String sqlFixCondition = ListExtendCondition.getCondition(param, conPlat, objectId);
		hasWhere |= CoreUtils.appendWhereClause(sql, sqlFixCondition, hasWhere);
		if (validateCondition != null) {
			// 本用户有效性控制条件
			StringBuilder validStr = new StringBuilder();
			// The user id goes between consecutive pieces, e.g. pieces ["owner='", "'"] with
			// userId u1 give owner='u1'.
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
	 * Adds only the validity condition to the base query; protected so subclasses can add more
	 * fixed conditions while initialize is running.
	 */
	protected boolean appendFixedCondition(Param param, Connection conPlat,
			MetaTable mt, StringBuilder fsql, boolean haveWhere) {
		// 有效性条件识别
		haveWhere = appendValidateCondition(param, fsql, mt, haveWhere);
		return haveWhere;
	}

	/**
	 * 提供给子窗体或者子类覆盖，以便向固定模型中加入自定义模型
	 * 
	 * @param conPlat
	 * @param fixed
	 *            固定模型Json结构
	 */
	public abstract void appendToFixedModel(Param param, Connection conPlat,
			JSONPart fixed);

	/**
	 * ValidCondition returns the condition already split around the user id. With one piece
	 * nothing depends on the user, so it goes into sqlFinal once. Longer results stay in
	 * validateCondition to be completed per request.
	 */
	protected boolean appendValidateCondition(Param param, StringBuilder fsql,
			MetaTable mt, boolean haveWhere) {
		// 有效性条件识别
		validateCondition = ValidCondition.getValidCondition(mt);
		if (validateCondition.length == 1) {
			// 仅存在本用户的有效性控制条件
			haveWhere |= CoreUtils
					.appendWhereClause(fsql, validateCondition[0], haveWhere);
			validateCondition = null;
		}
		return haveWhere;
	}

	/**
	 * "data" lists records separated by commas, each record being its key values joined by
	 * NavgatorHandler.dataIdSeprator. Every record becomes one parameter row of a single batched
	 * delete.
	 */
	public void delete(Param param) throws Err {
		Connection conLocal = param.getConnection("local");
		String[] datas = param.getStr("data").split(",");

		String[][] dataArray = new String[datas.length][];
		for (int i = 0; i < datas.length; i++) {
			dataArray[i] = datas[i].split(NavgatorHandler.dataIdSeprator);
		}
		if (delDataSql == null) {
			StringBuilder PkString = new StringBuilder(200);
			MetaTable mt = MetaFactory.getObject(tableId);
			PkString.append("delete from ").append(mt.getName());
			boolean noWhere = true;
			// One "?" per primary key in getPrimaryKeys order, so each record's key values must
			// come in that same order.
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
		// Link file paths are read before the rows go away and are deleted only after commit, so a
		// rollback leaves the files in place.
		try {
			// 如果被删除的数据存在联接附件则先取得联接附件，数据删除提交后再删除附件；
			ArrayList<File> linkFiles = getLinkFiles(param);
			conLocal.setAutoCommit(false);
			conLocal.exec(delDataSql, dataArray);
			conLocal.commit();
			deleteLinkFile(linkFiles);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conLocal.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// Any failure, including one from getLinkFiles, rolls back and is rethrown as Err with
			// the cause attached.
			throw new Err(Err.OPERATION_ERROR, "数据存入数据库时发生错误:"
					+ e.getMessage(), e);
		} finally {
			// Auto-commit is switched back on even after a failure, because the local connection
			// is reused.
			try {
				conLocal.setAutoCommit(true);
			} catch (SQLException e) {

			}
		}
	}

	/**
	 * 当数据被删除的同时，准备删除附件
	 * 
	 * @param linkFiles
	 */
	protected void deleteLinkFile(ArrayList<File> linkFiles) {
		// Files already gone are skipped; the result of delete() is not checked.
		for (File linkFile : linkFiles) {
			if (linkFile.exists()) {
				linkFile.delete();
			}
		}
	}

	/**
	 * 取得待删除数据所联接的附件
	 * 
	 * @param param
	 */
	private ArrayList<File> getLinkFiles(Param param) {
		// Collects the FileLink and ThumbNailLink columns and runs one select per record in "data"
		// to read their stored relative paths. Each path is prefixed with the data_path system
		// property. A table without such columns gives an empty list and runs no query.
		ArrayList<File> linkFiles = new ArrayList<File>();
		String rootPath = (String) KingleSystem.getProperty("data_path");
		MetaTable mt = MetaFactory.getObject(tableId);
		String colString = "";
		for (Column ic : mt.getColumnArray()) {
			if (ic.getSpecialSet() == SpecialSet.ThumbNailLink
					|| ic.getSpecialSet() == SpecialSet.FileLink) {
				colString += "," + ic.getPname();
			}
		}
		if (!colString.equals("")) {
			StringBuilder SelectString = new StringBuilder(200);
			SelectString.append("select ").append(colString.substring(1))
					.append(" from ").append(mt.getName());
			// The where clause comes from CoreUtils.getSqlWhere and is bound below with each
			// record's key values.
			SelectString.append(CoreUtils.getSqlWhere(param, mt, true));
			String sql = SelectString.toString();
			String[] datas = param.getStr("data").split(",");
			String[][] dataArray = new String[datas.length][];
			for (int j = 0; j < datas.length; j++) {
				dataArray[j] = datas[j].split(NavgatorHandler.dataIdSeprator);
				Connection conLocal = param.getConnection("local");
				String[] links = conLocal.getRow(sql, dataArray[j]);
				for (int i = 0; i < links.length; i++) {
					linkFiles.add(new File(rootPath + links[i]));
				}
			}
		}
		return linkFiles;
	}

	/**
	 * 统一改变状态（批量审核或批量禁用）
	 */
	public void changeGroup(Param param) throws Err {
		Connection conLocal = param.getConnection("local");
		String data = param.getStr("data");
		String state = param.getStr("state");
		String groupState = param.getStr("groupState");
		// 状态列名直接拼入SQL，只接受简单的列名
		if (!groupState.matches("[\\w$]+")) {
			throw new Err(Err.DEFINED_ERROR, "状态列名无效:" + groupState,
					"<ol><li>1、检查批量改变状态所使用的列名。</li></ol>");
		}

		// Bind order must match placeholder order: state, then audit values in column order, then
		// key values, which are concatenated last.
		String[] dataArray = data.split(NavgatorHandler.dataIdSeprator);
		StringBuilder PkString = new StringBuilder(200);
		MetaTable mt = MetaFactory.getObject(tableId);
		PkString.append("update ").append(mt.getName()).append(" set ");
		PkString.append(groupState);
		PkString.append("=").append("?");
		ArrayList<String> al = new ArrayList<String>();
		al.add(state);

		for (Column c : mt.getColumns()) {

			// Today's date is sent as yyyy/MM/dd text and converted through the placeholder that
			// transInterrogation chooses for the column.
			if (c.getSpecialSet() == SpecialSet.UpdateDate) { // 如果该字段为最后更新时间
				PkString.append(",");
				PkString.append(c.getPname());
				PkString.append("=").append(transInterrogation(c));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				al.add(sdf.format(new Date()));
			}
			if (c.getSpecialSet() == SpecialSet.OperatorUserID) { // 如果该字段为操作人员ID
				// Each operator-related special set looks the user up again from the request
				// "userId" and writes the matching user, department or organization field.
				User u = CertManager.getUser(param.getString("userId"));
				PkString.append(",");
				PkString.append(c.getPname());
				PkString.append("=").append(transInterrogation(c));
				al.add(u.getUserId());
			}

			if (c.getSpecialSet() == SpecialSet.OperatorUserName) { // 如果该字段为操作人员名
				User u = CertManager.getUser(param.getString("userId"));
				PkString.append(",");
				PkString.append(c.getPname());
				PkString.append("=").append(transInterrogation(c));
				al.add(u.getUserName());
			}

			if (c.getSpecialSet() == SpecialSet.OperatorDeptID) { // 如果该字段为操作部门ID
				User u = CertManager.getUser(param.getString("userId"));
				PkString.append(",");
				PkString.append(c.getPname());
				PkString.append("=").append(transInterrogation(c));
				al.add(u.getDeptId());
			}

			if (c.getSpecialSet() == SpecialSet.OperatorDeptName) { // 如果该字段为操作部门名
				User u = CertManager.getUser(param.getString("userId"));
				PkString.append(",");
				PkString.append(c.getPname());
				PkString.append("=").append(transInterrogation(c));
				al.add(u.getDept().getName());
			}

			if (c.getSpecialSet() == SpecialSet.OperatorOrgID) { // 如果该字段为操作机构ID
				User u = CertManager.getUser(param.getString("userId"));
				PkString.append(",");
				PkString.append(c.getPname());
				PkString.append("=").append(transInterrogation(c));
				al.add(u.getOrganization().getId());
			}

			if (c.getSpecialSet() == SpecialSet.OperatorOrgName) { // 如果该字段为操作机构名
				User u = CertManager.getUser(param.getString("userId"));
				PkString.append(",");
				PkString.append(c.getPname());
				PkString.append("=").append(transInterrogation(c));
				al.add(u.getOrganization().getName());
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
		String[] values = ArrayUtil.toStringArray(ArrayUtil.contact(arr,
				dataArray));
		conLocal.exec(updateDataSql, values);
	}


	/**
	 * Loads the ProgramBatchUpdate customize object named by "batchObjectId" (default "-1") and
	 * casts it to AbstractInput. Only its hidden input columns with a non-empty default value
	 * become SET assignments. That assignment list is then applied to every record in "data", one
	 * statement per record.
	 */
	public void batchupdate(Param param) throws Err {
		Connection conLocal = param.getConnection("local");

		String[] datas = param.getStr("data").split(",");

		String[][] dataArray = new String[datas.length][];
		for (int i = 0; i < datas.length; i++) {
			dataArray[i] = datas[i].split(NavgatorHandler.dataIdSeprator);
		}
		int k = 0;
		StringBuilder PkString = new StringBuilder(200);
		MetaTable mt = MetaFactory.getObject(tableId);
		PkString.append("update ").append(mt.getName()).append(" set ");
		String batchObjectId = param.getString("batchObjectId", "-1");
		String batchProgtamType = "ProgramBatchUpdate";
		CustomizeObject co = CustomizeFactory.getCustomizeObject(param,
				batchProgtamType, batchObjectId);

		AbstractInput input = (AbstractInput) co;
		InputColumn[] cols = input.getColumns();
		ArrayList<String> al = new ArrayList<String>();
		for (InputColumn ic : cols) {
			// k counts the assignments so the first one gets no leading comma and so nothing runs
			// when there are none.
			if (ic.isHideFlag() && !ic.getInputDefaultValue().equals("")) {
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

		// With k == 0 the statement would have an empty SET list, so no update runs.
		if (k > 0) {
			for (int i = 0; i < dataArray.length; i++) {
				String[] values = ArrayUtil.toStringArray(ArrayUtil.contact(
						arr, dataArray[i]));
				conLocal.exec(updateDataSql, values);
			}
		}
	}

	/**
	 * Fills in missing request parameters before getData: the module default group when none is
	 * requested, then start and limit once the fixed model exists.
	 */
	public void fixPaging(Param param) {
		if (getDefautGroup() != null
				&& (param.getString("groupBy") == null || param.getString(
						"groupBy").equals(""))) {
			param.put("groupBy", getDefautGroup());
			param.put("groupDir", getDefautGroupDir());

		}
		if (this.fixedModel != null) {// 模型初始化之后才做start，limit矫正
			int start = param.getInt("start", -1);
			int limit = param.getInt("limit", -1);
			if (start == -1 || limit == -1) {
				// Reads the page size from the model's JSON text, e.g. "PageSize":20 gives limit
				// 20. The pattern expects no space after the colon; with no match the limit stays
				// 50.
				Pattern p = Pattern.compile("\\\"PageSize\\\"\\:(\\d+)");
				Matcher matcher = p.matcher(this.getFixModel().toString());
				int pageSize = 50;
				if (matcher.find()) {
					pageSize = Integer.parseInt(matcher.group(1));
				}
				param.put("start", 0);
				param.put("limit", pageSize);
			}
		}

	}

	public ListColumn[] getColumns() {
		return columns;
	}

	/**
	 * Runs the paged query; a null or empty result becomes a 0x0 array so callers can test length
	 * alone. Protected so a subclass can fetch rows another way.
	 */
	protected ListDataStructure getMiddleData(ListDataStructure lds)
			throws Err {
		String[][] dataset = lds.param.getConnection("local").get(lds.sql,
				lds.DataParam, lds.startRow, lds.rowCount);
		if (dataset == null || dataset.length == 0) {
			lds.setResult(new String[0][0]);
		} else {
			lds.setResult(dataset);
		}
		return lds;
	}

	public JSONPart getData(Param param) throws Err {

		Connection conLocal = param.getConnection("local");
		boolean isPure = param.getStr("DataPartMode").equals("puredata");
		String orderColumn = param.getString("sort");
		if (orderColumn == null && (defaultSortColumn != null)) {
			orderColumn = defaultSortColumn;
		}
		String orderType = param.getString("dir");
		if (orderType == null && (defaultSortType != null)) {
			orderType = defaultSortType;
		}
		String groupColumn = param.getString("groupBy");
		String groupDir = param.getString("groupDir");
		// 排序、分组列名与方向直接拼入SQL，只接受简单的列名和升降序
		if (orderColumn != null && !orderColumn.matches("[\\w$]*")) {
			orderColumn = null;
		}
		if (orderType != null && !orderType.matches("(?i)(asc|desc)?")) {
			orderType = null;
		}
		if (groupColumn != null && !groupColumn.matches("[\\w$]*")) {
			groupColumn = null;
		}
		if (groupDir != null && !groupDir.matches("(?i)(asc|desc)?")) {
			groupDir = null;
		}

		// Defaults are start 1 and limit 50 when the request has none.
		int startRow = param.getInt("start", 1);
		int limit = param.getInt("limit", 50);
		MetaTable mt = MetaFactory.getObject(tableId);
		StringBuilder rawSql = new StringBuilder(150);
		rawSql.append(sqlFinal);
		// Whether sqlFinal already has a WHERE clause is judged by the text " where " in lower
		// case.
		appendConditions(param, rawSql, mt, sqlFinal.indexOf(" where ") != -1);
		String sql = rawSql.toString();
		int totalRows = 0;
		// Pure-data mode skips the count query, so totalRows stays 0 in that mode.
		if (!isPure) { // 不是纯数据模式，则需要获得总条目数
			totalRows = DataParser.getTotalCount(conLocal, sql, DataParam);
		}
		// Grouped output sorts by the group column first and by the requested sort second, so rows
		// of one group stay together.
		if (groupColumn != null && !groupColumn.equals("")
				&& !groupColumn.equals("NOGROUP")) {
			sql = DataParser.appendOrder(sql, "a." + groupColumn, groupDir);
			if (orderColumn != null && !orderColumn.equals("")) {
				sql = DataParser.concateOrder(sql, "a." + orderColumn,
						orderType);
			}
			// 如果总数少于2000，就不考虑分页问题
			if (totalRows < 2000) {
				limit = totalRows;
			}
		} else {
			if (orderColumn != null && !orderColumn.equals("")) {
				sql = DataParser.appendOrder(sql, "a." + orderColumn, orderType);
			}
		}

		/*
		 * listIsRenameToIn 以 "___" 分隔，至少三段：按前两段切割SQL并以比较符替换相应片段；<br>
		 * 若结果以第三段结尾，则用 listIsRenameItems（本表字段）与 exportData（作为参数）组成附加条件；<br>
		 * listIsRenameSort（本表字段）给出时再追加排序。
		 */
		String reTempSql = "";
		String[] dataParam = DataParam;
		if (!"".equals(param.getStr("listIsRenameToIn"))) {
			StringBuilder reNameSql = new StringBuilder(150);
			String[] renameStr = param.getStr("listIsRenameToIn").split("___");
			// 不小于3个且替换片段都是比较符，先切割sql,sql如果满足就条件，就用新的条件替换
			if (renameStr.length > 2 && Arrays.stream(renameStr, 2, renameStr.length)
					.allMatch(ListExtendCondition::isOperator)) {
				// Even pieces are followed by renameStr[i+2] while i+2 is below the length, by
				// renameStr[i+1] when i+2 equals it, and by nothing after that. For length 4,
				// piece 0 gets renameStr[2] and piece 2 gets renameStr[3]. Odd pieces and pieces
				// past the length are copied unchanged.
				String[] sqlSplit = Search.splitKey(sql, renameStr[0],
						renameStr[1]);
				for (int i = 0; i < sqlSplit.length; i++) {
					if (i < renameStr.length) {
						if (i % 2 == 0) {
							reNameSql.append(sqlSplit[i]);
							reNameSql
									.append(((i + 2) > renameStr.length) ? ""
											: ((i + 2) == renameStr.length) ? renameStr[i + 1]
													: renameStr[i + 2]);
						} else {
							reNameSql.append(sqlSplit[i]);
						}
					} else {
						reNameSql.append(sqlSplit[i]);
					}
				}

				// A trailing renameStr[2] is replaced by "renameItems op (?)", and only if
				// renameItems names a column of the table. The bound value is the part of
				// exportData before the first "::".
				if (reNameSql.toString().endsWith(renameStr[2])) {
					String tempSql = reNameSql.toString();
					reNameSql.setLength(0);
					String renameItems = param.getStr("listIsRenameItems");
					if (mt.getColumnByName(renameItems) != null) {
						tempSql = tempSql.substring(0, tempSql.length()
								- renameStr[2].length());
						reNameSql.append(tempSql);
						if (tempSql.indexOf(" where ") != -1) { // 如果有where了
							reNameSql.append(" and ");
						} else {
							reNameSql.append(" where ");
						}
						reNameSql
								.append(renameItems + " ")
								.append(renameStr[2] + " ").append("(?)");
						String[] value = { param.getStr("exportData").split("::")[0] };
						dataParam = DataParam == null ? value : ArrayUtil.contact(DataParam, value);
					}
				}
				reTempSql = reNameSql.toString();

				if (mt.getColumnByName(param.getStr("listIsRenameSort")) != null) {
					reTempSql = DataParser.appendOrder(reTempSql,
							"a." + param.getStr("listIsRenameSort"), null);
				}
			}

		}
		if (reTempSql.length() > 0) {
			sql = reTempSql;
		}

		// Tree rows are linked by parent id, so the whole set is fetched at once.
		if (isTree) {
			// 如果是树形模型，则不采用分页方式，同时也不分开读取数据
			startRow = 0;
			limit = totalRows;
		}
		ListDataStructure lds = new ListDataStructure(param, sql, dataParam,
				startRow, limit, totalRows);
		getMiddleData(lds);
		String[][] dataset = lds.getResult();
		HashSet<String> parentSet = new HashSet<String>();
		// Row layout: index 0 is the key expression; in tree mode index 1 is the parent id and
		// index 2 the '' placeholder later set to isLeaf. offset tells parseTable where the list
		// columns start.
		if (dataset.length > 0) {
			if (!isPure) {
				totalRows = lds.totalRows;
			}
			Connection conPlat = param.getConnection("plat");
			// 第一列数据为主键; 树形模式下第二列为父节点, 第三列为isleaf, 所以需要3
			int offset = 1;
			if (isTree) {
				offset = 3;
			}
			dataset = DataParser.parseTable(conPlat, dataset, columns, offset);

			// The store is keyed by session id plus objectId, so each user session keeps its own
			// paging data per module.
			String sessionId = param.getRequest().getSession().getId();
			ListPageFactory LF = ListPageFactory.getInstance();
			ListPageStore listPageStore = LF.getListPageStore(sessionId
					+ objectId);
			listPageStore.setPageSize(limit);
			listPageStore.setTotalRecords(totalRows);
			listPageStore.setParams(dataParam);
			// The page SQL selects only the key expression, reusing everything from the first
			// "from " on, so its filters and order match this query.
			StringBuilder fsql = new StringBuilder(100);
			fsql.append("select ");
			fsql.append(pmkSQL.toString());
			fsql.append(" ").append(
					sql.substring(sql.indexOf("from "), sql.length()));
			listPageStore.setPageSQL(fsql.toString());
			HashMap<String, Integer> pmkToSequence = new HashMap<String, Integer>();
			HashMap<Integer, String> SequenceToPMK = new HashMap<Integer, String>();
			for (int i = 0; i < dataset.length; i++) {
				// Sequence numbers count from startRow + 1, e.g. startRow 50 maps the first row to
				// 51.
				int page = startRow + i + 1;
				pmkToSequence.put(dataset[i][0], page);
				SequenceToPMK.put(page, dataset[i][0]);
				// Every non-empty parent id seen in this batch is recorded, so isLeaf can be
				// worked out below.
				if (isTree && (!dataset[i][1].equals(""))) {
					parentSet.add(dataset[i][1]);
				}
			}
			listPageStore.setConLocal(conLocal.getName());
			listPageStore.setPmkToSequence(pmkToSequence);
			listPageStore.setSequenceToPMK(SequenceToPMK);
		}
		if (dataset.length > 0) {
			String unitPlugin = param.getString("unit_tz_plugin");
			if (unitPlugin != null && unitPlugin.length() > 0) {
				// "unit_tz_plugin" holds column/unit pairs separated by colons, e.g. "weight:kg".
				// A column whose stored unit differs has its values converted to the requested
				// unit.
				String[] units = unitPlugin.split(":");
				Connection conPlat = param.getConnection("plat");
				int colIndex = 0;
				for (int i = 0; i < units.length; i += 2) {
					Column c = mt.getColumnByName(units[i]);
					if (c != null && (!c.getUnit().equals(units[i + 1]))) {
						for (int j = 0; j < columns.length; j++) {
							if (columns[j].getMetaColumn() == c) {
								// j + 1 skips the key column at dataset index 0.
								colIndex = j + 1;
								break;
							}
						}
						UnitParser.parseTable(conPlat, dataset, colIndex, c
								.getUnit(), units[i + 1]);
					}
				}
			}
		}
		if (isTree && dataset.length > 0) {
			for (int i = 0; i < dataset.length; i++) {
				// A row counts as a leaf when no fetched row names it as its parent.
				boolean isLeaf = !parentSet.contains(dataset[i][0]);
				dataset[i][2] = String.valueOf(isLeaf);
			}
		}
		JSONPart jp = DataParser.getJSONPart(dataset, columns, totalRows, "0",
				isPure, isTree);
		if (groupColumn != null && !groupColumn.equals("")
				&& !groupColumn.equals("NOGROUP")) {
			// Grouping adds group boundaries ("groupIndex") and the group column's id and names
			// ("defaultGrp"); a JSONException while filling defaultGrp is ignored.
			JSONArray groupIndex = DataParser.getGroupJSON(param, dataset, mt,
					columns, groupColumn);
			jp.join("groupIndex", groupIndex);
			try {
				JSONObject jo = new JSONObject();
				MetaColumn col = mt.getColumnByName(groupColumn);
				jo.put("colId", String.valueOf(col.getId()));
				jo.put("pName", col.getPname());
				jo.put("lName", col.getLname());
				jp.join("defaultGrp", jo);
			} catch (JSONException e) {
			}
		}
		return jp;
	}

	protected JSONPart getFixModel() {
		return fixedModel;
	}

	public String getLocalLink() {
		return dbLink;
	}

	/**
	 * Buttons depend on the user id, so they are joined onto the part returned by copy() instead
	 * of onto fixedModel, which serves every caller.
	 */
	public JSONPart getModel(Param param) throws Err {

		JSONPart jpart = getFixModel().copy();
		Connection conPlat = param.getConnection("plat");
		// 按钮加载
		JSONValue jval = ButtonFactory.getJson(conPlat, objectId, param
				.getString("userId"));
		if (jval != null) {
			jpart.join("buttonArray", jval);
		}
		return jpart;
	}

	public String getObjectId() {
		return objectId;
	}

	/**
	 * 初始化列定义、固定模型与最终查询SQL，只执行一次
	 */
	public synchronized void initialize(Param param) throws Err {
		if (sqlFinal != null) {
			return;
		}
		Connection conPlat = param.getConnection("plat");
		String oid = String.valueOf(objectId);
		JSONPart fixed = new JSONPart(6144);
		this.columns = mkColumns(param, conPlat, fixed);
		MetaTable mt = MetaFactory.getObject(tableId);
		Column[] pmk = mt.getPrimaryKeys();
		StringBuilder exportInfo = new StringBuilder();
		// exportInfo is the table id followed by each primary-key column name, e.g. "15,ID,CODE".
		exportInfo.append(mt.getId());
		for (Column p : pmk) {
			exportInfo.append(",").append(p.getPname());
		}
		fixed.join("exportInfo", exportInfo);
		this.dbLink = mt.getDblink();
		StringBuilder sb = new StringBuilder();
		HashSet<String> set = new HashSet<String>();
		for (Constraint c : mt.getConstraints()) {
			if (!c.getLinkTable().equals("-999")) {
				set.add(String.valueOf(c.getLinkTable()));
			}
		}

		for (String id : set) {
			sb.append(",").append(id);
		}
		linkTableArr = new StringBuilder().append(sb).append(",").toString();
		CombinedConditionFactory CCF = CombinedConditionFactory.getInstance();
		CombinedCondition CC = CCF.getCombinedCondition(conPlat, oid);
		CC.processCondtionEditor(this, param, conPlat, oid, fixed, false);
		// Subclass hook, called after the combined condition editor has added its model parts and
		// before events, the help flag and isTree.
		appendToFixedModel(param, conPlat, fixed); // 提供给自模块加额外模型
		// 加入JS extend的模型事件;
		if (JSExtend.getInstance().hasDefined(oid)) {
			appendModelEvents(param, conPlat, fixed);
		}
		// 如果程序定义了HelpTemplate,则需要在模型中加入该标志
		if (HelpTemplateGenerator.isExist(this.objectId, conPlat)) {
			fixed.join("showHelpButton", true);
		}
		fixed.join("isTree", isTree);
		this.fixedModel = fixed;
		fixed = null;
		StringBuilder base = new StringBuilder(100);
		boolean noComma = true; // 因为是做select,所以第一列不可能是逗号
		// This check runs after fixedModel is assigned, so a table without a primary key still
		// leaves a model behind.
		if ((pmk == null) || (pmk.length == 0)) {
			throw new Err(Err.DEFINED_ERROR,
					"{0}关联的表{1}（id:{2}）未定义主键,本模块所引用的关联表必须设定主键", new String[] { lname,
							mt.getLname(), tableId },
					"<ol><li>1、返回应用管理->数据库管理。</li><li>2、搜索关联表(ID:{2})</li><li>3、点击‘约束管理’按钮，然后点击左侧树上的‘主键’项。</li><li>4、设置完毕后点击保存。</li></ol>");
		}
		// base and pmkSQL get the same key concatenation, with NavgatorHandler.dataIdSeprator as a
		// string literal between the columns. This separator is what delete and changeGroup later
		// split "data" on.
		for (Column col : pmk) {
			if (noComma) {
				noComma = false;
			} else {
				base.append("||'").append(NavgatorHandler.dataIdSeprator)
						.append("'||");
				pmkSQL.append("||'").append(NavgatorHandler.dataIdSeprator)
						.append("'||");
			}
			CoreUtils.appendSelect(this.pmkSQL, col, "a");
			CoreUtils.appendSelect(base, col, "a");
		}
		// Each self-referencing constraint adds the parent column plus an empty literal, giving
		// the _parent and _is_leaf slots declared in mkColumns.
		for (Constraint c : mt.getConstraints()) {
			// 对自树形结构表，需要识别其父节点
			if (c.getLinkTable().equals(mt.getId())) {
				Column lc = mt.getColumn(c.getColumnId());
				base.append(",");
				CoreUtils.appendSelect(base, lc, "a");
				base.append(",''");
			}
		}

		for (Column c : this.columns) {
			base.append(",");
			CoreUtils.appendSelect(base, c, "a");
		}
		StringBuilder fsql = new StringBuilder(100);
		fsql.append("select ");
		fsql.append(base);
		base = null;
		dataColumnCount = this.columns.length;
		// The column index and alias are handed to mkSqlTable through param and shifted back out
		// afterwards, since it may add joins and columns.
		param.put("maxColumnIndex", dataColumnCount);
		param.put("tableLastAlias", tableLastAlias);

		StringBuilder sqlTable = new StringBuilder();
		sqlTable.append(" from ").append(mt.getName()).append(" a ");
		mkSqlTable(param, mt, sqlTable, fsql);
		dataColumnCount = param.shiftInt("maxColumnIndex");
		tableLastAlias = param.shiftString("tableLastAlias");

		fsql.append(sqlTable);
		appendFixedCondition(param, conPlat, mt, fsql,
				fsql.indexOf(" where ") != -1);
		this.sqlFinal = fsql.toString();
	}

	protected void appendModelEvents(Param param, Connection conPlat,
			JSONPart fixed) throws Err {
		// Reads this object's JS extension rows. Only rows with field_name "0" are parsed as
		// FormPanel events, and "events" is added only when at least one was parsed.
		Object[][] enventBody = conPlat
				.getLarges(
						"select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?",
						new String[] { String.valueOf(objectId) });
		JSONObject formEvent = new JSONObject();
		try {
			for (int i = 0; i < enventBody.length; i++) {
				if (enventBody[i][0].toString().equals("0")) {
					CtrlEvent.parseEventBody(enventBody[i], CtrlEvent
							.isUserDefine("FormPanel",
									(String) enventBody[i][1]),
							CtrlEvent.getEvent("FormPanel",
									(String) enventBody[i][1]), formEvent);
				}
			}
			if (formEvent.length() > 0) {
				fixed.join("events", formEvent);
			}
		} catch (JSONException e) {
			throw new Err(Err.DEFINED_ERROR, "自定义事件解析错误", null, e,
					"<ol><li>1、返回应用管理->模块设计，点击js扩展。</li><li>2、查看语法</li></ol>");
		}
	}

	/**
	 * Protected so subclasses can build a different FROM part; the default passes the columns to
	 * CoreUtils.mkSqlTable.
	 */
	protected void mkSqlTable(Param param, MetaTable mt,
			StringBuilder sqlTable, StringBuilder sqlFinal) throws Err {
		CoreUtils.mkSqlTable(param, mt, columns, sqlTable, sqlFinal);
	}

	/**
	 * 根据列表界面定制数据生成列定义，并向固定模型中加入列模型、字段与排序信息
	 * 
	 * @param conPlat
	 * 
	 * @return
	 * @throws Err
	 */
	protected ListColumn[] mkColumns(Param param, Connection conPlat,
			JSONPart fixed) throws Err {
		ListColumn[] columns = null;
		String[][] rs = conPlat.get(
				"select  list_item,tab_id,list_title,target_type,target,"
						+ "target_id,target_task,sortable,sort_type,align," +
						"width,render_type,widget_id,win_percent,is_modal from $[plat].ctrl_lst where module_id=? order by seq",
				new String[] { objectId }, 0);
		if ((rs == null) || (rs.length == 0)) {
			throw new Err(
					Err.DEFINED_ERROR,
					"未定制列表界面或定制数据错误，需要重新定制。",
					"<ol><li>1、返回应用管理->模块设计。</li><li>2、找到并打开当前程序，点击设置列表界面按钮</li><li>3、在新出来的页面中点击重置按钮，再调整列表界面</li></ol>");
		}
		tableId = rs[0][1];
		MetaTable mt = MetaFactory.getObject(tableId);
		if (mt == null) { // 如果列表对应表已经被删除，则报错
			throw new Err(Err.DEFINED_ERROR, "模块{0}所关联的表(id:{1})被删除或不存在",
					new String[] { lname, tableId },
					"<ol><li>1、返回应用管理->数据库管理。</li><li>2、根据提示中的ID（{1}）搜索关联表</li><li>3、视具体情况选择重建关联表或重新绑定其它表。</li></ol>");
		}
		isTree = false;
		// 如果当前表的某条约束对应的关联表就是当前表本身，则说明该表为树形表
		for (Constraint c : mt.getConstraints()) {
			if (c.getLinkTable().equals(mt.getId())) {
				isTree = true;
				break;
			}
		}
		columns = new ListColumn[rs.length];
		JSONArray jarr = new JSONArray();
		JSONObject js;
		String sortInfo = null;
		for (int i = 0; i < rs.length; i++) {
			// Column ids are the table id and list_item joined by MetaFactory.idDelimiter, the
			// form MetaFactory uses for column lookups.
			String columnComboId = new StringBuilder(20).append(tableId)
					.append(MetaFactory.idDelimiter).append(rs[i][0])
					.toString();
			columns[i] = new ListColumn(columnComboId, i, rs[i][12], Numbers
					.toInt(rs[i][10]),rs[i][2]);
		}
		Constraint[] fks = mt.getForeignKeyAndReference();
		for (ListColumn c : columns) {
			try {
				// A NullPointerException from checkCombine becomes an Err only when the referenced
				// column no longer exists; otherwise it is swallowed.
				c.checkCombine(conPlat, fks);
			} catch (NullPointerException e) {
				if (MetaFactory.getColumn(c.getCombineId()) == null) {
					throw new Err(Err.DEFINED_ERROR,
							"列表界面所引用的原始表的列已被删除，请重新设置列表界面。",
							"<ol><li>1、返回应用管理->模块管理，找到当前模块。</li><li>2、点击设置列表界面，记住当前设置，然后点击重置</li><li>3、重新设置列表界面后保存即可。</li></ol>");
				}
			}
		}
		UnitFactory uf = UnitFactory.getInstance();
		boolean haveUnit = false;
		for (int i = 0; i < rs.length; i++) {
			// An exception on one row is printed and that row is left out of cm, though it stays
			// in columns.
			try {
				js = new JSONObject();
				// 保留ID作为识别用
				js.put("id", new StringBuilder("COL-").append(
						columns[i].getPname()).toString());
				if (columns[i].getUnit().length() > 0) {
					Unit u = uf.getUnit(conPlat, columns[i].getUnit());
					if (u != null) {
						// A known unit is appended to the header, e.g. "Weight" with unit kg shows
						// "Weight(kg)".
						js.put("header", new StringBuilder(String.valueOf(rs[i][2]))
								.append("(").append(u.getName()).append(")")
								.toString());
					} else {
						js.put("header", rs[i][2]);
					}
				} else {
					js.put("header", rs[i][2]);
				}

				if (!rs[i][3].equals("")) {
					int winSize = 100; // 默认为100%
					boolean isModel = true; // 默认为true
					if (!rs[i][13].equals("")) {
						winSize = Integer.parseInt(rs[i][13]);
					}
					if (!rs[i][14].equals("")) {
						isModel = rs[i][14].equals("true");
					}
					js.put("target", CoreUtils.targetEncode(conPlat, rs[i][3],
							rs[i][5].split(","), rs[i][4], rs[i][6], winSize,
							isModel));
				}
				js.put("sortable", rs[i][7].equals("true"));
				if (columns[i].isCombine()) {
					js.put("renderer", new JSObjectValue(
							"Ext.util.Format.extractText"));
				} else {
					SpecialSet sp = columns[i].getSpecialSet();
					if (sp == SpecialSet.FileSize) {
						js.put("renderer", new JSObjectValue(
								"Ext.util.Format.fileSize"));
					} else if ((sp == SpecialSet.Now)
							|| (sp == SpecialSet.CreateDate)
							|| (sp == SpecialSet.UpdateDate)
							|| (sp == SpecialSet.NoSpecialSet && columns[i]
									.getDataType() == DataType.DATE)) {
						js.put("renderer", new JSObjectValue(
								"Ext.util.Format.dateRenderer('Y年m月d日')"));
					}
				}

				if (columns[i].getUnit().length() > 0
						&& UnitFactory.isNumeric(columns[i].getUnit())) {
					Unit u = UnitFactory.getInstance().getUnit(conPlat,
							columns[i].getUnit());
					if (u != null) {
						haveUnit = true;
						js.put("unit", u.getId());
						js.put("group", u.getGroup().toJson());
					}
				}

				// When several rows have a sort type, the last one wins for both sortInfo and the
				// defaults.
				if (!rs[i][8].equals("")) {
					JSONObject sortJson = new JSONObject();
					sortJson.put("direction", rs[i][8]);
					defaultSortType = rs[i][8];
					sortJson.put("field", columns[i].getPname());
					defaultSortColumn = columns[i].getPname();
					sortInfo = sortJson.toString();
				}
				if (!rs[i][9].equals("")) {
					js.put("align", rs[i][9]);
				}
				if (!rs[i][10].equals("")) {
					// Width "0" hides the column; any other value sends the width parsed by
					// ListColumn.
					if (rs[i][10].equals("0")) {
						js.put("hidden", true);
					} else {
						js.put("width", columns[i].getWidth());
					}
				}
				// 渲染类型
				if ((!rs[i][11].equals("-1")) && (!rs[i][11].equals(""))) {
					js.put("renderType", Integer.parseInt(rs[i][11]));
				}
				js.put("dataIndex", columns[i].getPname());
				js.put("type", columns[i].getDataType().toString());

				if (columns[i].getDataType() == DataType.DATE
						&& !js.has("renderer")) {
					int s = columns[i].getSpecialSet().getValue();
					// Date columns without a renderer get xtype datecolumn unless their
					// special-set value lies between 30 and 40.
					if (s < 30 || s > 40) {// 特殊设置值不在30~40之间的日期列使用日期列类型
						js.put("xtype", "datecolumn");
					}
				}
				jarr.put(js);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		fixed.join("haveUnit", haveUnit);
		fixed.join("cm", jarr);
		MetaColumn s = mt.getSignedColumn();
		if (s != null) { // 如果设置了标志主字段,且该字段在ext列表中
			boolean finded = false;
			for (ListColumn c : columns) {
				if (c.getMetaColumn() == s) {
					finded = true;
					break;
				}
			}
			if (finded) {
				// 保留ID作为识别用
				fixed.join(
						"autoExpandColumn",
						new StringBuilder("COL-").append(s.getPname())
								.toString());
			}
		}
		StringBuilder fields = new StringBuilder();
		// Field order must match the dataset row layout built in initialize: pmk, the optional
		// tree pair, then one field per list column.
		fields.append("[{\"name\":\"pmk\",\"type\":\"string\"}");
		if (isTree) {
			// 树模型时候，需要提供父节点ID与是否叶节点
			fields.append(",{\"name\":\"_parent\",\"type\":\"string\"}");
			fields.append(",{\"name\":\"_is_leaf\",\"type\":\"boolean\"}");
		}
		ModelField lmf = new ModelField(fields);
		try {
			for (ListColumn c : columns) {
				fields.append(",");
				lmf.appendField(param, c);
			}
		} catch (Exception e) {
			throw Err.parse(e);
		}
		fields.append("]");
		fixed.append("fields", fields.toString());
		if (sortInfo != null) {
			fixed.append("sortInfo", sortInfo);
		}
		return columns;
	}

	/**
	 * DATE columns get a $str_date wrapper chosen by special set, GEOMETRY columns an
	 * sdo_cs.transform wrapper; all others use a bare "?".
	 */
	protected String transInterrogation(Column c) {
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
		}
		return "?";
	}

	/**
	 * Adds a translation for each column title, keyed by the untranslated title, to the
	 * program-level localization.
	 */
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		JSONPart p = CoreUtils.programLocalize(objectId, t, true, json);
		for (ListColumn ic : getColumns()) {
			p.join(ic.getTitle(), t.trans(ic.getTitle()));
		}
		return p;
	}

	/**
	 * The template has two chapters, built from this object's buttons and its list definition.
	 */
	public String generateHelpTemplate(Param param) {
		HelpTemplateGenerator htg = new HelpTemplateGenerator(objectId);
		Connection conPlat = param.getConnection("plat");
		htg.addChapter("功能按钮", htg.createButtonChapter(conPlat));
		htg.addChapter("界面定义", htg.createListChapter(conPlat));
		return htg.buildTemplate();
	}

	/**
	 * Removes this objectId from the customize cache, so it is built again on next use.
	 */
	public void destroy(Param param) {
		CustomizeFactory.removeFromCache(this.objectId);
	}
}
