/*
 * Builds a form model JSON that shows one record's quality-check results. It reads rows of
 * `col_id`, `error_type` and `error_tip` for a quality, instance and data id from the database
 * named by the `quality_db` system property. It maps each column to an `error_type:error_tip` note
 * and narrows the form's columns to the not-null ones plus those that have a result. It then
 * serializes the model, imports, optional form events and the upload flag. It raises `Err` when no
 * result rows exist or the database connection fails.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.AbstractModel;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.input.ModelForm;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import com.drariria.util.json.JSONPart;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ProgramInputQualityDefine {
	/**
	 * Eagerly created singleton; the class has no other fields, so `getDefined` depends only on
	 * its arguments and the system property.
	 */
	private static ProgramInputQualityDefine instance = new ProgramInputQualityDefine();
	public static ProgramInputQualityDefine getInstance() {
		return instance;
	}

	private String[][] getDBRows(Connection con,String dbLink, String qualityId, String instanceId, String dataId) {
		// `dbLink` is spliced into the `$[...]` prefix to pick the database, while the three ids
		// are bound in the order `quality_id`, `instance_id`, `export_data`. Each returned row is
		// `[col_id, error_type, error_tip]`, which `getDefined` reads by index 0, 1 and 2.
		return con.get("select col_id,error_type,error_tip from $[" + dbLink + "].quality_result_detail where quality_id=? and instance_id=? and export_data=?",
				new String[] { qualityId, instanceId, dataId });
	}
	
	public String getDefined(Param param,AbstractInput input,Connection conPlat) throws Err {
		String qualityId = param.getStr("qualityId");
		String instanceId = param.getStr("instanceId");
		String dataId = param.getStr("dataId");
		String model = "";
		// The same property value serves both as the connection name and as the `$[...]` link in
		// the query.
		String resultDb = (String)KingleSystem.getProperty("quality_db");
		try {
			Connection conQualityDb = new Connection(ConnectionManager.currentManager().getConnection(resultDb));
			// The `ModelForm` supplies the full column list that the two passes below filter and
			// rebuild.
			AbstractModel pm = new ModelForm(input,conPlat);
			String[][] column = getDBRows(conQualityDb,resultDb, qualityId, instanceId, dataId);
			if(column!=null && column.length>0){
				HashMap<String, String> cqMap = new HashMap<String, String>();
				for(int i=0;i<column.length;i++){
					// A later row with the same `col_id` overwrites an earlier one. For example,
					// the row `["12","E1","too long"]` stores key `"12"` with value `"E1:too
					// long"`. Lookups use `ic.getId()+""`, so `col_id` must equal the id's string
					// form.
					cqMap.put(column[i][0], column[i][1] + ":" + column[i][2]);
				}
				ArrayList<InputColumn> al = new  ArrayList<InputColumn>();

				// First pass: every not-null column is rebuilt as required and read-only, using its
				// "type:tip" note as annotation when it has a quality result, else its own annotation.
				for(InputColumn ic : pm.getColumns()){
					if(ic.isNotNull()){
						al.add(
								new InputColumn(
										ic.getColumnCombinedId(), 
										ic.getCtrlType(), 
										ic.getMaxLength(), 
										ic.getWidth(), 
										true, 
										ic.getLinkWidget(), 
										ic.isHideFlag(), 
										true, 
										ic.getPlus(), 
										ic.getTitle(), 
										cqMap.get(ic.getId()+"") != null ? cqMap.get(ic.getId()+"") : ic.getAnnotation(), 
										ic.getQueryId(), 
										ic.getQueryColumn(), 
										ic.getMinLength(), 
										ic.getTextreportId(), 
										ic.getRegex(), 
										ic.getRegextext(), 
										ic.getDefaultValue(), 
										ic.getOptionId(), 
										ic.getFieldSet(), 
										ic.getExtension()
									)
							);
					}					
				}
				
				// Second pass: columns that have a quality result and are not not-null are appended
				// with the "type:tip" note as annotation and their own read-only flag, so each
				// column appears at most once.
				for(InputColumn ic : pm.getColumns()){
					String note = cqMap.get(ic.getId()+"");
					// Skipping not-null columns here keeps them from being added a second time,
					// since the first pass already added them.
					if(note!=null && !ic.isNotNull())
						al.add(
								new InputColumn(
										ic.getColumnCombinedId(), 
										ic.getCtrlType(), 
										ic.getMaxLength(), 
										ic.getWidth(), 
										true, 
										ic.getLinkWidget(), 
										ic.isHideFlag(), 
										ic.isReadonlyFlag(), 
										ic.getPlus(), 
										ic.getTitle(), 
										note, 
										ic.getQueryId(), 
										ic.getQueryColumn(), 
										ic.getMinLength(), 
										ic.getTextreportId(), 
										ic.getRegex(), 
										ic.getRegextext(), 
										ic.getDefaultValue(), 
										ic.getOptionId(), 
										ic.getFieldSet(), 
										ic.getExtension()
									)
							);
				}				
	
				// The columns must be replaced before `getModel`, so the generated model holds
				// only the filtered list: first-pass columns first, then second-pass ones.
				pm.setColumns(al.toArray(new  InputColumn[al.size()]));
				JSONPart md = new JSONPart("model",pm.getModel(param).toString());
				md.join("imports",pm.getLibString());
				
				JSONArray formEvent = pm.getFormEvent();
				if(formEvent != null){
					md.join("formEvent",formEvent);
				}
				// The `fileUpload` key is added only when true, so a client sees it missing rather
				// than false.
				if(pm.hasFileUpload()) md.join("fileUpload",true);
				model = md.getBuilder().toString();
			}else{
				// With no result rows, an error is raised instead of returning an empty model, so
				// callers never receive the initial empty string.
				throw new Err(Err.OPERATION_ERROR,"用户自定义的界面数据错误，如需自定义界面请重新设置。","<ol>"+
	                        "<li>1、如果击界面上方有设置界面的按钮，点击设置</li>"+
	                        "<li>2、如果击界面上方没有设置界面的按钮，请联系管理员。</li></ol>");
			}
		} catch (SQLException e) {
			// A connection failure is printed and raised as an error.
			e.printStackTrace();
			// The SQL message is passed as the error detail.
			throw new Err(Err.OPERATION_ERROR,"质量数据库连接失败。",e.getMessage());
		}
		return model;
		
	}
	
}
