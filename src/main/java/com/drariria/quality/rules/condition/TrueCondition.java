/*
 * Result telling the caller that the condition held.
 */
package com.drariria.quality.rules.condition;

public class TrueCondition extends ConditionValue
{
	public TrueCondition()
	{
	}
}
