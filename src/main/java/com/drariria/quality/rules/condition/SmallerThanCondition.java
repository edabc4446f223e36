/*
 * Compares a field's value with a configured bound and returns True when the value exceeds it, so
 * the condition flags values over a maximum. The comparison follows the field's declared type. Int
 * and float compare numerically, and date parses both sides as yyyy/MM/dd. Varchar compares the
 * string's length with the bound read as an integer.
 */
package com.drariria.quality.rules.condition;

import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.variablelist.VarListProcess;
import com.drariria.quality.schema.IfStepType;
import com.drariria.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmallerThanCondition extends ConditionClass
{
	private String cmpValue;
	private String ePath;
	
	public SmallerThanCondition(IfStepType.Condition.SmallerThan objSmallerThan) throws ProcessXMLDataException
	{
		processXMLObject(objSmallerThan);
	}

	@Override
	public ConditionValue getConditionValue(DataObjectHandler dataObjHandler)
	{
		// Stays true unless a type branch finds the value above the bound; an unrecognised type
		// leaves it true, giving FalseCondition.
		boolean isOver = true;

		try
		{
			//得到element中的字段定义,获取字段的现在值
			Field fld = dataObjHandler.getFieldObject(ePath);
			String typeStr = fld.getType();
			String strValue = dataObjHandler.getFieldValue(ePath);                       
			// A non-numeric cmpValue containing a dot is read as a field path and replaced by that
			// field's value for this call only; the field keeps the path for later calls.
			String cmpValue = this.cmpValue;
			if(!Strings.isNumeric(cmpValue))
				if(cmpValue.indexOf(".")!=-1)
					cmpValue = dataObjHandler.getFieldValue(cmpValue);
			
			// Null or empty field values never satisfy the condition.
			if(strValue != null && (!strValue.equals("")))
			{
				//针对字段定义的类型进行判断是否比cmpValue还要大
				if(typeStr.trim().compareToIgnoreCase("int") == 0)
				{
					// A non-integer value or bound throws NumberFormatException, which this method
					// does not catch.
					Integer val = Integer.valueOf(strValue);
					Integer max = Integer.valueOf(cmpValue);
					// Example: value 7 and bound "5" give 7>5, so isOver becomes false and
					// TrueCondition is returned; a value equal to the bound does not satisfy the
					// condition.
					if(val > max )
					{
						isOver = false;
					}
				}
				else
				{
					if(typeStr.trim().compareToIgnoreCase("float") == 0)
					{					
						Float val = Float.valueOf(strValue);
						Float max = Float.valueOf(cmpValue);
						if(val > max)
						{
							isOver = false;
						}
					}
					else
					{
						if(typeStr.trim().compareToIgnoreCase("date") == 0)
						{
							try
							{							
								SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
								Date dateMax,dateVal;
								if(cmpValue == null)
									dateMax = null;
								else
								{
									if(cmpValue.trim() == "")
										dateMax = null;
									else
										dateMax = df.parse(cmpValue);
								}
								dateVal = df.parse(strValue);
								if(dateVal.compareTo(dateMax) > 0)
								{
									isOver = false;
								}
							}
							catch(Exception ex)
							{
								// Any exception in the date branch is printed and leaves isOver
								// true, so the result is FalseCondition.
								ex.printStackTrace();
							}
						}
						else
						{
							if(typeStr.trim().compareToIgnoreCase("varchar") == 0)
							{
								// For varchar the bound is a maximum length: "abcdef" against "5"
								// has length 6>5 and satisfies the condition.
								Integer max = Integer.valueOf(cmpValue);
								if(strValue != null)
								{
									if(strValue.length() > max )
									{
										isOver = false;
									}
								}
							}	
						}
					}
				}
				//根据最终的结果判断是否进行操作
				if(isOver==false)
				{
					return new TrueCondition();
				}
				else
					return new FalseCondition();
			}
			else
			{
				return new FalseCondition();
			}
		}
		catch(DataObjectHandlerException ex)
		{
			// Only handler read errors map to ErrorCondition.
			return new ErrorCondition();
		}
	}
	
	/**
	 * Runs once from the constructor; the bound is stored raw and resolved only at evaluation.
	 */
	private void processXMLObject(IfStepType.Condition.SmallerThan objSmallerThans) throws ProcessXMLDataException
	{
		ePath = VarListProcess.getVarValue(objSmallerThans.getFieldName());
		cmpValue = objSmallerThans.getValue2();
	}
}
