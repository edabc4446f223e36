/*
 * Writes a Placemark: the common feature content first, then its single geometry, which may be
 * absent.
 */
package com.drariria.gis.kml;

/**
 * A feature with one geometry.
 */
public class Placemark extends Feature {

	private Geometry geometry;

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "Placemark");
		writeFeature(out);
		if (geometry != null) {
			geometry.write(out);
		}
		out.append("</Placemark>");
	}
}
