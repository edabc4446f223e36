/*
 * Static helpers that append one name:value; style declaration to a StringBuilder and return that
 * same builder for chaining.
 */
package com.alritro.xhtml.extension;

/**
 * The object is XHTMLUtil
 */
public class XHTMLUtil {

	public static StringBuilder addHTMLStyle(StringBuilder htmlStyle, String styleName, String styleValue) {
		htmlStyle.append(styleName);
		htmlStyle.append(':');
		htmlStyle.append(styleValue);
		htmlStyle.append(';');
		return htmlStyle;
	}

	/**
	 * String.valueOf renders 2f as 2.0 and 1.5f as 1.5.
	 */
	public static StringBuilder addHTMLStyle(StringBuilder htmlStyle, String styleName, float styleValue) {
		return addHTMLStyle(htmlStyle, styleName, String.valueOf(styleValue));
	}
}
