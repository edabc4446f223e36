package com.drariria.gis.kml;

/**
 * Common part of the icon, label, line and polygon styles. The color is KML's aabbggrr hex text.
 */
public abstract class ColorStyle extends KmlObject {

	private String color;
	private ColorModeEnum colorMode;

	public void setColor(String color) {
		this.color = color;
	}

	public void setColorMode(ColorModeEnum colorMode) {
		this.colorMode = colorMode;
	}

	protected void writeColor(StringBuilder out) {
		// color is written before colorMode, the order the KML schema gives.
		element(out, "color", color);
		element(out, "colorMode", colorMode);
	}
}
