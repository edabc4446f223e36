/*
 * Compares a field's value with a configured bound and returns True when the value falls below it,
 * so the condition flags values under a minimum. The comparison depends on the field's declared
 * type. Int and float compare numerically, and date parses both sides as yyyy/MM/dd. Varchar
 * compares the string's length with the bound read as an integer.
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

public class LargerThanCondition extends ConditionClass
{
	private String cmpValue;
	private String ePath;
	
	public LargerThanCondition(IfStepType.Condition.LargerThan objLargerThan) throws ProcessXMLDataException
	{
		processXMLObject(objLargerThan);
	}

	@Override
	public ConditionValue getConditionValue(DataObjectHandler dataObjHandler)
	{
		// Stays true unless a type branch finds the value below the bound; an unrecognised type
		// leaves it true, giving FalseCondition.
		boolean isOver = true;

		try
		{
			//得到element中的字段定义,获取字段的现在值
			Field fld = dataObjHandler.getFieldObject(ePath);
			String typeStr = fld.getType();
			String strValue = dataObjHandler.getFieldValue(ePath);                       
			// A non-numeric cmpValue containing a dot is read as a field path and replaced by that
			// field's value; only a local copy is replaced, so each call resolves the path again.
			String cmpValue = this.cmpValue;
			if(!Strings.isNumeric(cmpValue))
				if(cmpValue.indexOf(".")!=-1)
					cmpValue = dataObjHandler.getFieldValue(cmpValue);
			
			// Null or empty field values never satisfy the condition.
			if(strValue != null && (!strValue.equals("")))
			{
				//针对字段定义的类型进行判断是否比cmpValue还要小
				if(typeStr.trim().compareToIgnoreCase("int") == 0)
				{
					// A non-integer value or bound throws NumberFormatException, which this method
					// does not catch.
					Integer val = Integer.valueOf(strValue);
					Integer min = Integer.valueOf(cmpValue);
					// Example: value 3 and bound "5" give 3<5, so isOver becomes false and
					// TrueCondition is returned; a value equal to the bound does not satisfy the
					// condition.
					if(val < min )
					{
						isOver = false;
					}
				}
				else
				{
					if(typeStr.trim().compareToIgnoreCase("float") == 0)
					{					
						Float val = Float.valueOf(strValue);
						Float min = Float.valueOf(cmpValue);
						if(val < min)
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
								Date dateMin,dateVal;
								if(cmpValue == null)
									dateMin = null;
								else
								{
									if(cmpValue.trim() == "")
										dateMin = null;
									else
										dateMin = df.parse(cmpValue);
								}
								dateVal = df.parse(strValue);
								if(dateVal.compareTo(dateMin) < 0)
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
								// For varchar the bound is a minimum length: "abc" against "5" has
								// length 3<5 and satisfies the condition.
								Integer min = Integer.valueOf(cmpValue);
								if(strValue != null)
								{
									if(strValue.length() < min )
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
	private void processXMLObject(IfStepType.Condition.LargerThan objLargerThans) throws ProcessXMLDataException
	{
		ePath = VarListProcess.getVarValue(objLargerThans.getFieldName());
		cmpValue = objLargerThans.getValue2();
	}
}
