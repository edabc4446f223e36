/*
 * Writes the ring's points as given, after the geometry options; the ring closes only if the list
 * repeats its first point.
 */
package com.drariria.gis.kml;

import java.util.List;

/**
 * A closed line, the boundary of a Polygon.
 */
public class LinearRing extends Geometry {

	private List<Point> coordinates;

	public void setCoordinates(List<Point> coordinates) {
		this.coordinates = coordinates;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "LinearRing");
		writeGeometry(out);
		coordinates(out, coordinates);
		out.append("</LinearRing>");
	}
}
