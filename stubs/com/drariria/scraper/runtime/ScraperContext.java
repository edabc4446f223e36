package com.drariria.scraper.runtime;

import com.drariria.scraper.runtime.variables.ListVariable;
import com.drariria.scraper.runtime.variables.NodeVariable;
import com.drariria.scraper.runtime.variables.Variable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Web-Harvest's ScraperContext (the scraping engine is served by no registry): the
 * scraper's variables by name; values set are kept as Variables (lists as ListVariable, other
 * objects as NodeVariable).
 */
public class ScraperContext {
	private final Map<String, Variable> vars = new ConcurrentHashMap<String, Variable>();

	public void setVar(String name, Object value) {
		if (value == null)
			vars.remove(name);
		else
			vars.put(name, toVariable(value));
	}

	/** The variable, or null when none is set under this name. */
	public Variable get(String name) {
		return vars.get(name);
	}

	public Variable getVar(String name) {
		return vars.get(name);
	}

	public Map<String, Variable> getVars() {
		return vars;
	}

	static Variable toVariable(Object value) {
		if (value instanceof Variable)
			return (Variable) value;
		if (value instanceof List)
			return new ListVariable((List) value);
		return new NodeVariable(value);
	}
}
