package com.drariria.gis.kml;

/** KML colorMode values, written by their names. */
public enum ColorModeEnum {
	/**
	 * The constant names are the KML text itself, so renaming one changes the written output.
	 */
	normal, random
}
