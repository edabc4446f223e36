/*
 * Footer page buffer that only passes its indent depth to the shared parent.
 */
package com.alritro.xhtml.extension;

/**
 * The object is XHTMLPageBodyContentFooter
 */
public class XHTMLPageBodyContentFooter extends XHTMLPageContentBuffer {

	public XHTMLPageBodyContentFooter(int indentDepth) {
		super(indentDepth);
	}

}
