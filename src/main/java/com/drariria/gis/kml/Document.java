/*
 * Builds a KML Document element: its own name, description and styleUrl, then each added style,
 * then each added feature, both in insertion order, so the styles precede the features.
 */
package com.drariria.gis.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * A container of shared styles and features; styles are written before the features.
 */
public class Document extends Feature {

	private final List<Style> styleSelectors = new ArrayList<Style>();
	private final List<Feature> features = new ArrayList<Feature>();

	public void addStyleSelector(Style style) {
		styleSelectors.add(style);
	}

	public void addFeature(Feature feature) {
		features.add(feature);
	}

	@Override
	protected void write(StringBuilder out) {
		open(out, "Document");
		writeFeature(out);
		for (Style s : styleSelectors) {
			s.write(out);
		}
		for (Feature f : features) {
			f.write(out);
		}
		out.append("</Document>");
	}
}
