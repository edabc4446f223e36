package com.drariria.gis.kml;

import java.util.List;

/**
 * Common part of Point, LineString, LinearRing and Polygon.
 */
public abstract class Geometry extends KmlObject {

	/**
	 * Boxed so that an unset flag stays null and is left out of the output instead of being
	 * written as 0.
	 */
	private Boolean extrude;
	private Boolean tessellate;
	private AltitudeModeEnum altitudeMode;

	public void setExtrude(boolean extrude) {
		this.extrude = extrude;
	}

	public void setTessellate(boolean tessellate) {
		this.tessellate = tessellate;
	}

	public void setAltitudeMode(AltitudeModeEnum altitudeMode) {
		this.altitudeMode = altitudeMode;
	}

	protected void writeGeometry(StringBuilder out) {
		element(out, "extrude", extrude);
		element(out, "tessellate", tessellate);
		element(out, "altitudeMode", altitudeMode);
	}

	/** A list of points as KML coordinates: "lon,lat" tuples separated by spaces. */
	protected static void coordinates(StringBuilder out, List<Point> points) {
		// A null list writes no coordinates element at all, while an empty list writes an empty
		// one.
		if (points == null) {
			return;
		}
		out.append("<coordinates>");
		for (int i = 0; i < points.size(); i++) {
			// Tuples are separated by single spaces only, e.g. "1.0,2.0 3.0,4.0".
			if (i > 0) {
				out.append(' ');
			}
			points.get(i).tuple(out);
		}
		out.append("</coordinates>");
	}
}
