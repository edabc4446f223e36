package com.drariria.gis.kml;

import java.io.IOException;
import java.io.Writer;

/**
 * A KML document: one top feature (usually a Document) written by createKml.
 */
public class Kml {

	private Feature feature;

	public void setFeature(Feature feature) {
		this.feature = feature;
	}

	/** Writes the whole document as KML 2.2 and flushes the writer; it does not close it. */
	public void createKml(Writer out) throws IOException {
		// The document is built in memory first, so the writer gets it in a single write.
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
		// Without a feature the output is an empty kml root.
		if (feature != null) {
			feature.write(sb);
		}
		sb.append("</kml>");
		out.write(sb.toString());
		out.flush();
	}
}
