/*
 * Result telling the caller that the condition did not hold.
 */
package com.drariria.quality.rules.condition;

public class FalseCondition extends ConditionValue
{
	public FalseCondition()
	{
		super();
	}
}
