package com.alritro.xhtml.extension;

/**
 * The object is XHTMLPageContentBuffer: a part of an XHTML page kept as text, each tag written on
 * its own line indented by the depth the part sits at in the page.
 */
public class XHTMLPageContentBuffer {

	protected final StringBuilder buffer = new StringBuilder();

	protected int indentDepth;

	public XHTMLPageContentBuffer(int indentDepth) {
		this.indentDepth = indentDepth;
	}

	/**
	 * Writes the closing tag of the named element one level up from the current depth.
	 */
	public void endElement(String name) {
		// The depth never goes below zero, so an unmatched end tag at the top level is written
		// with no indent.
		if (indentDepth > 0) {
			indentDepth--;
		}
		for (int i = 0; i < indentDepth; i++) {
			buffer.append('\t');
		}
		buffer.append("</").append(name).append(">\n");
	}

	@Override
	public String toString() {
		return buffer.toString();
	}
}
