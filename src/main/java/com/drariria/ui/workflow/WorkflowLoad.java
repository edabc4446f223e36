/*
 * Writes one row into the table named by the "tableId" parameter on the "local" connection,
 * rebuilding it from a stored data array. Element 0 holds JSON column values, element 1 an EFile
 * for BLOB columns, and element 2 the text for CLOB columns. The constructor calls init to load
 * the column metadata. load merges the JSON values and large values into result, converts them by
 * column type in getDataParam, and gets the statement and value array from getValueArray. It runs
 * the statement through execLarge when any column is CLOB, BLOB or GEOMETRY, and otherwise through
 * exec with string values.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.input.AbstractSave;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.evdedex.EFile;

import oracle.sql.STRUCT;

public class WorkflowLoad extends AbstractSave{
	public WorkflowLoad(Param param) {
		super(param);
		// init must run before load, since load iterates the columns array that init fills.
		init(param);
	}
	
	@Override
	public void init(Param param)
	{
		this.tableId = param.getString("tableId");
		//2.查询本表的基本信息
		MetaTable mt = MetaFactory.getObject(this.tableId);
		//3.为columns赋值
		this.columns = mt.getColumnArray();
	}
	
	public void load(Param param,Object[] dataArray) throws Err
	{
		MetaTable mt = MetaFactory.getObject(tableId);
		//2.应该先判断是否有大字段，如果有大字段，需要用其他方法执行
		for(Column c : columns)
		{
			DataType dtype = c.getDataType();
			//如果有大字段，进行大字段的操作，否则普通操作。
			if(dtype == DataType.CLOB || dtype == DataType.BLOB || dtype == DataType.GEOMETRY )
			{
				haveLarge = true;
				break;
			}
		}
		//3.判断是插入还是修改
		isInsert = true;
		try 
		{
			JSONObject dataJson = new JSONObject(dataArray[0].toString());
			for(Column c : mt.getColumns())
			{
				//如果有值，则直接赋值
				if(!dataJson.isNull(c.getPname()))
				{
					// A non-null JSON value wins for every column type, including CLOB and BLOB,
					// and is stored as a string.
					result.put(c.getPname(), dataJson.getString(c.getPname()));
					continue;
				}
				//4.如果是大字段，那么需要执行下面的语句
				if(c.getDataType() == DataType.CLOB)
				{
					// Only reached when the JSON value is null; every CLOB column gets the same
					// dataArray[2] text and every BLOB column the same dataArray[1] file.
					result.put(c.getPname(),(String)dataArray[2]);
				}
				else if(c.getDataType() == DataType.BLOB)
				{
					result.put(c.getPname(),(EFile)dataArray[1]);
				}
			}
			Param dataParam = getDataParam(result,mt);
			if(haveLarge)
			{
				 // getValueArray is called before this.sql is read, and this path keeps the typed
				 // objects that execLarge receives.
				 Object[] oarr = getValueArray(dataParam);
				 Connection local = param.getConnection("local");
				 local.execLarge(this.sql, oarr);
				 return;
			}
			Object[] oarr = getValueArray(dataParam);
			// Null entries stay null in values; the others are passed as their toString text.
			String[] values = new String[oarr.length];
			for(int i=0 ;i<oarr.length ;i++)
				if(oarr[i] != null)
					values[i] = oarr[i].toString();
			Connection local = param.getConnection("local");
		    local.exec(this.sql, values);
			return;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			throw  Err.parse(e);
		}
	}
	@SuppressWarnings("deprecation")
	private Param getDataParam(Param param,MetaTable mt)throws Err
	{
		Param dataParam = new Param();
		MetaColumn[] MCA = mt.getColumnArray();
		try 
		{
			for(int i=0 ;i<MCA.length ;i++)
			{
				if(!param.isNull(MCA[i].getPname()))
				{
					//如果是大字段，需要判断以后处理，否则默认处理
					if(MCA[i].getDataType() == DataType.CLOB)
					{
						dataParam.put(MCA[i].getPname(),(String)param.get(MCA[i].getPname()));
					}
					else if(MCA[i].getDataType() == DataType.BLOB)
					{
						dataParam.put(MCA[i].getPname(),(EFile)param.get(MCA[i].getPname()));
					}
					else
					{
						if(MCA[i].getDataType()== DataType.GEOMETRY){
							String geoDataString = (String)param.get(MCA[i].getPname());
							String SRID = "";
							STRUCT getData=null;
							// The loop does not break, so if several dictionary attributes with
							// option id "11" map to known columns, the last one supplies the SRID.
							for (Attribute att:mt.getAttributes()){
								if (att instanceof AttributeDict){
									AttributeDict attd=(AttributeDict)att;
									if(attd.getOptionId().equals("11")){
										if(getColumn(attd.getColumnId())!=null){
											SRID=(String)getColumnRawValue(param, getColumn(attd.getColumnId()));
										}
									}
								}
							}
							if(SRID.equals("")) {SRID="4326";}//默认坐标系
							// The geometry text and the SRID chosen above are turned into the
							// STRUCT stored for the column.
							getData=(STRUCT) ProcessGEOMETRY(param,MCA[i],SRID,geoDataString);
							dataParam.put(MCA[i].getPname(),getData);
							continue;
						}
						dataParam.put(MCA[i].getPname(),param.getString(MCA[i].getPname()));
					}
				}
			}
			return dataParam;	
		} 
		catch (Exception e)
		{
			// Exceptions here are printed and rethrown as Err, so no partially filled row is used.
			e.printStackTrace();
			throw  Err.parse(e);
		}
	}	
}
