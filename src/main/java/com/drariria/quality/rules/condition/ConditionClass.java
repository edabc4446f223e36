/*
 * Base rule condition whose default getConditionValue returns null rather than a result.
 */
package com.drariria.quality.rules.condition;

import com.drariria.quality.rules.data.DataObjectHandler;

public abstract class ConditionClass
{
	public ConditionValue getConditionValue(DataObjectHandler dataObjHandler)
	{
		return null;
	}
}
