/*
 * Reads file columns of a workflow form from the data_store table: for a BLOB column it builds a
 * select for the stored file, matched on instance, table, data id and workflow token. It then
 * collects the file name, type and size from the parsed row and asks FileExtend for an id. The
 * resulting {id, value} object is put into the shared result under the column's name.
 */
package com.drariria.ui.workflow;

import com.drariria.database.Column;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.input.InputDataParser;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.evdedex.upload.FileExtend;

public class WorkflowInputDataParser extends InputDataParser{
	
	/**
	 * The input and columns are assigned again after the superclass constructor, so this class
	 * uses the values it was given.
	 */
	public WorkflowInputDataParser(AbstractInput input,InputColumn[] columns) {
		super(input, columns);
		this.input = input;
		this.columns = columns;
	}
	
	
	protected  void TypeBLOB(Param param, Column c) throws Exception {
		StringBuilder sqlWhere = new StringBuilder(100);

		sqlWhere.append("select file_data from $[work].data_store where ");
		sqlWhere.append("instance_id=").append("'").append(quote(param.getString("instanceId"))).append("'");
		sqlWhere.append("and table_id=").append("'").append(quote(input.getTableId())).append("'");
		sqlWhere.append("and data_id=").append("'").append(quote(param.getString("dataId"))).append("'");
		sqlWhere.append("and random_string=").append("'").append(quote(param.getString("workflowToken"))).append("'");
		String fileName = "";
		String fileType = "";
		String fileSize = "";
		int len=columns.length;
		for(int i=0;i<len;i++){
			// The columns are matched by special set to the same index in result; if several
			// columns share a set, the last one wins.
			if(columns[i].getSpecialSet()==SpecialSet.FileName){	
				fileName=result[i];
			}else if(columns[i].getSpecialSet()==SpecialSet.FileType){
				fileType=result[i];
			}else if(columns[i].getSpecialSet()==SpecialSet.FileSize){
				fileSize=result[i];
			}
		}
		//得到blob文件的id
		JSONObject file=new JSONObject();
		// The query text is passed with the "work" connection name, so FileExtend can read the
		// blob later by this id.
		file.put("id", FileExtend.getId(sqlWhere.toString(),"work",fileName,fileType,fileSize));
		file.put("value", currentValue);
		ret.put(c.getPname(), file);
	}

	// 转义SQL字符串常量中的单引号
	private static String quote(Object value) {
		// Doubles each single quote, so "O'Neil" becomes "O''Neil"; a null value becomes the text
		// "null".
		return String.valueOf(value).replace("'", "''");
	}
}
