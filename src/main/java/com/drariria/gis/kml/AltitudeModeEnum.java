package com.drariria.gis.kml;

/** KML altitudeMode values, written by their names. */
public enum AltitudeModeEnum {
	/**
	 * The constant names are the KML text itself, so renaming one changes the written output.
	 */
	clampToGround, relativeToGround, absolute
}
