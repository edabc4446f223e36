/*
 * Runs a data-quality check as a task: it finds the quality definition behind the running task,
 * builds a SELECT over the checked table's scalar columns, and scans that table once for each
 * configured instance. service() drives the run; for each row it fills a DataObject by column
 * position, runs configured field rules through valide() and a rule script through cleanse(), and
 * for rejected rows calls processMaxLevel() to count the row and appendToRejectBuffer() to write
 * result and detail rows. Each instance's old results are deleted before its scan, and one summary
 * row per error level is inserted after it. The cleanser fields are set inside service() before
 * valide() and cleanse() use them, so those two methods depend on that order.
 */
package com.drariria.task;

import com.drariria.Connection;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.database.Constraint;
import com.drariria.database.ConstraintType;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.dictionary.Dict;
import com.drariria.dictionary.DictFactory;
import com.drariria.quality.dataobject.DataObject;
import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.dataobject.objectdef.ObjectDefinition;
import com.drariria.quality.process.CleansingProcess;
import com.drariria.quality.process.DataAnalysisProcess;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.rules.output.RuleErrorObject;
import com.drariria.quality.rules.output.RulesOutput;
import com.drariria.quality.util.ErrorSerializer;
import com.drariria.ui.core.list.ListExtendCondition;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.workbench.quality.Quality;
import com.drariria.workbench.quality.QualityDBLink;
import com.drariria.workbench.quality.QualityDbLinkFactory;
import com.drariria.workbench.quality.QualityFactory;
import com.drariria.workbench.quality.QualityInstance;
import com.drariria.workbench.quality.QualityRule;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;
import com.evdedex.sql.DataSourceManager;
import com.evdedex.sql.GenericDataSource;
import com.evdedex.task.TaskRunner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.logging.Logger;

/**
 * Task runner whose service() receives the task parameters; the two cleanser fields carry state
 * from service() into valide() and cleanse() and are replaced for every instance.
 */
public class QualityEngine extends TaskRunner {
	private static Logger mLogger = Logger.getLogger(QualityEngine.class.getName());
	/**
	 * Built from the quality's rule script for each instance when a script exists; read by
	 * cleanse().
	 */
	private CleansingProcess cleanser;
	/**
	 * Built for each instance only when the quality has configured rules, after
	 * validateDataObject() has been called on it; read by valide().
	 */
	private CleansingProcess baseCleanser;

	@Override
	public void service(KingleParameter kingleParameter) throws SQLException {

		Connection platConn = new Connection(kingleParameter.getConnection("plat"));
		// The runner name's text before the first underscore is the parent task id, e.g. a runner
		// named "42_7" looks up task "42"; that task's search_id column holds the quality id.
		String parentId = (getRunnerName().split("_"))[0];
		String[] qualityIdRow = platConn.getRow("select search_id from $[plat].sys_task  where task_id=?",
				new String[] { parentId });

		QualityFactory qualityFactory = QualityFactory.getInstance();
		String qualityId = qualityIdRow[0];
		Quality quality = qualityFactory.getQuality(platConn, qualityId);

		String qualityName = quality.getLogicName();
		String qualityType = quality.getQualityType();
		String ruleXml = quality.getScriptContent();
		// The checked table's metadata supplies the columns, keys, constraints and the dblink used
		// for scanning.
		MetaTable table = MetaFactory.getObject(quality.getTabId());

		// Results for every instance go to the database named by the quality_db system property,
		// not to the scanned database.
		String resultDb = (String) KingleSystem.getProperty("quality_db");
		Connection resultCon = new Connection(kingleParameter.getConnection(resultDb));

		QualityRule[] qRules = quality.getRules();
		QualityInstance[] qInstances = quality.getInstances();

		// 获取数据库连接
		String dblink = table.getDblink();

		Connection con = new Connection(kingleParameter.getConnection(dblink));
		// tableCon keeps the table's own connection so each instance can start from it again after
		// an earlier instance switched con to a dynamic link.
		Connection tableCon = con;

		try {
			// Only columns whose type is not CLOB, BLOB, GEOMETRY or UNSUPPORT are kept; their
			// order fixes both the SELECT column order and the DataObject field positions.
			ArrayList<MetaColumn> colColumns = new ArrayList<MetaColumn>();
			Iterator<MetaColumn> itr = table.getColumns().iterator();
			while (itr.hasNext()) {
				MetaColumn mc = itr.next();
				DataType type = mc.getDataType();
				if (type != DataType.CLOB && type != DataType.BLOB && type != DataType.GEOMETRY && type != DataType.UNSUPPORT) {
					colColumns.add(mc);
				}
			}
			MetaColumn[] cols = colColumns.toArray(new MetaColumn[colColumns.size()]);

			// Three identical base statements are built: parm1 for condition type 0, parm2 for
			// type 1 and parm3 for type 2, and each gets its own filter later.
			StringBuilder parm1 = new StringBuilder(200);
			parm1.append("select ");
			// Columns of these types were already filtered out, so every column is written.
			for (int i = 0; i < cols.length; i++) {
				if (cols[i].getDataType() != DataType.CLOB && cols[i].getDataType() != DataType.BLOB
						&& cols[i].getDataType() != DataType.GEOMETRY && cols[i].getDataType() != DataType.UNSUPPORT) {

					if (i > 0) {
						// A comma goes before every column except the first, e.g. columns id and
						// name on table t give "select a.id,a.name from t a ".
						parm1.append(",");
					}

					if (cols[i].getDataType() == DataType.DATE) {
						// Date columns are turned into strings in the query through the $date_str
						// macro with style 111, so they arrive as text like every other column.
						parm1.append("$date_str(").append("a.").append(cols[i].getPname()).append(",111)");
					} else {
						parm1.append("a.").append(cols[i].getPname());
					}

				}

			}
			parm1.append(" from ").append(table.getName()).append(" a ");

			StringBuilder parm2 = new StringBuilder(200);
			parm2.append("select ");
			for (int i = 0; i < cols.length; i++) {
				if (cols[i].getDataType() != DataType.CLOB && cols[i].getDataType() != DataType.BLOB
						&& cols[i].getDataType() != DataType.GEOMETRY && cols[i].getDataType() != DataType.UNSUPPORT) {

					if (i > 0) {
						parm2.append(",");
					}

					if (cols[i].getDataType() == DataType.DATE) {
						parm2.append("$date_str(").append("a.").append(cols[i].getPname()).append(",111)");
					} else {
						parm2.append("a.").append(cols[i].getPname());
					}

				}

			}
			parm2.append(" from ").append(table.getName()).append(" a ");

			StringBuilder parm3 = new StringBuilder(200);
			parm3.append("select ");
			for (int i = 0; i < cols.length; i++) {
				if (cols[i].getDataType() != DataType.CLOB && cols[i].getDataType() != DataType.BLOB
						&& cols[i].getDataType() != DataType.GEOMETRY && cols[i].getDataType() != DataType.UNSUPPORT) {

					if (i > 0) {
						parm3.append(",");
					}

					if (cols[i].getDataType() == DataType.DATE) {
						parm3.append("$date_str(").append("a.").append(cols[i].getPname()).append(",111)");
					} else {
						parm3.append("a.").append(cols[i].getPname());
					}

				}

			}
			parm3.append(" from ").append(table.getName()).append(" a ");

			// The definition takes the table's pname, the same name appendToRejectBuffer() puts
			// before the dot in its field paths, and dates are read with the yyyy/MM/dd format.
			ObjectDefinition objDef = new ObjectDefinition(table.getPname());
			objDef.setDateFormat("yyyy/MM/dd");

			// 根据类型设置相应的datebase名字
			int type = con.getType();
			// Any connection type other than 1 to 4 is recorded as UNKNOWN.
			if (type == 2) {
				objDef.setDatabase("Oracle");
			} else if (type == 3) {
				objDef.setDatabase("MySql");
			} else if (type == 4) {
				objDef.setDatabase("PostgreSql");
			} else if (type == 1) {
				objDef.setDatabase("SqlServer");
			} else
				objDef.setDatabase("UNKNOWN");

			ArrayList<Field> fields = new ArrayList<Field>();
			// Set only when rules are configured; it decides whether a base validation process is
			// built and whether valide() runs on each row.
			boolean havevalide = false;

			// When rules are configured, every selected column becomes a field, in SELECT order, and
			// the rule columns carry their checks. Each rule's colId and error-level strings must
			// parse as integers, or the whole run fails.
			if (qRules.length > 0) {// 以配置的规则为准
				havevalide = true;
				for (MetaColumn c : cols) {
					// A placeholder field with no checks for each selected column, so positions
					// line up with the SELECT even for columns that have no rule.
					fields.add(new Field(c.getObjectId(), c.getId() + "", c.getPname(), c.getDataType().name(), false, "", "", "", 0, 0, 0, true, false, "", ""));
				}
				for (int k = 0; k < qRules.length; k++) {
					String colId = qRules[k].getColId();
					MetaColumn col = table.getColumn(Integer.parseInt(colId));

					// A column is required when its metadata says NOT NULL or the rule's flag is
					// exactly "true"; any other flag text leaves a nullable column optional.
					boolean isNotNull = false;
					if (col.isNotNull()) {
						isNotNull = true;
					} else if (qRules[k].getIsNotNull().equals("true")) {
						isNotNull = true;
					}

					Field field = new Field(col.getObjectId(), col.getId() + "", col.getPname(), col.getDataType().name(),
							isNotNull, qRules[k].getMinVal(), qRules[k].getMaxVal(), qRules[k]
									.getRegexPattern(), Integer.parseInt(qRules[k].getNotNullErrorLevel()), Integer
									.parseInt(qRules[k].getRangeErrorLevel()), Integer.parseInt(qRules[k]
									.getRegexErrorLevel()), true, false, "", qRules[k].getNoteTip());

					// The rule field replaces the placeholder at the column's position in
					// colColumns, so the rule's column must be one of the selected scalar columns;
					// if two rules name the same column, the later one wins.
					fields.set(colColumns.indexOf(col), field);
				}
				objDef.setFields(fields);
			} else {
				// Without rules, every selected column becomes a field carrying only its own NOT
				// NULL flag, and havevalide stays false, so valide() is never called.
				for (int k = 0; k < cols.length; k++) {
					String colId = cols[k].getId() + "";
					MetaColumn col = table.getColumn(Integer.parseInt(colId));

					Field field = new Field(col.getObjectId(), col.getId() + "", col.getPname(), col.getDataType().name(),
							col.isNotNull(), "", "", "", 0, 0, 0, true, false, "", "");

					fields.add(field);
				}
				objDef.setFields(fields);
			}

			// One handler, built from this definition, is shared by every instance's cleansers and
			// by appendToRejectBuffer() for reading field values.
			DataObjectHandler dataObjHandler = new DataObjectHandler(objDef);

			for (int i = 0; i < qInstances.length; i++) {
				QualityInstance qInstance = qInstances[i];

				String instanceId = qInstance.getInstanceId();
				String instanceName = qInstance.getInstanceName();

				// Earlier results for this quality and instance are removed from all three result
				// tables, so a rerun replaces them rather than adding to them.
				resultCon.exec(
						"delete from quality_result_summary where quality_id=? and instance_id=? ",
						new String[] { qualityId, instanceId });

				resultCon.exec("delete from quality_result where quality_id=? and instance_id=? ",
						new String[] { qualityId, instanceId });

				resultCon.exec(
						"delete from quality_result_detail where quality_id=? and instance_id=? ",
						new String[] { qualityId, instanceId });

				// 获取数据库连接
				String dblinkQI = qInstance.getDbLink();
				// A non-empty instance dblink replaces con for this instance only; an instance
				// without one scans the table's own database.
				con = tableCon;
				if (!dblinkQI.equals("")) {
					QualityDBLink qdbLink = QualityDbLinkFactory.getInstance().getQualityDBLink(
							platConn, qInstance.getDbLink());

					ConnectionManager cm = ConnectionManager.currentManager();
					DataSourceManager dbm = cm.getDataSourceManager();
					GenericDataSource dynamicDs = dbm.getDynamicDataSource(qdbLink.getName(),
							qdbLink.getUrl(), qdbLink.getUser(), qdbLink.getPassword(),
							qdbLink.getMapString());

					EasyConnection dynamicCon = dynamicDs.getConnection(
							GenericDataSource.CON_NULL_USER_STR, null);

					con = new Connection(dynamicCon);
				}

				String conditionType = qInstance.getConditionType();

				// fkRows stays null for type 0; types 1 and 2 fill it with rows whose first column
				// is a key value, and each key drives one query.
				String[][] fkRows = null;

				String fkColumnName = "";

				// 每个实例使用各自的查询语句副本
				StringBuilder instanceSql1 = new StringBuilder(parm1);
				StringBuilder instanceSql2 = new StringBuilder(parm2);
				StringBuilder instanceSql3 = new StringBuilder(parm3);

				// Type 0 filters the scanned table directly by the instance's list condition.
				if (conditionType.equals("0")) {
					Param param = new Param();
					String condition = ListExtendCondition.getCondition(param, platConn, qInstance
							.getInstanceId());
					CoreUtils.appendWhereClause(instanceSql1, condition, false);
				} else if (conditionType.equals("1")) {
					// Type 1 reads keys from a foreign table: the condition is looked up under
					// "instanceId:conditionTable" and filters that table, and the key column is
					// the one the table's foreign key on the condition column links to.
					Param param = new Param();
					String condition = ListExtendCondition.getCondition(param, platConn, qInstance
							.getInstanceId()
							+ ":" + qInstance.getConditionTable());
					int conColId = Integer.parseInt(qInstance.getConditionColumn());
					String foreingTabId = qInstance.getConditionTable();
					MetaTable foreignTable = MetaFactory.getObject(foreingTabId);

					Constraint[] cons = table.getConstraints(ConstraintType.ForeignKey);
					// Only the first foreign key found on the condition column is used.
					int linkColId = 0;
					for (int j = 0; j < cons.length; j++) {
						if (cons[j].getColumnId() == conColId) {
							linkColId = cons[j].getLinkColumn();
							break;
						}
					}

					fkColumnName = table.getColumn(conColId).getPname();
					String linkColumnName = foreignTable.getColumn(linkColId).getPname();

					StringBuilder parmForTable = new StringBuilder();

					// E.g. a link column code on table dept gives "select   code from dept a "
					// before the condition is appended.
					parmForTable.append("select   ").append(linkColumnName).append(" from ")
							.append(foreignTable.getName()).append(" a ");
					CoreUtils.appendWhereClause(parmForTable, condition, false);

					String dblinkFk = foreignTable.getDblink();
					// The key query runs on the foreign table's own dblink, which can differ from
					// the scanned database.
					Connection conFk = new Connection(kingleParameter.getConnection(dblinkFk));
					fkRows = conFk.get(parmForTable.toString());

				} else if (conditionType.equals("2")) {
					// Type 2 takes keys from a saved query: parseSql() builds its SQL from the
					// query's cells with an empty data map, and it runs on the query's own connect
					// string.
					int conColId = Integer.parseInt(qInstance.getConditionColumn());
					fkColumnName = table.getColumn(conColId).getPname();

					String queryId = qInstance.getConditionQuery();
					QueryExtend queryextend = QueryExtendFactory.getInstance().getQueryExtend(
							platConn, queryId);
					String nfkDblink = queryextend.getConnectString();
					Connection nfkCon = new Connection(kingleParameter.getConnection(nfkDblink));
					String[] cells = queryextend.getQuery().getCells();
					HashMap<String, String> data = new HashMap<String, String>();
					String parmForTable = queryextend.parseSql(kingleParameter, platConn, cells,
							data);
					fkRows = nfkCon.get(parmForTable.toString());

				}

				// The script and base processes are rebuilt for every instance from the same
				// ruleXml and handler, and stored in the fields that cleanse() and valide() read.
				boolean hasScript = false;
				if (ruleXml != null) {
					hasScript = true;
					DataAnalysisProcess analysis = new DataAnalysisProcess(ruleXml);
					cleanser = analysis.getCleansingProcess();
					cleanser.setDataObjectHandler(dataObjHandler);

				}

				if (havevalide) {
					baseCleanser = new CleansingProcess();
					baseCleanser.setDataObjectHandler(dataObjHandler);
					// validateDataObject() is called once here, before any row of this instance
					// reaches valide().
					baseCleanser.validateDataObject();
				}

				// Every option code of dictionary "8" starts at zero, so the summary gets one row
				// per code even when no row fails; processMaxLevel() increments the code equal to
				// a rejected row's highest level.
				HashMap<String, Integer> mapErrNum = new HashMap<String, Integer>();
				Dict dictOptionsType = DictFactory.getInstance().getDict(platConn, "8");// 质检时错误等级
				String[][] options = dictOptionsType.getOptionsArray();
				for (int k = 0; k < options.length; k++) {
					mapErrNum.put(options[k][0], 0);

				}

				// For type 0 this is set to the single result's length; for types 1 and 2 it sums
				// the rows returned for all keys.
				int scanningRows = 0;

				if (conditionType.equals("0")) {

					try {
						String[][] rows = con.get(instanceSql1.toString(), null, 0);
						for (int j = 0; j < rows.length; j++) {
							DataObject dobj = new DataObject();
							scanningRows = rows.length;

							for (int k = 0; k < rows[j].length; k++) {
								// Values go in by position k, which matches the field order built
								// above because the SELECT and the fields both follow cols.
								dobj.setFieldValue(k, rows[j][k]);
							}

							// errors collects validation errors first and then script errors, in
							// one list for this row.
							ArrayList<ArrayList<RuleErrorObject>> errors = new ArrayList<ArrayList<RuleErrorObject>>();

							if (havevalide) {
								errors = valide(dobj, errors);
							}

							// 执行质量检测规则
							if (hasScript) {
								errors = cleanse(dobj, errors);

							}

							// A row is rejected only if at least one error list was added; with
							// neither rules nor a script every row passes and only zero counts are
							// summarized.
							if (errors != null && !errors.isEmpty()) {
								processMaxLevel(dobj, dataObjHandler, mapErrNum, errors);
								appendToRejectBuffer(resultCon, dobj, quality, qInstance,
										dataObjHandler, errors, null);
							}

						}

						// One summary row per error-level code, each with the same scan_rows, e.g.
						// 100 scanned rows with 4 rejected at level 2 give 100 and 4 for code "2"
						// and 100 and 0 for every other code.
						Iterator<String> keys = mapErrNum.keySet().iterator();
						while (keys.hasNext()) {
							String key = keys.next();
							int errNum = mapErrNum.get(key);

							resultCon
									.exec(
											"insert into quality_result_summary (quality_id, instance_id, check_date, quality_name, quality_type, instance_name, error_type, scan_rows, error_rows) values  (?,?, $getdate(), ?, ?, ?, ?, ?,?)",
											new String[] { qualityId, instanceId, qualityName,
													qualityType, instanceName, key,
													scanningRows + "", errNum + "" });
						}

					} catch (Exception e) {
						// Any failure while scanning an instance ends the whole service run and is
						// thrown on, so the task run fails. Later instances are not processed, and
						// the outer finally still runs.
						e.printStackTrace();
						throw e;
					}

				} else if (conditionType.equals("1")) {

					try {

						Param param = new Param();
						String condition = ListExtendCondition.getCondition(param, platConn,
								qInstance.getInstanceId());

						// The key filter is written first and the instance condition appended
						// after it with the flag true, whereas type 0 appends with false to a
						// statement that has no WHERE yet.
						instanceSql2.append("  where a.").append(fkColumnName).append("=?");
						CoreUtils.appendWhereClause(instanceSql2, condition, true);

						String keyVal;

						for (int m = 0; m < fkRows.length; m++) {
							keyVal = fkRows[m][0];

							// Each key value runs its own parameterized query, e.g. 3 keys
							// returning 2, 0 and 5 rows give scanningRows 7.
							String[][] rows = con.get(instanceSql2.toString(), new String[] { keyVal }, 0);
							scanningRows += rows.length;

							for (int j = 0; j < rows.length; j++) {
								DataObject dobj = new DataObject();

								for (int k = 0; k < rows[j].length; k++) {
									dobj.setFieldValue(k, rows[j][k]);
								}

								ArrayList<ArrayList<RuleErrorObject>> errors = new ArrayList<ArrayList<RuleErrorObject>>();

								if (havevalide) {
									errors = valide(dobj, errors);
								}

								// 执行质量检测规则
								if (hasScript) {
									errors = cleanse(dobj, errors);

								}

								if (errors != null && !errors.isEmpty()) {
									processMaxLevel(dobj, dataObjHandler, mapErrNum, errors);

									appendToRejectBuffer(resultCon, dobj, quality, qInstance,
											dataObjHandler, errors, null);
								}

							}

						}

						Iterator<String> keys = mapErrNum.keySet().iterator();
						while (keys.hasNext()) {
							String key = keys.next();
							int errNum = mapErrNum.get(key);

							resultCon
									.exec(
											"insert into quality_result_summary (quality_id, instance_id, check_date, quality_name, quality_type, instance_name, error_type, scan_rows, error_rows) values  (?,?, $getdate(), ?, ?, ?, ?, ?,?)",
											new String[] { qualityId, instanceId, qualityName,
													qualityType, instanceName, key,
													scanningRows + "", errNum + "" });
						}

					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}

				} else if (conditionType.equals("2")) {

					try {

						Param param = new Param();
						String condition = ListExtendCondition.getCondition(param, platConn,
								qInstance.getInstanceId());

						// Same key filtering as type 1, but the key list came from the saved
						// query.
						instanceSql3.append("  where a.").append(fkColumnName).append("=?");
						CoreUtils.appendWhereClause(instanceSql3, condition, true);

						String keyVal;

						for (int m = 0; m < fkRows.length; m++) {
							keyVal = fkRows[m][0];

							String[][] rows = con.get(instanceSql3.toString(), new String[] { keyVal });
							scanningRows += rows.length;

							for (int j = 0; j < rows.length; j++) {
								DataObject dobj = new DataObject();

								for (int k = 0; k < rows[j].length; k++) {
									dobj.setFieldValue(k, rows[j][k]);
								}

								ArrayList<ArrayList<RuleErrorObject>> errors = new ArrayList<ArrayList<RuleErrorObject>>();

								if (havevalide) {
									errors = valide(dobj, errors);
								}

								// 执行质量检测规则
								if (hasScript) {
									errors = cleanse(dobj, errors);

								}

								if (errors != null && !errors.isEmpty()) {
									processMaxLevel(dobj, dataObjHandler, mapErrNum, errors);

									appendToRejectBuffer(resultCon, dobj, quality, qInstance,
											dataObjHandler, errors, null);
								}

							}

						}

						Iterator<String> keys = mapErrNum.keySet().iterator();
						while (keys.hasNext()) {
							String key = keys.next();
							int errNum = mapErrNum.get(key);

							resultCon
									.exec(
											"insert into quality_result_summary (quality_id, instance_id, check_date, quality_name, quality_type, instance_name, error_type, scan_rows, error_rows) values  (?,?, $getdate(), ?, ?, ?, ?, ?,?)",
											new String[] { qualityId, instanceId, qualityName,
													qualityType, instanceName, key,
													scanningRows + "", errNum + "" });
						}

					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}

				}

			}

			mLogger.info("CLN002: Cleanser init Completed Successfully");

		} catch (Exception e) {
			e.printStackTrace();
			mLogger.severe("CLN005: Standardization Adapter Instantiation failure" + e);
			// Any failure is logged and rethrown wrapped in an SQLException, which is the only
			// checked exception service() declares.
			throw new SQLException(e);
		} finally {
			try {
				con.close();
				resultCon.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Adds the base process's validation errors for one row to errors and returns that same list;
	 * it needs baseCleanser, which service() sets only when rules are configured.
	 */
	public ArrayList<ArrayList<RuleErrorObject>> valide(DataObject dobj,
			ArrayList<ArrayList<RuleErrorObject>> errors) {
		// When the validation output has no error list, the errors passed in are returned as they
		// are.
		RulesOutput rulesOutput = baseCleanser.executeValidRules(dobj);
		if ((rulesOutput != null) && (rulesOutput.GetErrorList() != null)) {
			// Each inner list of the output is added as one entry, not flattened, as
			// processMaxLevel() and appendToRejectBuffer() expect.
			errors.addAll(rulesOutput.GetErrorList());
			return errors;
		} else {
			return errors;
		}
	}

	/**
	 * Like valide(), this returns the errors passed in as they are when the script produces no
	 * error list, so errors that valide() found are still recorded.
	 */
	public ArrayList<ArrayList<RuleErrorObject>> cleanse(DataObject dobj,
			ArrayList<ArrayList<RuleErrorObject>> errors) {
		// Uses the cleanser built from the script for the current instance, so service() must have
		// set it before any row reaches this method.
		RulesOutput rulesOutput = cleanser.executeRules(dobj);
		if ((rulesOutput != null) && (rulesOutput.GetErrorList() != null)) {
			errors.addAll(rulesOutput.GetErrorList());
			return errors;
		} else {
			return errors;
		}
	}

	/**
	 * Finds the highest error level across all inner lists of a rejected row and adds one to that
	 * level's count, so each row counts once, e.g. errors at levels 1 and 3 add one to "3" only;
	 * null inner lists are skipped.
	 */
	public void processMaxLevel(DataObject dobj, DataObjectHandler dataObjHandler,
			HashMap<String, Integer> mapErrNum, ArrayList<ArrayList<RuleErrorObject>> errors)
			throws DataObjectHandlerException {

		if (errors != null) {
			ListIterator erIterator = errors.listIterator();
			ListIterator iterator = null;

			ArrayList<RuleErrorObject> ruleErrors = new ArrayList<RuleErrorObject>();

			int maxLevel = 0;
			while (erIterator.hasNext()) {
				ruleErrors = (ArrayList<RuleErrorObject>) erIterator.next();

				if (ruleErrors == null) {
					continue;
				}
				iterator = ruleErrors.listIterator();
				while (iterator.hasNext()) {
					RuleErrorObject dsEo = (RuleErrorObject) iterator.next();

					dsEo.getRuleStepName();
					int errLevel = dsEo.getErrorLevel();
					if (errLevel > maxLevel) {
						maxLevel = errLevel;
					}

				}

			}

			// The key is the level as text and is expected to be one of the dictionary codes
			// seeded in service(); a row whose lists hold no errors counts under "0".
			int errNum = mapErrNum.get(maxLevel + "");
			mapErrNum.put(maxLevel + "", errNum + 1);
		}
	}

	/**
	 * Writes one quality_result_detail row per error and then one quality_result row for the whole
	 * record, which is identified by its primary key values and a readable title.
	 */
	public void appendToRejectBuffer(Connection con, DataObject dobj, Quality quality,
			QualityInstance qInstance, DataObjectHandler dataObjHandler,
			ArrayList<ArrayList<RuleErrorObject>> errors, String checkError)
			throws DataObjectHandlerException {

		String qualityId = quality.getId();
		String qualityName = quality.getLogicName();
		String qualityType = quality.getQualityType();
		String instanceId = qInstance.getInstanceId();
		String instanceName = qInstance.getInstanceName();

		MetaTable table = MetaFactory.getObject(quality.getTabId());
		String tabPname = table.getPname();

		StringBuilder export = new StringBuilder();
		// export joins the primary key values with "::", e.g. keys 7 and A give "7::A"; a table
		// with no primary keys gives an empty string.
		int ttl = 0;

		// The handler is pointed at this row so that getFieldValue() reads its values by
		// "pname.column" path.
		dataObjHandler.setParent(dobj);
		for (MetaColumn pk : table.getPrimaryKeys()) {
			String val = dataObjHandler.getFieldValue(tabPname + "." + pk.getPname());
			if (ttl > 0)
				export.append("::");
			export.append(val);
			ttl++;
		}

		MetaColumn sColumn = table.getSignedColumn();
		String title = "";
		// Without a signed column the title joins key values with "/", replacing a foreign-keyed
		// key with the signed column value of its final parent table, e.g. keys 7 and dept 12 may
		// become "7/Sales".
		if (sColumn == null) {

			StringBuilder titleStr = new StringBuilder();
			int n = 0;
			for (MetaColumn pk : table.getPrimaryKeys()) {
				String val = dataObjHandler.getFieldValue(tabPname + "." + pk.getPname());
				if (n > 0)
					titleStr.append("/");

				if (!pk.hasForeignKey()) {
					titleStr.append(val);
				} else {
					MetaColumn pc = MetaFactory.getFinalParentTable(table.getId(), pk.getId());
					MetaTable sTable = pc.getTable();
					if (sTable.getSignedColumn() != null) {
						Connection fcon = null;
						try {
							String dblink = sTable.getDblink();
							// The parent lookup uses the parent table's own dblink and selects by
							// the parent column equal to the key value; a SQLException is rethrown
							// unchecked.
							fcon = new Connection(ConnectionManager.currentManager().getConnection(
									dblink));
							String[] row = fcon.getRow("select " + sTable.getSignedColumn().getPname() + " from "
									+ sTable.getPname() + " where " + pc.getPname() + "=?",
									new String[] { val });

							titleStr.append(row[0]);
							fcon.close();
						} catch (SQLException e) {
							throw new RuntimeException(e);
						}
					} else {
						titleStr.append(val);
					}
				}
				n++;
			}

			title = titleStr.toString();

		} else {
			title = dataObjHandler.getFieldValue(tabPname + "." + sColumn.getPname());
		}

		String exportData = export.toString();

		if (errors != null) {
			ListIterator erIterator = errors.listIterator();
			ListIterator iterator = null;

			ArrayList<RuleErrorObject> ruleErrors = new ArrayList<RuleErrorObject>();

			// maxLevel runs across the errors in order, so each detail row stores the highest
			// level seen so far, e.g. levels 1, 3 and 2 are stored as 1, 3 and 3, and the result
			// row gets the final maximum.
			int maxLevel = 0;
			while (erIterator.hasNext()) {
				ruleErrors = (ArrayList<RuleErrorObject>) erIterator.next();

				if (ruleErrors == null) {
					continue;
				}

				iterator = ruleErrors.listIterator();
				while (iterator.hasNext()) {
					RuleErrorObject dsEo = (RuleErrorObject) iterator.next();

					// The column name is everything after the first dot of the error path, e.g.
					// "orders.amount" gives "amount".
					String colName = dsEo.getEPath().substring(
							dsEo.getEPath().indexOf(".") + 1, dsEo.getEPath().length());
					MetaColumn column = table.getColumnByName(colName);
					String colId = column.getId() + "";
					String colPName = column.getLname();

					dsEo.getRuleStepName();
					int errLevel = dsEo.getErrorLevel();
					if (errLevel > maxLevel) {
						maxLevel = errLevel;
					}

					// The fail reason gets the column's logical name as a prefix, and this changed
					// reason is also what the serializer below sees.
					dsEo.setFailReason(colPName + dsEo.getFailReason());

					con
							.exec(
									" insert into quality_result_detail (quality_id, instance_id, col_id, check_date,export_data, error_type, error_tip, error_level) values (?,?, ?,$getdate(),?,?,?,?)",
									new String[] { qualityId, instanceId, colId, exportData,
											dsEo.getRuleStepName(), dsEo.getFailReason(),
											maxLevel + "" });

				}

			}

			// The checkError argument is replaced by the serialized errors whenever errors is
			// non-null; the callers in service() always pass a non-empty list and null.
			checkError = ErrorSerializer.serializeRuleErrors(errors);

			String sql = " insert into quality_result (quality_id, instance_id, check_date, quality_name, quality_type,instance_name,title, export_data, error_desc, error_level, notify_time) values (?,?, $getdate(), ?,  ?,?, ?, ?, ?,?,?)";

			con.exec(sql, new String[] { qualityId, instanceId, qualityName, qualityType,
					instanceName, title, exportData, checkError, maxLevel + "", "0" });
		} else {
			// With no error list, checkError is stored as given and the level is fixed at 3.
			String sql = " insert into quality_result (quality_id, instance_id, check_date, quality_name, quality_type,instance_name,  title, export_data, error_desc, error_level, notify_time) values (?,?, $getdate(), ?, ?, ?, ?, ?, ?,?,?)";

			con.exec(sql, new String[] { qualityId, instanceId, qualityName, qualityType,
					instanceName, title, exportData, checkError, 3 + "", "0" });
		}
	}

}
