/*
 * Writes a Style element that wraps whichever of its four sub-styles are set, each writing its own
 * tags.
 */
package com.drariria.gis.kml;

/**
 * A shared style, referred to from placemarks by "#" + its id; each sub-style may be null.
 */
public class Style extends KmlObject {

	private IconStyle iconStyle;
	private LabelStyle labelStyle;
	private LineStyle lineStyle;
	private PolyStyle polyStyle;

	public void setIconStyle(IconStyle iconStyle) {
		this.iconStyle = iconStyle;
	}

	public void setLabelStyle(LabelStyle labelStyle) {
		this.labelStyle = labelStyle;
	}

	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
	}

	public void setPolyStyle(PolyStyle polyStyle) {
		this.polyStyle = polyStyle;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "Style");
		// Gathering the sub-styles as KmlObject lets one loop write them in a fixed order (icon,
		// label, line, then poly) and skip any left null.
		KmlObject[] parts = { iconStyle, labelStyle, lineStyle, polyStyle };
		for (KmlObject part : parts) {
			if (part != null) {
				part.write(out);
			}
		}
		out.append("</Style>");
	}
}
