package com.drariria.gis.kml;

/**
 * Common part of Document and Placemark. The description is written as it is given, not escaped:
 * callers put already-escaped markup into it so that it stays text in the KML.
 */
public abstract class Feature extends KmlObject {

	private String name;
	private String description;
	private String styleUrl;

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStyleUrl(String styleUrl) {
		this.styleUrl = styleUrl;
	}

	protected void writeFeature(StringBuilder out) {
		element(out, "name", name);
		if (description != null) {
			// Written only when set, and appended directly rather than through element, so any
			// escaping is the caller's duty.
			out.append("<description>").append(description).append("</description>");
		}
		element(out, "styleUrl", styleUrl);
	}
}
