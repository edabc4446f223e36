/*
 * Root type for condition results, which carry meaning only through their subclass.
 */
package com.drariria.quality.rules.condition;

public abstract class ConditionValue
{
	public ConditionValue() 
	{
	}
}
