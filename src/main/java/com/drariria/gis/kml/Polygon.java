/*
 * Writes a Polygon: geometry options, then the outer ring wrapped in outerBoundaryIs, then each
 * inner ring in its own innerBoundaryIs.
 */
package com.drariria.gis.kml;

import java.util.List;

/**
 * An area: one outer boundary and any number of inner boundaries (holes).
 */
public class Polygon extends Geometry {

	private LinearRing outerBoundary;
	private List<LinearRing> innerBoundaries;

	public void setOuterBoundary(LinearRing outerBoundary) {
		this.outerBoundary = outerBoundary;
	}

	public void setInnerBoundaries(List<LinearRing> innerBoundaries) {
		this.innerBoundaries = innerBoundaries;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "Polygon");
		writeGeometry(out);
		// Either boundary may be unset; a missing one writes no wrapper element at all.
		if (outerBoundary != null) {
			out.append("<outerBoundaryIs>");
			outerBoundary.write(out);
			out.append("</outerBoundaryIs>");
		}
		if (innerBoundaries != null) {
			// Inner rings keep their list order, one wrapper per ring.
			for (LinearRing ring : innerBoundaries) {
				out.append("<innerBoundaryIs>");
				ring.write(out);
				out.append("</innerBoundaryIs>");
			}
		}
		out.append("</Polygon>");
	}
}
