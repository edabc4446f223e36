/*
 * Page buffer whose constructor ends the body element and then the html element, closing the page.
 */
package com.alritro.xhtml.extension;

/**
 * The object is XHTMLPageAfterBody
 */
public class XHTMLPageAfterBody extends XHTMLPageContentBuffer {

	public XHTMLPageAfterBody(int indentDepth) {
		super(indentDepth);
		super.endElement("body");
		super.endElement("html");
	}
}
