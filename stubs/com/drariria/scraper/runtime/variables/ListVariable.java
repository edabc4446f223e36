package com.drariria.scraper.runtime.variables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Web-Harvest's ListVariable (the scraping engine is served by no registry): a list
 * of variables; other objects put in are wrapped as NodeVariable. Its text is the items' texts
 * joined.
 */
public class ListVariable extends Variable {
	private final List<Variable> list = new ArrayList<Variable>();

	public ListVariable() {
	}

	public ListVariable(List items) {
		if (items != null) {
			for (Object item : items) {
				if (item instanceof Variable)
					list.add((Variable) item);
				else if (item != null)
					list.add(new NodeVariable(item));
			}
		}
	}

	public void addVariable(Variable variable) {
		if (variable instanceof ListVariable)
			list.addAll(((ListVariable) variable).list);
		else if (variable != null && !variable.isEmpty())
			list.add(variable);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Variable v : list)
			sb.append(v.toString());
		return sb.toString();
	}

	public String toString(String charset) {
		StringBuilder sb = new StringBuilder();
		for (Variable v : list)
			sb.append(v.toString(charset));
		return sb.toString();
	}

	public byte[] toBinary() {
		return toString().getBytes();
	}

	public byte[] toBinary(String charset) {
		try {
			return charset == null ? toBinary() : toString().getBytes(charset);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new com.drariria.scraper.exception.VariableException(e);
		}
	}

	public List toList() {
		return Collections.unmodifiableList(list);
	}

	public boolean isEmpty() {
		for (Variable v : list) {
			if (!v.isEmpty())
				return false;
		}
		return true;
	}

	public Object getWrappedObject() {
		return list;
	}
}
