package com.drariria.gis.kml;

/**
 * Style of point markers: an icon image (href with the x, y, w, h of the part to show) or, for
 * drawn markers, a marker type with a color; optionally a 3D model and the minimum pixel size.
 */
public class IconStyle extends ColorStyle {

	/**
	 * Boxed so that each value left unset is omitted from the output.
	 */
	private Double scale;
	private String iconHref;
	private Double x;
	private Double y;
	private Double w;
	private Double h;
	private String type;
	private String modelHref;
	private Integer minPixel;

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setIconHref(String iconHref) {
		this.iconHref = iconHref;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setW(double w) {
		this.w = w;
	}

	public void setH(double h) {
		this.h = h;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setModelHref(String modelHref) {
		this.modelHref = modelHref;
	}

	public void setMinPixel(int minPixel) {
		this.minPixel = minPixel;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "IconStyle");
		writeColor(out);
		element(out, "scale", scale);
		// The Icon element is written only when at least one of its parts is set, so it never
		// appears empty. It may lack an href when only x, y, w or h are given.
		if (iconHref != null || x != null || y != null || w != null || h != null) {
			out.append("<Icon>");
			element(out, "href", iconHref);
			element(out, "x", x);
			element(out, "y", y);
			element(out, "w", w);
			element(out, "h", h);
			out.append("</Icon>");
		}
		element(out, "type", type);
		element(out, "modelHref", modelHref);
		element(out, "minPixel", minPixel);
		out.append("</IconStyle>");
	}
}
