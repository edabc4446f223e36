package com.drariria.scraper.definition;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for Web-Harvest's ScraperConfiguration (the scraping engine is served by no registry):
 * the parsed &lt;config&gt; document of a scraper and its charset (attribute charset, UTF-8 by
 * default).
 */
public class ScraperConfiguration {
	private final Element root;
	private final String charset;

	public ScraperConfiguration(InputSource in) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = f.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Malformed scraper configuration: " + e.getMessage(), e);
		}
		String cs = root.getAttribute("charset");
		charset = cs.length() == 0 ? "UTF-8" : cs;
	}

	public Element getRootElement() {
		return root;
	}

	public String getCharset() {
		return charset;
	}
}
