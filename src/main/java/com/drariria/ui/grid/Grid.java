/*
 * Builds paged grid data from a SQL select statement. The constructor finds where the statement's
 * order clause starts, getData runs one page with an optional sort chosen by column title, and
 * getTotalCount wraps the statement's from-part in a count query. getJSON and getWorkflowJSON call
 * getTotalCount before getData, and the order matters because getData rewrites the stored sql and
 * moves orderPosition. getWorkflowJSON also rewrites workflow-specific columns for each row and
 * drops rows whose applicant's departments leave out the session user's department. Rows and
 * titles are matched by position, so the select list and the title array must line up.
 */
package com.drariria.ui.grid;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.util.Numbers;
import com.drariria.util.Search;
import com.drariria.util.StringArray;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.workflow.Workflow;
import com.drariria.workbench.workflow.WorkflowFactory;
import com.drariria.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.drariria.workflow.spi.SimpleStep;
import com.torletor.api.core.model.User;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 关于只显示有相应审批权限的记录的说明： 一，直接显示和当前用户的归属部门一致的申请 二，如果owner是0， 则假设对所有用户均显示。
 * 基于以上假设，用户的归属部门必须在数据库里维护，否则会造成“没有相应数据显示”的用户体验。
 */
public class Grid {
	/**
	 * sql is the statement text, which a sorted getData call rewrites. id is copied into the JSON
	 * output. title holds one display name per select-list expression, in the same order.
	 */
	String sql, id;
	String[] title;
	/**
	 * Start of the order-by clause in sql, or -1 when there is none. After the first sorted
	 * getData call it marks the start of the clause that getData appended.
	 */
	int orderPosition = -1;

	public Grid(String sql, String id, String[] title) {
		this.sql = sql;
		this.id = id;
		this.title = title;
		String sql_count = sql.toLowerCase();
		// Keywords are searched in a lowercased copy, so they match in any case.
		int wherePostion = sql_count.indexOf("where");
		Pattern p = Pattern.compile("order\\s+by");
		Matcher m = p.matcher(sql_count);
		if (m.find()) {
			orderPosition = m.start();
		}
		// A match before the first where is replaced by the next match at or after where, or by -1
		// if there is none. With no where, wherePostion is -1 and the first match is kept. For
		// "select a from t where x = 1 order by a", where comes first, so the match stands.
		if (orderPosition < wherePostion) {
			if (m.find(wherePostion)) {
				orderPosition = m.start();
			} else {
				orderPosition = -1;
			}
		}
	}

	/**
	 * Returns up to rowCount rows from startRow, as the Connection's get returns them, with param
	 * bound to the statement. When order_column is non-empty, its index in title picks the
	 * select-list expression to sort by. A title that matches nothing falls back to index 0.
	 */
	public String[][] getData(Connection con, String[] param, int startRow, int rowCount,
			String order_type, String order_column) {
		String[] title = this.title;
		String[] column = getColumns(sql);
		int orderIndex = 0;
		if (!order_column.equals("")) {
			for (int i = 0; i < title.length; i++) {
				if (title[i].equals(order_column)) {
					orderIndex = i;
					break;
				}
			}
			// An alias is dropped before sorting, so "max(b) as m" sorts by "max(b)". The
			// expression is lowercase because getColumns lowercases it.
			if (column[orderIndex].toLowerCase().indexOf(" as ") != -1) {
				column[orderIndex] = column[orderIndex]
						.substring(0, column[orderIndex].toLowerCase().indexOf(" as "));
			}
			// The original order clause is cut from the stored sql, so later calls and
			// getTotalCount see the statement without it. orderPosition points at the end of the
			// statement without any order clause.
			if (orderPosition != -1) {
				this.sql = this.sql.substring(0, orderPosition);
			} else {
				orderPosition = this.sql.length();
			}
			// 排序方向只接受asc或desc
			String direction = "desc".equalsIgnoreCase(order_type) ? "desc" : "asc";
			// No local is named sql, so this assigns the field: the stored statement now ends with
			// the new clause, which starts at orderPosition, and the next sorted call cuts it
			// there before appending again. For example, title "Name" at index 1 with column
			// "u.name" and type "DESC" appends " order by u.name desc".
			sql = this.sql + " order by " + column[orderIndex] + " " + direction;

		}
		// With no sort column, the stored sql runs as it stands, including any clause left by an
		// earlier sorted call. A null result becomes an empty array.
		String dataset[][] = con.get(sql, param, startRow, rowCount);
		if (dataset == null) {
			dataset = new String[0][0];
		}
		return dataset;
	}

	/**
	 * Counts using the text from the first " from " up to orderPosition, so any sort clause is
	 * left out. For "select a from t where x = ? order by a", it runs "select count(1) as a from
	 * (select 1 as b  from t where x = ? ) derivedtbl" with param and reads the first cell of the
	 * first row as the count.
	 */
	public int getTotalCount(Connection conLocal, String[] param) {
		String sql_count = sql.toLowerCase();
		String sqlCondion;
		if (orderPosition != -1) {
			sqlCondion = sql.substring(sql_count.indexOf(" from "), orderPosition);
		} else {
			sqlCondion = sql.substring(sql_count.indexOf(" from "));
		}
		return Numbers.toInt(conLocal
				.get("select count(1) as a from (select 1 as b " + sqlCondion + ") derivedtbl",
						param)[0][0]);
	}

	/**
	 * Returns totalCount, id and dataItem, where dataItem holds one object per fetched row keyed
	 * by title. Each row needs at least title.length cells. On any failure the stack trace is
	 * printed and the object built so far is returned, or null if nothing was built.
	 */
	public JSONObject getJSON(Connection con, String[] param, int startRow, int rowCount,
			String order_type, String order_column) {
		int rows = getTotalCount(con, param);
		String dataSet[][] = getData(con, param, startRow, rowCount, order_type, order_column);
		JSONObject dataJSON;
		JSONObject gridJSON = null;
		try {
			gridJSON = new JSONObject("{}");
			gridJSON.put("totalCount", rows);
			gridJSON.put("id", this.id);
			JSONArray arr = new JSONArray();
			JSONArray JSONTitleArray = new JSONArray();
			for (int i = 0; i < title.length; i++) {
				JSONTitleArray.put(title[i]);
			}
			for (int j = 0; j < dataSet.length; j++) {
				dataJSON = new JSONObject("{}");
				JSONArray JSONArray2 = new JSONArray();
				String[] data = dataSet[j];
				for (int i = 0; i < title.length; i++) {
					JSONArray2.put(data[i]);
				}

				// toJSONObject pairs each title with the value at the same index.
				dataJSON = JSONArray2.toJSONObject(JSONTitleArray);

				arr.put(dataJSON);
			}
			gridJSON.put("dataItem", arr);

			return gridJSON;
		} catch (Exception e) {
			e.printStackTrace();
			return gridJSON;
		}
	}

	/**
	 * Same output shape as getJSON, but each row is rewritten using workflow data from the plat
	 * connection, which the finally block closes on every path. The objectId column names the
	 * row's workflow; if several columns are titled objectId, the last one wins.
	 */
	public JSONObject getWorkflowJSON(Lanbeza lanbeza, Connection con, String[] param, int startRow,
			int rowCount, String order_type, String order_column) {
		JSONObject dataJSON;
		int size = title.length;
		int rows = getTotalCount(con, param);
		String dataSet[][] = getData(con, param, startRow, rowCount, order_type, order_column);
		JSONObject gridJSON = null;
		int limit = 0;
		Connection conPlat = lanbeza.getConnection("plat");
		WorkflowFactory WF = WorkflowFactory.getInstance();
		try {

			gridJSON = new JSONObject();

			JSONArray arr = new JSONArray();
			JSONArray JSONTitleArray = new JSONArray();
			for (int i = 0; i < size; i++) {
				JSONTitleArray.put(title[i]);
			}
			for (int j = 0; j < dataSet.length; j++) {
				dataJSON = new JSONObject();
				JSONArray JSONArray2 = new JSONArray();
				String[] data = dataSet[j];
				boolean deptLimit = false;
				String objectId = "";
				for (int i = 0; i < size; i++) {
					if (title[i].equals("objectId")) {
						objectId = data[i];
					}
				}
				Workflow workflow = WF.getWorkflow(conPlat, objectId);
				String titlePattern = workflow.getTitlePattern();
				for (int i = 0; i < size; i++) {
					if (title[i].equals("title") && !data[i].equals("")) {
						// The pieces are handled so that odd indexes are placeholder names. Each
						// placeholder named title takes the row's title value, and the pieces are
						// joined back with no separator. A blank title is left unchanged.
						String temp[] = Search.splitKey(titlePattern, "${", "}");
						for (int k = 0; k < temp.length; k++) {
							if (k % 2 != 0) {
								if (temp[k].equals("title")) {
									temp[k] = data[i];
								}
							}
						}
						data[i] = StringUtils.join(temp);
					}
				}
				for (int i = 0; i < size; i++) {
					if (title[i].equals("owner")) {
						// A particular character in the owner value turns on the department check
						// for this row.
						if (data[i].indexOf((char) 100) != -1) {
							deptLimit = true;
							break;

						}
					}
				}
				// Stays empty when there is no applier column or the applier is not a known user.
				String parrentDept = "";
				if (deptLimit) {
					for (int i = 0; i < size; i++) {
						if (title[i].equals("applier")) {
							User u = User.getUser(data[i]);
							if (u != null) {
								parrentDept = u.getAllDeptId();
							}
							break;
						}
					}
				}
				if (deptLimit) {
					HttpSession hs = lanbeza.getSession();
					String deptId = hs.getString("dept_id");
					// A whole-id test against the applicant's quoted department list. An applier
					// that is unknown leaves the list empty, which hides the row.
					if (parrentDept.indexOf("'" + deptId + "'") == -1) {
						// limit counts only rows hidden on this page, and totalCount is reported
						// as the full count minus it.
						limit += 1;
						continue;// 申请人所属部门不包含当前用户部门时忽略本条记录
					}
				}

				for (int i = 0; i < size; i++) {
					// The stepName cell holds a workflow instance id. It is replaced by the names
					// of the instance's current steps joined with "|", for example "Draft|Review".
					// Steps with no descriptor are skipped, and a failure while reading names
					// gives "". A non-numeric id throws before the inner try, so the outer catch
					// ends the whole method.
					if (title[i].equals("stepName")) {
						HttpSession hs = lanbeza.getSession();
						String usrId = hs.getString("user_id");
						com.drariria.workflow.Workflow wf = new BasicWorkflow(usrId);
						long id = Long.parseLong(data[i]);
						List<?> stepList = wf.getCurrentSteps(id);
						String stepSting = "";
						try {
							if (wf != null && wf.getWorkflowName(id) != null) {
								WorkflowDescriptor wd = wf
										.getWorkflowDescriptor(wf.getWorkflowName(id));
								Iterator<?> iterator = stepList.iterator();
								while (iterator.hasNext()) {
									SimpleStep wfStep = (SimpleStep) iterator.next();
									int stepID = wfStep.getStepId();
									StepDescriptor sd = wd.getStep(stepID);
									if (sd != null) {
										stepSting += "|" + sd.getName();
									}
								}
								if (stepSting.length() > 0)
									stepSting = stepSting.substring(1);
							}
						} catch (Exception e) {
							stepSting = "";
							e.printStackTrace();
						}
						JSONArray2.put(stepSting);
						continue;
					} else {
						// Applier ids are shown as real names. An unknown user gives "", and id
						// "0" gets a fixed label.
						if (title[i].equals("applier")) {
							User ul = User.getUser(data[i]);
							String applier = ul == null ? "" : ul.getRealName();
							if (data[i].equals("0")) {
								applier = "超级用户";
							}
							JSONArray2.put(applier);
							continue;
						} else {
							// canDelete becomes "true" only when the cell equals the session's
							// user_id.
							if (title[i].equals("canDelete")) {
								HttpSession hs = lanbeza.getSession();
								String usrId = hs.getString("user_id");
								boolean canDelete = data[i].equals(usrId);
								JSONArray2.put(canDelete + "");
								continue;
							}
						}
					}
					// Any other column is copied unchanged.
					JSONArray2.put(data[i]);
				}

				dataJSON = JSONArray2.toJSONObject(JSONTitleArray);

				arr.put(dataJSON);
			}
			gridJSON.put("totalCount", rows - limit);
			gridJSON.put("id", this.id);
			gridJSON.put("dataItem", arr);

			return gridJSON;
		} catch (Exception e) {
			e.printStackTrace();
			return gridJSON;
		} finally {
			conPlat.close();

		}
	}

	/**
	 * Splits the select list into lowercased expressions, splitting only at commas outside
	 * parentheses. It skips a seven-character prefix such as "select " and reads up to the first "
	 * from ". For "SELECT a,max(b,c) AS m FROM t" it returns "a" and "max(b,c) as m".
	 */
	public static String[] getColumns(String sql) {
		sql = sql.toLowerCase();
		String column = sql.substring(7, sql.indexOf(" from "));
		StringArray arr = new StringArray();
		int braket = 0, j = 0, n = column.length();
		for (int i = 0; i < n; i++) {
			if (column.charAt(i) == '(') {
				braket++;
			}
			if (column.charAt(i) == ')') {
				braket--;
			}
			if (column.charAt(i) == ',' && braket == 0) {
				arr.add(column.substring(j, i).trim());
				j = i + 1;
			}
		}
		arr.add(column.substring(j, column.length()));
		return arr.toArray();
	}
}
