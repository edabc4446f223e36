/*
 * Header page buffer that only passes its indent depth to the shared parent.
 */
package com.alritro.xhtml.extension;

/**
 * The object is XHTMLPageBodyContentHeader
 */
public class XHTMLPageBodyContentHeader extends XHTMLPageContentBuffer {

	public XHTMLPageBodyContentHeader(int indentDepth) {
		super(indentDepth);
	}

}
