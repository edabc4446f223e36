package com.drariria.gis.kml;

/**
 * Base of every KML element that can carry an id. Each element writes itself as KML 2.2 text;
 * elements whose value is null are left out.
 */
public abstract class KmlObject {

	private String id;

	public void setId(String id) {
		this.id = id;
	}

	/** Writes this element, with its tag, to out. */
	protected abstract void write(StringBuilder out);

	/** The opening tag, with the id attribute when one is set. */
	protected void open(StringBuilder out, String tag) {
		out.append('<').append(tag);
		// The id is escaped like element text, since a bare quote would end the attribute.
		if (id != null) {
			out.append(" id=\"").append(escape(id)).append('"');
		}
		out.append('>');
	}

	protected static void element(StringBuilder out, String tag, Object value) {
		// A null value writes nothing, not even an empty tag.
		if (value != null) {
			out.append('<').append(tag).append('>').append(escape(value.toString())).append("</").append(tag).append('>');
		}
	}

	/** KML writes booleans as 0 and 1. */
	protected static void element(StringBuilder out, String tag, Boolean value) {
		if (value != null) {
			element(out, tag, value.booleanValue() ? "1" : "0");
		}
	}

	/**
	 * Escapes the four characters that matter in element text and in double-quoted attributes.
	 * Apostrophes pass through unchanged.
	 */
	protected static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
