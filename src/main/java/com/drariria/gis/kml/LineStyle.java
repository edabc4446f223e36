/*
 * Writes a LineStyle: the inherited color settings, then the line width, which is left out while
 * unset.
 */
package com.drariria.gis.kml;

public class LineStyle extends ColorStyle {

	private Double width;

	public void setWidth(double width) {
		this.width = width;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "LineStyle");
		writeColor(out);
		element(out, "width", width);
		out.append("</LineStyle>");
	}
}
