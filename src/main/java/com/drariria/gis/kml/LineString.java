/*
 * Writes a LineString element: the open tag with any id, the shared geometry options, then the
 * points as one coordinates list.
 */
package com.drariria.gis.kml;

import java.util.List;

public class LineString extends Geometry {

	private List<Point> coordinates;

	public void setCoordinates(List<Point> coordinates) {
		this.coordinates = coordinates;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "LineString");
		writeGeometry(out);
		coordinates(out, coordinates);
		out.append("</LineString>");
	}
}
