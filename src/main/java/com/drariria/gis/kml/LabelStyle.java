package com.drariria.gis.kml;

/**
 * Style of feature names: color and scale as in KML, plus the font, its size and its style.
 */
public class LabelStyle extends ColorStyle {

	private Double scale;
	private String font;
	private Integer fontSize;
	private String fontStyle;

	public LabelStyle() {
	}

	/**
	 * Sets every field at once. The primitive scale and fontSize can't be null here, so they are
	 * always written.
	 */
	public LabelStyle(String color, ColorModeEnum colorMode, double scale, String font, int fontSize, String fontStyle) {
		setColor(color);
		setColorMode(colorMode);
		this.scale = scale;
		this.font = font;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "LabelStyle");
		writeColor(out);
		element(out, "scale", scale);
		element(out, "font", font);
		element(out, "fontSize", fontSize);
		element(out, "fontStyle", fontStyle);
		out.append("</LabelStyle>");
	}
}
