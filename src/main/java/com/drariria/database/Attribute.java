/*
 * Describes a typed, named column attribute with a value and ids, chained to a following attribute
 * through next().
 */
package com.drariria.database;

import com.drariria.util.OneWayChain;

import java.io.Serializable;

public interface Attribute extends OneWayChain, Serializable {
	public DataType getDataType();

	public String getValue();

	public String getName();

	public String getColumnId();

	/**
	 * 获得列属性的唯一内部id
	 * 
	 * @return
	 */
	public String getCombinedId();

	@Override
	public Attribute next();
}
