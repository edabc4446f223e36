/*
 * Checks whether the values of one or more comma-separated fields have a matching row in a
 * configured foreign table, returning True when the count query finds none. Each field's column is
 * matched against the foreign table's own foreign key constraints by link column. The constraint's
 * column on the foreign table then becomes an equality test bound to that field's value. An
 * optional extra where string is appended as written. Handler read errors give ErrorCondition; SQL
 * errors are printed and fall through to FalseCondition.
 */
package com.drariria.quality.rules.condition;

import com.drariria.Connection;
import com.drariria.database.Constraint;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ForeignInCondition extends ConditionClass
{
	private String ePath;
	private String fTable;
	private String whereString;
	
	public ForeignInCondition(IfStepType.Condition.ForeignIn objForeignIn) throws ProcessXMLDataException
	{
		processXMLObject(objForeignIn);
	}

	@Override
	public ConditionValue getConditionValue(DataObjectHandler dataObjHandler)
	{
		try
		{
			try{
			// Paths are keyed by name in the maps below, so a repeated path contributes one value
			// and one field.
			String flds[] = ePath.split(",");
			HashMap<String,String> paramsMap = new HashMap<String,String>();
			HashMap<String,Field> fieldMap = new HashMap<String,Field>();
			String val = "";
			Field fld;
			String tabId ="";
			for(int i=0;i<flds.length;i++)
			{
				//得到字段的值
				val = dataObjHandler.getFieldValue(flds[i]);
				//构建sql语句
				fld = dataObjHandler.getFieldObject(flds[i]);
				// Unlike ForeignOutCondition, null or empty values are stored as they are and
				// passed on as query parameters.
				paramsMap.put(flds[i], val);
				fieldMap.put(flds[i], fld);
				tabId = fld.getTabId();
			}
			
			//构建sql语句
			MetaTable mt = MetaFactory.getObject(fTable);
			
			//建立当前（通过这个可以得到所有的连接）
			Connection conLinkDb = new Connection(ConnectionManager.currentManager().getConnection(mt.getDblink()));
			MetaFactory.getObject(tabId);
			Constraint constraints[] = mt.getForeignKeyAndReference();
			StringBuilder sqlForTable = new StringBuilder();
			sqlForTable.append("select ").append(" count(*) from ").append(mt.getName()).append(" where ");
			ArrayList<String> paramsList = new ArrayList<String>();
			String[] paramsStr = null;

			Set fieldSet = fieldMap.keySet();
			Iterator iter = fieldSet.iterator();
			String key = null;
			Field paramFld = null;
			int k=0;             //已添加的条件数,用于决定是否加 and
			while (iter.hasNext()) {
				  key = (String) iter.next();
				  paramFld = fieldMap.get(key);
				  
				  String fieldId = paramFld.getColId();

				  // Only the first constraint whose link column equals the field's column id is
				  // used; a field with no such constraint adds neither a test nor a parameter.
				  for(int m=0;m<constraints.length;m++){
					  String linkColId = constraints[m].getLinkColumn()+"";
						if(fieldId.equals(linkColId)){
							// Value and placeholder are added in the same step, so parameter order
							// follows placeholder order.
							paramsList.add(paramsMap.get(key));
							int colId = constraints[m].getColumnId();
							String columnName = mt.getColumn(colId).getPname();
							if(k!=0) sqlForTable.append(" and ");
							sqlForTable.append(columnName).append("=?");
							k++;
							break;
						}
				  }
			 }

			//补充WhereString
			if (whereString != null&&!whereString.equals(""))sqlForTable.append(" and ").append(whereString);
			// Example: fields A and B, both linked, give "where colA=? and colB=?" with parameters
			// in map iteration order, followed by " and " and whereString when it is non-empty.
			paramsStr = new String[paramsList.size()];
			paramsList.toArray(paramsStr);
			String rowNums[] = conLinkDb.getRow(sqlForTable.toString(),paramsStr);	
				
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
	
	private void processXMLObject(IfStepType.Condition.ForeignIn objForeignIn) throws ProcessXMLDataException
	{
		ePath = VarListProcess.getVarValue(objForeignIn.getFieldName());
		fTable = objForeignIn.getForeignTable();
		whereString = objForeignIn.getWhereString();
	}
}
