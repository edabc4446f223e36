/*
 * Reads the child-table rows linked to one main-table record and turns them into JSON, or builds a
 * file-list view when the input is in "attach" mode. getData picks its path from the owning
 * SubInput's sameLevel value. On the SQL path it runs the base class query, whose WHERE clause
 * comes from createSqlWhere here, turns every value into a string and writes hidden-column
 * defaults over the queried values. InputDataParser then builds the JSON. Results go into the
 * JSONArray the caller stored under "result" in param. That array is wrapped as tableId → {data:
 * ...}.
 */
package com.drariria.ui.core.linkinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaFactory;
import com.drariria.ui.core.input.AbstractGet;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.input.InputDataParser;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.DefaultValue;
import com.drariria.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.system.Sys;
import com.drariria.workbench.system.SysDir;
import com.drariria.workbench.system.SysFactory;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.drariria.workbench.widget.WidgetType;
import com.calveza.file.FileList;
import com.calveza.file.FileListFactory;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Every method casts the inherited ai back to SubInput, so this class only works with a SubInput
 * passed to the constructor.
 */
public class SubGet extends AbstractGet {

	public SubGet(SubInput ai) {
		super(ai);
	}
	@Override
	public JSONPart getDefault(Param param, InputColumn[] columns) throws Err {
		SubInput sai = (SubInput) ai;
		return super.getDefault(param,sai.getSubCols());
	}
	@Override
	public JSONPart getData(Param param) throws Err {
		// SubInput.getData stores a fresh JSONArray here before calling, so each call starts
		// empty.
		JSONArray result = (JSONArray) param.get("result");
		Connection conLocal = param.getConnection(ai.getLocalLink());
		// These are the bind values for the placeholders that createSqlWhere generates, one per
		// main-table key column.
		String[] params = (String[]) param.get("pmkValue");
		SubInput sai = (SubInput) ai;
		if(!sai.sameLevel.equals("attach")){
			SubColumn[] subCols = ((SubInput) ai).getSubCols();
			String[][] resultSet = null;
			String sql = getSql(param, MetaFactory.getObject(tableId), subCols);
			// getLarges returns raw objects, so geometry structs and large values can be converted
			// below instead of arriving as plain strings.
			if (ai.hasLargeField(this)) {
				Object[][] tmp = conLocal.getLarges(sql, params);
				if(tmp!=null&&tmp.length>0){
					// Each row is sized to hold both the sub columns and any extra query columns
					// copied further down.
					resultSet =new String[tmp.length][];
					for (int m = 0; m < tmp.length; m++) {
						// A row is as wide as the larger of the sub-column count and the query
						// width; with 3 sub columns and 5 query columns, cells 3 and 4 are filled
						// by the copy loop that follows.
						resultSet[m] = new String[Math.max(subCols.length, tmp[m].length)];
						for (int k = 0; k < subCols.length; k++) {
							if(tmp[m][k] == null){
								resultSet[m][k] = "";
							}else{
							// Geometry becomes its comma-joined coordinates, for example ordinates
							// {1.0, 2.0, 3.0, 4.0} give "1.0,2.0,3.0,4.0"; a null array gives "".
							// Any failure is rethrown through Err.parse.
							if(subCols[k].getDataType() == DataType.GEOMETRY){
								STRUCT st = (STRUCT)tmp[m][k];
								double[] dataArray;
								try {
									JGeometry geom = JGeometry.load(st);
									if (geom.isPoint()) {
										dataArray = geom.getPoint();
									} else {
										dataArray = geom.getOrdinatesArray();
									}
									StringBuilder sb = new StringBuilder();
									if(dataArray != null) {
										for (int j = 0; j < dataArray.length; j++) {
											if(j!=0){
												sb.append(",");
											}
											sb.append(dataArray[j]);
										}
									}
									resultSet[m][k] = sb.toString();
								} catch (Exception e) {
									throw Err.parse(e);
								}
							}else{
							resultSet[m][k] = tmp[m][k] == null ? "" : (tmp[m][k]).toString();
							}
							}
						}
						if(subCols.length<tmp[m].length){
							for (int k = subCols.length; k < tmp[m].length; k++) {
								resultSet[m][k] = tmp[m][k] == null ? "" : (tmp[m][k]).toString();
							}
						}
						// Hidden columns with a non-empty default always replace the queried
						// value. The default is expanded through DefaultValue using the Lanbeza
						// stored in param.
						for (int k = 0; k < subCols.length; k++) {
							if(subCols[k].isHideFlag()){
								if(!subCols[k].getInputDefaultValue().equals("")){
									Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
									String value = DefaultValue.getInstance().replace(lanbeza,
											 subCols[k].getInputDefaultValue());
									resultSet[m][k] = value; 
								}
							}
						}
					}
				}else{
					//当SQL查询没有结果的时候特殊处理隐藏字段默认值
					resultSet =new String[1][subCols.length];
					for (int k = 0; k < subCols.length; k++) {
						if(subCols[k].isHideFlag() && !subCols[k].getInputDefaultValue().equals("")){
							Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
							String value = DefaultValue.getInstance().replace(lanbeza,
									 subCols[k].getInputDefaultValue());
							resultSet[0][k] = value; 
						}else{
							resultSet[0][k] = "";
						}
					}
				}
			} else {
				// On this path an empty query leaves resultSet empty or null, so no default row is
				// produced here.
				resultSet = conLocal.get(sql, params);
				if(resultSet != null&&resultSet.length!=0){
					for (int m = 0; m < resultSet.length; m++) {
						for (int k = 0; k < subCols.length; k++) {
							if(subCols[k].isHideFlag()){
								if(!subCols[k].getInputDefaultValue().equals("")){
									Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
									String value = DefaultValue.getInstance().replace(lanbeza,
											 subCols[k].getInputDefaultValue());
									resultSet[m][k] = value; 
								}
							}
						}
					}
				}
			}
			boolean haveBoxSelct = false;
			boolean haveCheckGroup = false;
			// Looks for combined columns backed by a widget. A blank id becomes "-999", which
			// fails the "> 0" numeric test. Non-numeric ids are always looked up on the "plat"
			// connection.
			for (int i = 0, len = subCols.length; i < len; i++) {
				String widgetId = subCols[i].getWidgetId().trim();
				if (widgetId.equals("")) {
					widgetId = "-999";
				}
				if (subCols[i].isCombine()
						&& (!Strings.isNumeric(widgetId) || Integer
								.parseInt(widgetId) > 0)) {
					Widget widget = WidgetFactory.getWidget(
							param.getConnection("plat"), widgetId);
					if (widget.getWidgetType() == WidgetType.BoxSelect) {
						haveBoxSelct = true;
					}
					if (widget.getWidgetType() == WidgetType.CheckboxGroup) {
						haveCheckGroup = true;
					}
				}
			}
			// BoxSelect wins over CheckboxGroup. In both cases the whole result set becomes one
			// JSON object; otherwise each row becomes its own object.
			if (haveBoxSelct) {
				InputDataParser parser = new InputDataParser(ai, subCols);
				JSONObject js = new JSONObject();
				try {
					js = parser.parseBox(param, js, resultSet, params);
				} catch (Err e) {
					throw e;
				} catch (Exception e) {
					// Only JSONException is turned into an Err; other exceptions leave js as the
					// empty object created above, which is still added.
					if (e instanceof JSONException) {
						throw new Err(Err.CODE_ERROR,
								"数据格式错误:" + e.getMessage(), e);
					}
				}
				result.put(js);
			} else if (haveCheckGroup) {
				InputDataParser parser = new InputDataParser(ai, subCols);
				JSONObject js = new JSONObject();
				try {
					js = parser.parseCheckGroup(param, js, resultSet, params);
				} catch (Err e) {
					throw e;
				} catch (Exception e) {
					if (e instanceof JSONException) {
						throw new Err(Err.CODE_ERROR,
								"数据格式错误:" + e.getMessage(), e);
					}
				}
				result.put(js);
			} else if ((resultSet != null && resultSet.length > 0)) {
				InputDataParser parser = new InputDataParser(ai, subCols);
				for (int row = 0; row < resultSet.length; row++) {
					JSONObject js = new JSONObject();
					try {
						js = parser.parseRow(param, js, resultSet[row], params);
					} catch (Err e) {
						throw e;
					} catch (Exception e) {
						if (e instanceof JSONException) {
							throw new Err(Err.CODE_ERROR,
									"数据格式错误:" + e.getMessage(), e);
						}
					}
					result.put(js);
				}
			}
		}else{
			Connection conPlat = param.getConnection("plat");
			// The system id is the id of the object returned by upTo(0) on this input's workbench
			// object.
			String sysId = ObjectManager.getObject(ai.getObjectId()).upTo(0).getId();
			Sys sys = SysFactory.getInstance().getSys(conPlat, sysId);
			SysDir sysRoot = sys.getRootDir();
			String dirId = sai.getDirId();
			SysDir sysDir = sysRoot.getChildById(dirId);
			SysDir parentDir = sysDir.getParentDir();
			String dataId = param.getStr("dataId");
			String folderId;
			// For directory type 3 the folder id is the export id, then the parent id when the
			// parent is also type 3, then this directory's id. Export "E1", parent "P" and
			// directory "D" give "E1;P;D".
			if(sysDir.getDirType() == 3){
				folderId = param.getStr("exportData");
				if(parentDir.getDirType() == 3){
					folderId = folderId+";"+parentDir.getDirId()+";"+ sysDir.getDirId();
				}else{
					folderId = folderId+";"+ sysDir.getDirId();
				}
			}else{
				folderId = param.getStr("dataId");
			}
			FileList fileList = FileListFactory.getInstance().getFileList(folderId);
			// getViewJSON's return value replaces result, so that array is what gets wrapped
			// below.
			result =  fileList.getViewJSON(dataId, result);
		}
		JSONPart dataPart = new JSONPart("data", result.toString());
		return new JSONPart(tableId, dataPart.toJSONString());
	}
	/**
	 * 生成Where语句
	 * 
	 * @param pmks
	 * @return where 语句
	 */
	@Override
	protected String createSqlWhere(Column[] pmks) throws Err {
		// The incoming keys are replaced with the main table's primary keys. Each key is matched
		// to the sub column whose referenceTo equals that key's id, so subPmks keeps the main key
		// order and pmkValue must follow it too. A key with no matching column leaves a null
		// entry.
		SubInput sai = (SubInput) ai;
		pmks = MetaFactory.getObject(sai.getMainTableId()).getPrimaryKeys();
		Column[] sCol = sai.getColumns(this);
		Column[] subPmks = new Column[pmks.length];
		for (int i = 0; i < pmks.length; i++) {
			int id = pmks[i].getId();
			for (int j = 0; j < sCol.length; j++) {
				if (((SubColumn) sCol[j]).getReferenceTo() == id) {
					subPmks[i] = sCol[j];
					break;
				}
			}
		}
		return super.createSqlWhere(subPmks);
	}
}
