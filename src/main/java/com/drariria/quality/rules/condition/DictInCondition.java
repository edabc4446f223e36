/*
 * Looks up a field's value in the second_dict table reached through the database link of the
 * field's table, and reports True when no row matches the configured option id with the value as
 * option code. The field path comes from the XML step through VarListProcess, and the link comes
 * from the metadata table of the field's table. Read failures give ErrorCondition; SQL failures
 * are printed and give FalseCondition.
 */
package com.drariria.quality.rules.condition;

import com.drariria.Connection;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.variablelist.VarListProcess;
import com.drariria.quality.schema.IfStepType;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;

public class DictInCondition extends ConditionClass
{
	private String ePath;
	private String optionId;
	
	public DictInCondition(IfStepType.Condition.DictIn objDictIn) throws ProcessXMLDataException
	{
		processXMLObject(objDictIn);
	}

	@Override
	public ConditionValue getConditionValue(DataObjectHandler dataObjHandler)
	{
		try
		{
			try{
			//得到字段的值
			String val = dataObjHandler.getFieldValue(ePath);
			// Null or empty values skip the query and never satisfy the condition.
			if(val == null || val.equals("")) return new FalseCondition();
			
			//得到表名和列名
			Field fld = dataObjHandler.getFieldObject(ePath);
			String tabId = fld.getTabId();
			fld.getColId();
			//构建sql语句
			MetaTable mt = MetaFactory.getObject(tabId);
			
			//建立当前（通过这个可以得到所有的连接）
			Connection conLinkDb = new Connection(ConnectionManager.currentManager().getConnection(mt.getDblink()));
			StringBuilder sqlForTable = new StringBuilder();
			sqlForTable.append("select ").append(" count(*) from ").append("$[").append(mt.getDblink()).append("].")
			.append("second_dict").append(" where ");
			sqlForTable.append("option_id=? and option_code=?");
			// Parameter order matches the placeholders: option id first, then the field value.
			String params[] = new String[]{optionId,val};
			String rowNums[] = conLinkDb.getRow(sqlForTable.toString(),params);
			
			// A zero count means the value is not listed under optionId, which is the satisfied
			// case.
			if(Integer.parseInt(rowNums[0])==0)	
				return new TrueCondition();
			}
			catch(SQLException ex){
				ex.printStackTrace();
			}
		}
		catch(DataObjectHandlerException ex)
		{
			return new ErrorCondition();
		}
		
		return new FalseCondition();
	}
	
	private void processXMLObject(IfStepType.Condition.DictIn objDictIn) throws ProcessXMLDataException
	{
		ePath = VarListProcess.getVarValue(objDictIn.getFieldName());
		optionId = objDictIn.getOptionId();
	}
}
