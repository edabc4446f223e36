/*
 * Result returned when reading field data throws DataObjectHandlerException.
 */
package com.drariria.quality.rules.condition;

public class ErrorCondition extends ConditionValue
{
	public ErrorCondition()
	{
	}
	
}
