package com.alritro.utils;

/**
 * The object is BorderType
 */
public enum BorderType {
	/**
	 * Draw border on All
	 */
	ALL,
	/**
	 * Draw border on Bottom
	 */
	BOTTOM,
	/**
	 * Draw border on Top
	 */
	TOP,
	/**
	 * Draw border on Right
	 */
	RIGHT,
	/**
	 * Draw border on Left
	 */
	LEFT
}
