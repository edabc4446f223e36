/*
 * Page content buffer that only passes its indent depth to the shared parent.
 */
package com.alritro.xhtml.extension;

/**
 * The object is XHTMLPageBodyContentBody
 */
public class XHTMLPageBodyContentBody extends XHTMLPageContentBuffer {

	public XHTMLPageBodyContentBody(int indentDepth) {
		super(indentDepth);
	}

}
