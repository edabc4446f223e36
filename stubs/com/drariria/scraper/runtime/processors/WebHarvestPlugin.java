package com.drariria.scraper.runtime.processors;

import com.drariria.scraper.runtime.Scraper;
import com.drariria.scraper.runtime.ScraperContext;
import com.drariria.scraper.runtime.variables.Variable;

import org.w3c.dom.Element;

/**
 * Stand-in for Web-Harvest's plugin base (the scraping engine is served by no registry): a
 * processor for the configuration element named getName(); executeBody evaluates the element's
 * body.
 */
public abstract class WebHarvestPlugin {
	private Element element;

	public abstract String getName();

	public abstract Variable executePlugin(Scraper scraper, ScraperContext context);

	/** Called by the scraper before executePlugin with the element being run. */
	public void setElement(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public String getAttribute(String name) {
		return element.getAttribute(name);
	}

	protected Variable executeBody(Scraper scraper, ScraperContext context) {
		return scraper.executeBody(element, context);
	}
}
