/*
 * Holds the string names of variable types; TYPE_DEFAULT is the same value as TYPE_TEXT, so
 * comparing against either matches text variables.
 */
package com.drariria.scraper.runtime.variables;

/**
 * Enumeration of possible variable types in web-harvest.
 */
public class Types {

	public static final String TYPE_EMPTY = "empty";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_XML = "xml";
    public static final String TYPE_BINARY = "binary";
    public static final String TYPE_LIST = "list";

    public static final String TYPE_DEFAULT = TYPE_TEXT;
}
