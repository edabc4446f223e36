/*
 * Loads one record of the module's table for an input form, or builds the default values for a new
 * record. getData splits dataId into primary-key values, runs the select built by getSql through
 * getMiddleData, and passes the raw column strings to InputDataParser to build the JSON row. In
 * copy mode the key columns are then cleared and refilled with defaults. When fromId is given, the
 * list page state stored for the session supplies the record count and the row's position. getSql
 * caches its SQL on the AbstractInput and, as side effects, sets fileSql and the large-field flag
 * there, and updates dataColumnCount and tableLastAlias through Param entries.
 */
package com.drariria.ui.core.input;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.list.ListPageFactory;
import com.drariria.ui.core.list.ListPageStore;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.DefaultValue;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.evdedex.map.ConvertUtil;

import java.util.HashMap;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * 取得数据(通用输入模块)
 */
public class AbstractGet implements InputOperation {
	protected AbstractInput ai = null; // 输入模块

	/**
	 * Set by getSql to the column index reached after CoreUtils.mkSqlTable has added its joined
	 * columns.
	 */
	protected int dataColumnCount = 0; // 记录最大的关联数据所在的字段位置

	/**
	 * Read back from Param after mkSqlTable, so it holds the alias of the last table added to the
	 * join.
	 */
	protected String tableLastAlias = "a"; // 记录最后一个表的别名，数据关联的生成，会有一个嵌套过程

	protected String tableId = "-1"; // 输入所在的tableId //TODO 目前是一个模块支持对应一个表

	public String getTableId() {
		return this.tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public AbstractGet(AbstractInput ai) {
		this.ai = ai;
		init();
	}

	protected void init() {
		this.setTableId(ai.getTableId());
	}

	/**
	 * 取数据
	 * @param param
	 * @return 取得的结果集JSON及分页位置
	 * @throws Err
	 */
	public JSONPart getData(Param param) throws Err {
		JSONPart jp = new JSONPart();
		JSONObject result = (JSONObject) param.get("result"); //由父亲JOIN或者导出页面传来的参数
		String dataId = param.getStr("dataId");//dataId ： 取得选择的一行数据
		// With no dataId the result is an empty JSONPart with no "data" entry, and no query runs.
		if (dataId.equals(""))
			return jp;
		// A composite key arrives as several values joined by the separator; each value binds to
		// one "?" from createSqlWhere, in key order.
		String[] params = param.getStr("dataId").split(NavgatorHandler.dataIdSeprator); //主键有可能是复合主键

		String[] resultSet = getMiddleData(param, jp, params);

		InputDataParser parser = new InputDataParser(this.ai, ai.getColumns(this));
		try {
			// A JSONException is reported as a data format error; any other failure goes through
			// Err.parse.
			result = parser.parseRow(param, result, resultSet, params);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof JSONException) {
				throw new Err(Err.CODE_ERROR, "数据格式错误:" + e.getMessage(), e);
			} else {
				throw Err.parse(e);
			}
		}

		if (param.getStr("pageType").equals("copy")) {
			// 将已填入内容的主键栏目赋空#########
			if (this.blankPrimaryKey(result, param, ai.getPrimaryKeyColumns())) {
				jp.append("data", result.toString());
			}
			// 将主键栏目赋空#########
		} else {
			jp.append("data", result.toString());
		}

		// 计算出点击的项目标识分页，列表中的位置
		if (!param.getStr("fromId").equals("")) {
			String fromId = param.getStr("fromId");
			String sessionId = param.getRequest().getSession().getId();
			ListPageFactory LF = ListPageFactory.getInstance();
			// Page state is stored per session and list, so the key joins the session id and
			// fromId.
			ListPageStore listPageStore = LF.getListPageStore(sessionId + fromId); // 最终取得分页状态
			HashMap<String, Integer> pmkToSequence = listPageStore.getPmkToSequence();
			// pmkToSequence maps a row's dataId to its position in the list; when the map or the
			// entry is missing, total and currentPage both fall back to "1".
			if ((pmkToSequence != null) && pmkToSequence.containsKey(dataId)) {
				int total = listPageStore.getTotalRecords();
				int currentPage = pmkToSequence.get(dataId).intValue();
				jp.append("total", "" + total);
				jp.append("currentPage", "" + currentPage);
			} else {
				jp.append("total", "1");
				jp.append("currentPage", "1");
			}
		}

		return jp;
	}

	/**
	 * For each given column present in result, removes its value and sets it again as for a new
	 * record; export-type link columns get export parameters instead. Returns true if any column
	 * was removed. Errors from DefaultPaser.deal are printed and skipped.
	 */
	protected boolean blankPrimaryKey(JSONObject result, Param param, InputColumn[] columns) {
		boolean isModifyed = false;
		SpecialSet sp = null;
		try {
			DefaultPaser defaultPaser = new DefaultPaser(result);
			for (InputColumn c : columns) {
				sp = c.getSpecialSet();
				if (!result.has(c.getPname()))
					continue;
				result.remove(c.getPname());
				isModifyed = true;
				// 单值导出型 , 单值父键型
				if (c.getLinkWidget().equals("-2")) { //单值导出型
					NavgatorHandler.addExportParam(param, result, c.getObjectId(), columns);
					continue;
				}
				// The value was removed just above, so the has check is always true here: a
				// non-empty input default wins, otherwise a non-empty default value is used, e.g.
				// input default "" and default "0" gives "0".
				if (!c.getInputDefaultValue().equals("") && !result.has(c.getPname())) {
					result.put(c.getPname(), c.getInputDefaultValue());
				} else if (!c.getDefaultValue().equals("") && !result.has(c.getPname())) {
					result.put(c.getPname(), c.getDefaultValue());
				}
				// Only these generated kinds of value are recomputed by DefaultPaser; insert mode
				// is set for readonly columns and view fields.
				if (sp == SpecialSet.AutoIncrease || sp == SpecialSet.Now || sp == SpecialSet.CreatorDeptID || sp == SpecialSet.CreatorDeptName || sp == SpecialSet.OperatorDeptID || sp == SpecialSet.OperatorDeptName || sp == SpecialSet.OperatorUserID || sp == SpecialSet.CreatorUserID || sp == SpecialSet.CreatorUserName || sp == SpecialSet.OperatorUserName || sp == SpecialSet.CreatorOrgID || sp == SpecialSet.CreatorOrgName || sp == SpecialSet.OperatorOrgID || sp == SpecialSet.OperatorOrgName || sp == SpecialSet.RandomString || sp == SpecialSet.RelatedUserIdSequence) {
					if (c.isReadonlyFlag() || c.getCtrlType() == CtrlType.ViewField) {
						try {
							defaultPaser.setInsert(true);
							defaultPaser.deal(param, c);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							defaultPaser.deal(param, c);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (JSONException e) {
			throw new Err(Err.CODE_ERROR, "数据格式错误:" + e.getMessage(), e);
		}

		return isModifyed;
	}

	/**
	* 尝试取得数据库返回的结果
	* */
	protected String[] getMiddleData(Param param, JSONPart jp, String[] params) throws Err {
		String[] resultSet;
		InputColumn[] columns = ai.getColumns(this);
		String sql = this.getSql(param, MetaFactory.getObject(tableId), columns);
		resultSet = null;
		Connection conLocal = param.getConnection("local");
		// Large fields need the object form of the row, because geometry values come back as
		// STRUCT objects that must be converted.
		if (ai.hasLargeField(this)) {

			Object[] tmp = conLocal.getLarge(sql, params);
			if (tmp == null || tmp.length <= 0)
				throw new Err(Err.DEFINED_ERROR, "模块{0}查询的数据无法找到", new String[] { ai.lname });
			resultSet = new String[tmp.length];
			// The SRID starts at 4326 and is replaced by the row's value in the column tied to a
			// dictionary attribute with option id "11"; this relies on tmp[k] lining up with
			// columns[k].
			int SRID = 4326;
			MetaTable mt = MetaFactory.getObject(tableId);
			for (Attribute att : mt.getAttributes()) {
				if (att instanceof AttributeDict) {
					AttributeDict attd = (AttributeDict) att;
					if (attd.getOptionId().equals("11")) {
						for (int k = 0; k < columns.length; k++) {
							if (columns[k].getId() == Integer.parseInt(attd.getColumnId()) && tmp[k] != null)
								SRID = Integer.parseInt(tmp[k].toString());

						}
					}
				}
			}
			for (int k = 0; k < columns.length; k++) {
				if (tmp[k] == null) {
					resultSet[k] = "";
				} else {
					if (columns[k].getDataType() == DataType.GEOMETRY) {
						STRUCT st = (STRUCT) tmp[k];
						try {
							JGeometry geom = JGeometry.load(st);
							double[] dataArray;
							// A point uses getPoint, any other shape its ordinate array; the
							// numbers are converted from 4326 to the row's SRID when the two
							// differ, then joined with commas, e.g. {116.3, 39.9} gives
							// "116.3,39.9".
							if (geom.isPoint()) {
								dataArray = geom.getPoint();
							} else {
								dataArray = geom.getOrdinatesArray();
							}
							if (SRID != 4326) {
								dataArray = ConvertUtil.convertWGS(dataArray, 4326, SRID);
							}
							StringBuilder sb = new StringBuilder();
							if (dataArray != null)
								for (int j = 0; j < dataArray.length; j++) {
									if (j != 0) {
										sb.append(",");
									}
									sb.append(dataArray[j]);
								}
							resultSet[k] = sb.toString();
						} catch (Exception e) {
							throw Err.parse(e);
						}
					} else {
						resultSet[k] = (tmp[k] == null ? "" : tmp[k].toString());
					}
				}
			}
			//如果columns小于tmp
			if (columns.length < tmp.length) {
				for (int k = columns.length; k < tmp.length; k++) {
					resultSet[k] = (tmp[k] == null ? "" : tmp[k].toString());
				}
				return resultSet;
			}
		} else {
			// Without large fields the row is read directly as strings; a null or empty row means
			// the record was not found.
			resultSet = conLocal.getRow(sql, params);
			if (resultSet == null || resultSet.length == 0)
				throw new Err(Err.DEFINED_ERROR, "模块{0}查询的数据无法找到", new String[] { ai.lname });
			return resultSet;
		}
		return resultSet;
	}

	/**
	 * Builds the defaults for a new record in three steps: input defaults and DefaultPaser values
	 * for each column, a parent value for a self-referencing constraint, then imported geometry
	 * data. The result is written into the "result" JSON taken from param.
	 */
	public JSONPart getDefault(Param param, InputColumn[] columns) throws Err {
		JSONObject result = (JSONObject) param.get("result");
		try {
			JSONObject defaultValue = new JSONObject();
			DefaultPaser defaultPaser = new DefaultPaser(defaultValue);
			for (InputColumn c : columns) {
				// 单值导出型 , 单值父键型
				if (c.getLinkWidget().equals("-2")) { //单值导出型
					NavgatorHandler.addExportParam(param, result, c.getObjectId(), columns);
					continue;
				}
				if (!c.getInputDefaultValue().equals("") && !defaultValue.has(c.getPname())) {
					Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
					// Input defaults may contain placeholders, which DefaultValue expands using
					// the Lanbeza held in param.
					String value = DefaultValue.getInstance().replace(lanbeza, c.getInputDefaultValue());
					defaultValue.put(c.getPname(), value);
				}
				if (c.isReadonlyFlag() || c.getCtrlType() == CtrlType.ViewField) {
					try {
						defaultPaser.setInsert(true);
						defaultPaser.deal(param, c);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						defaultPaser.deal(param, c);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The collected defaults are merged into the result passed in by the parent or export
			// page.
			CoreUtils.applyIf(result, defaultValue);
		} catch (JSONException e) {
			throw new Err(Err.CODE_ERROR, "数据格式错误:" + e.getMessage(), e);
		}
		try {
			JSONObject defaultValue = new JSONObject();
			MetaTable mt = MetaFactory.getObject(tableId);
			for(Constraint ct : mt.getConstraints()){
				// Only the first constraint whose link table is this same table is handled; the
				// matching column gets the "pData" value.
				if(ct.getLinkTable().equals(mt.getId())){
					InputColumn[] ics=ai.getColumns();
					for(int mm=0;mm<ics.length;mm++){
						if(ics[mm].getId()==ct.getColumnId()){
							InputColumn ic=ics[mm];
							Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
							String value = lanbeza.getStr("pData");
							Column sign = mt.getSignedColumn();
							if (sign != null) {
								// If the table has a signed column and this column is combined or
								// readonly, the signed column's value is read for the row whose
								// first primary key equals pData and stored as a text/value pair;
								// if nothing is found the column is left unset.
								if(ic!=null&&(ic.isCombine()||ic.isReadonlyFlag())){
									String pName = ic.getPname();
									StringBuilder sql = new StringBuilder("select ");
									CoreUtils.appendSelect(sql, sign, "a");
									sql.append(" from ").append(mt.getName()).append(" a where ");
									CoreUtils.appendWhere(sql, mt.getPrimaryKeys()[0], "=", "?", "a");
									String[] title = param.getConnection(mt.getDblink()).getRow(sql.toString(), new String[] { value });
									if(title!= null && title.length > 0){
										result.put(pName, new JSONValue(CoreUtils.createTextValueJSON(title[0], value)));		
									}
								}
							}else{
								result.put(ic.getPname(), value);
							}
						}
					}
					break;
				}
				
			}
			CoreUtils.applyIf(result, defaultValue);
		} catch (JSONException e) {
			throw new Err(Err.CODE_ERROR, "数据格式错误:" + e.getMessage(), e);
		}
		// 此处增加gis数据 导入默认值设置
		if (param.getString("geoData") != null) {
			// The imported geometry goes only into the first GEOMETRY column.
			for (InputColumn c : columns) {
				if (c.getDataType() == DataType.GEOMETRY) {
					try {
						result.put(c.getPname(), param.getString("geoData"));
						break;
					} catch (JSONException e) {
						throw new Err(Err.DEFINED_ERROR, "导入Gis数据格式错误:{0}", new String[] { param.getString("geoData") });
					}
				}
			}
		}
		return new JSONPart("data", result.toString());
	}

	/**
	 * 缺省的获取属性信息的sql
	 * @param param
	 * @param mt
	 * @param columns
	 * @return
	 * @throws Err
	 */
	protected String getSql(Param param, MetaTable mt, InputColumn[] columns) throws Err {
		String sql = ai.getSqlGet(this);
		if (sql != null) // 取得数据的缓存
			return sql;
		StringBuilder sqlBuilder = new StringBuilder(200);
		boolean noComma = true; // 跳过第一个“,”
		Column blobCol = null; // 取出的列中包含的 blob 类型字段

		sqlBuilder.append("select ");
		for (InputColumn c : columns) {
			if (noComma)
				noComma = false;
			else
				sqlBuilder.append(",");
			DataType dtype = c.getDataType();
			// 判断是否存在BLOB型字段
			if (dtype == DataType.CLOB || dtype == DataType.BLOB || dtype == DataType.GEOMETRY) {
				if (dtype == DataType.BLOB) { // 当 blob 类型字段存在时，将 ‘文件名称’ 类型字段查出来给前台
					blobCol = null;
					for (Column col : mt.getColumns()) {
						if (col.getSpecialSet() == SpecialSet.FileName) {
							CoreUtils.appendSelect(sqlBuilder, col, "a");
							blobCol = col;
							break;
						}
					}
					if (blobCol == null) {
						sqlBuilder.append("''");
					}
					// blobCol ends as the file column itself, which the separate file query below
					// selects.
					blobCol = c;
				} else {
					this.ai.setUseGetLarge(this, true);
					CoreUtils.appendSelect(sqlBuilder, c.getMetaColumn(), "a");
				}
			} else if (c.getSpecialSet() == SpecialSet.FileLink) { // 文件链接字段，从表中返回文件名
				for (Column col : mt.getColumns()) {
					if (col.getSpecialSet() == SpecialSet.FileName) {
						CoreUtils.appendSelect(sqlBuilder, col, "a");
						blobCol = col; // 保存文件名称的字段信息
						break;
					}
				}
				blobCol = c;
			} else { // 正常查询
				CoreUtils.appendSelect(sqlBuilder, c.getMetaColumn(), "a");
			}
		}
		// The file query selects the file column followed by name, type and size in that order,
		// with '' for any that is missing; it ends with " where " so that a condition can be
		// appended later.
		if (blobCol != null) {
			StringBuilder fileSql = new StringBuilder(100); // 取出文件字段信息的Sql
			fileSql.append("select ");
			CoreUtils.appendSelect(fileSql, blobCol, "a");
			String[] fileCol = new String[3];
			for (Column c : mt.getColumns()) {
				if (c.getSpecialSet() == SpecialSet.FileName) {
					fileCol[0] = c.getPname(); // 文件名称字段
				} else if (c.getSpecialSet() == SpecialSet.FileSize) { //如果上传字段类型是文件大小
					fileCol[2] = c.getPname();
				} else if (c.getSpecialSet() == SpecialSet.FileType) { //如果上传字段类型是文件类型
					fileCol[1] = c.getPname();
				}
			}
			// 在源字段查出后的最后位置加上三个属性供前台使用
			for (int j = 0; j < fileCol.length; j++) {
				if (fileCol[j] != null) {
					fileSql.append(",a.").append(fileCol[j]);
				} else {
					fileSql.append(",''");
				}
			}
			fileSql.append(" from ").append(mt.getName()).append(" a ").append(" where ");
			ai.fileSql = fileSql.toString(); // 存在文件字段时才设置
		}
		// 将关联字段的连接添加至sql 语句中

		dataColumnCount = columns.length;
		param.put("maxColumnIndex", dataColumnCount);
		param.put("tableLastAlias", this.tableLastAlias);
		StringBuilder sqlTable = new StringBuilder();
		sqlTable.append(" from ").append(mt.getName()).append(" a ");
		CoreUtils.mkSqlTable(param, mt, columns, sqlTable, sqlBuilder);
		dataColumnCount = param.shiftInt("maxColumnIndex");
		this.tableLastAlias = param.shiftString("tableLastAlias");
		sqlBuilder.append(sqlTable);
		// 增加取得数据条件(即为主键=?)
		Column[] pmks = mt.getPrimaryKeys();
		// A table without a primary key cannot be read one row at a time, so this throws an error
		// that includes setup steps.
		if (pmks.length == 0)
			throw new Err(Err.DEFINED_ERROR, "模块{0}关联的表{1}（id:{2}）未定义主键,本模块所引用的关联表必须设定主键", new String[] { ai.lname, mt.getLname(), mt.getObjectId() }, "<ol><li>1、返回应用管理->数据库管理。</li><li>2、搜索关联表(ID:{2})</li><li>3、点击‘约束管理’按钮，然后点击左侧树上的‘主键’项。</li><li>4、设置完毕后点击保存。</li></ol>");
		sqlBuilder.append(createSqlWhere(pmks));
		sql = sqlBuilder.toString();
		ai.setSqlGet(this, sql); // 将 sql 放入缓存
		return sql;
	}

	/**
	 * Adds one "= ?" condition on alias a for each key, joined with " and ", e.g. two keys give
	 * two placeholders bound in key order.
	 */
	protected String createSqlWhere(Column[] pmks) throws Err {
		StringBuilder sqlWhere = new StringBuilder(100);
		sqlWhere.append(" where ");
		boolean noCondition = true; // begin as true
		for (Column c : pmks) {
			if (noCondition)
				noCondition = false;
			else
				sqlWhere.append(" and ");
			CoreUtils.appendWhere(sqlWhere, c, "=", "?", "a");
		}
		return sqlWhere.toString();
	}

}
