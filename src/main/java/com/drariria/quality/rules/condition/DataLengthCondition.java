/*
 * Checks a field value's string length against a configured threshold, with the direction of the
 * comparison chosen by a flag read from the XML step.
 */
package com.drariria.quality.rules.condition;

import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.variablelist.VarListProcess;
import com.drariria.quality.schema.IfStepType;

public class DataLengthCondition extends ConditionClass
{
	private String ePath;
	private int length;
	/**
	 * When true, lengths at or above length satisfy the condition; when false, only lengths below
	 * it do.
	 */
	private boolean isMore;
	
	public DataLengthCondition(IfStepType.Condition.DataLength objDataLength) throws ProcessXMLDataException
	{
		processXMLObject(objDataLength);
	}

	@Override
	public ConditionValue getConditionValue(DataObjectHandler dataObjHandler)
	{
		try
		{
			String strValue = dataObjHandler.getFieldValue(ePath);
			if(strValue != null)
			{
				// Example with length 5 and value "abcd": 4>=5 is false, so isMore true yields
				// FalseCondition and isMore false yields TrueCondition.
				if((strValue.length()>=length) == isMore)
					return new TrueCondition();
				else
					return new FalseCondition();
			}
			else
			{
				// A missing value never satisfies the condition, whatever isMore says.
				return new FalseCondition();
			}
		}
		catch(DataObjectHandlerException ex)
		{
			return new ErrorCondition();
		}
	}
	
	private void processXMLObject(IfStepType.Condition.DataLength objDataLength) throws ProcessXMLDataException
	{
		ePath = VarListProcess.getVarValue(objDataLength.getFieldName());
		length = objDataLength.getLen();
		isMore = objDataLength.isMore();
	}
}
