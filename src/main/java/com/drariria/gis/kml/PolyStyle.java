package com.drariria.gis.kml;

/**
 * Style of areas: a color fill, or an image fill (imageUrl) drawn in a fore color.
 */
public class PolyStyle extends ColorStyle {

	/**
	 * Boxed, so fill is left out until set. Once set it is written as 1 or 0.
	 */
	private Boolean fill;
	private String imageUrl;
	private String foreColor;

	public void setFill(boolean fill) {
		this.fill = fill;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "PolyStyle");
		writeColor(out);
		element(out, "fill", fill);
		element(out, "imageUrl", imageUrl);
		element(out, "foreColor", foreColor);
		out.append("</PolyStyle>");
	}
}
