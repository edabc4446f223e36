/*
 * Checks whether a row in a configured foreign table matches the values of one or more
 * comma-separated fields, returning True when the count query finds none. Unlike
 * ForeignInCondition, it reads foreign key constraints from the table of the checked fields and
 * matches each field on the constraint's column. It writes the test on the linked column of the
 * foreign table. A null or empty field value returns FalseCondition before any query runs. Read
 * errors give ErrorCondition; SQL errors are printed and give FalseCondition.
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
import java.util.Set;

public class ForeignOutCondition extends ConditionClass
{
	private String ePath;
	private String fTable;
	
	public ForeignOutCondition(IfStepType.Condition.ForeignOut objForeignOut) throws ProcessXMLDataException
	{
		processXMLObject(objForeignOut);
	}

	@Override
	public ConditionValue getConditionValue(DataObjectHandler dataObjHandler)
	{
		try
		{
			try{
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
				// One empty field is enough to skip the whole lookup.
				if(val == null || val.equals("")) return new FalseCondition();
				//构建sql语句
				fld = dataObjHandler.getFieldObject(flds[i]);
				paramsMap.put(flds[i], val);
				fieldMap.put(flds[i], fld);
				// tabId is overwritten on each pass, so it ends as the table of the last field in
				// the list.
				tabId = fld.getTabId();
			}
			
			//构建sql语句
			MetaTable mt = MetaFactory.getObject(fTable);
			
			//建立当前（通过这个可以得到所有的连接）
			Connection conLinkDb = new Connection(ConnectionManager.currentManager().getConnection(mt.getDblink()));
			MetaTable fieldTable = MetaFactory.getObject(tabId);
			// These are the constraints of that last field's table, not of the foreign table.
			Constraint constraints[] = fieldTable.getForeignKeyAndReference();
			StringBuilder sqlForTable = new StringBuilder();
			sqlForTable.append("select ").append(" count(*) from ").append(mt.getName()).append(" where ");
			int linkColumn = 0;
			ArrayList<String> paramsList = new ArrayList<String>();
			String[] paramsStr = null;
			
			Set fieldSet = fieldMap.keySet();
			int k=0;
			String key = null;
			Field paramFld = null;
			String[] keys = new String[fieldSet.size()];
			fieldSet.toArray(keys);
			for(int n=0;n<keys.length;n++){
				 key = keys[n];
				 paramFld = fieldMap.get(key);
				  // The value is queued for every field before the constraint search, whether or
				  // not a constraint then adds a placeholder.
				  paramsList.add(paramsMap.get(key));
				
					 String fieldId = paramFld.getColId();

					  // The first constraint whose column id equals the field's column id supplies
					  // linkColumn, which indexes a column of the foreign table for the equality
					  // test.
					  for(int m=0; m<constraints.length; m++){
						  String constraintColId = constraints[m].getColumnId()+"";
							if(fieldId.equals(constraintColId)){
								linkColumn = constraints[m].getLinkColumn();
								String columnName = mt.getColumn(linkColumn).getPname();
								if (k!=0)sqlForTable.append(" and ");
								sqlForTable.append(columnName).append("=?");
								k++;
								break;
							}
					  }
			}

			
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
	
	private void processXMLObject(IfStepType.Condition.ForeignOut objForeignOut) throws ProcessXMLDataException
	{
		ePath = VarListProcess.getVarValue(objForeignOut.getFieldName());
		fTable = objForeignOut.getForeignTable();
	}
}
