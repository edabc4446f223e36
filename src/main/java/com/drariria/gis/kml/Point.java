package com.drariria.gis.kml;

/**
 * A position, longitude first. Also used as the coordinates of lines and rings.
 */
public class Point extends Geometry {

	private double longitude;
	private double latitude;

	public Point(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	void tuple(StringBuilder out) {
		// Longitude comes first, as in KML, and doubles print in Java's form, e.g. 12.5,41.9.
		out.append(longitude).append(',').append(latitude);
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "Point");
		writeGeometry(out);
		out.append("<coordinates>");
		tuple(out);
		out.append("</coordinates></Point>");
	}
}
