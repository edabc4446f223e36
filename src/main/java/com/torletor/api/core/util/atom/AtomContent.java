/*
 * Holds one payload: a person, an activity or an arbitrary value. A map value becomes a list of
 * AtomKeyValue pairs stored in entry, and any other value is stored as is. type always starts as
 * application/xml.
 */
package com.torletor.api.core.util.atom;

import com.google.common.collect.Lists;
import com.torletor.api.opensocial.model.IActivity;
import com.torletor.api.opensocial.model.IPerson;

import java.util.List;
import java.util.Map;

public class AtomContent {
	private IPerson person;
	private IActivity activity;
	@SuppressWarnings("unused")
	private AtomAttribute type = new AtomAttribute("application/xml");
	@SuppressWarnings("unused")
	private Object entry;
	@SuppressWarnings("unused")
	private Object value;

	public AtomContent(IPerson person) {
		this.person = person;
	}

	public AtomContent(IActivity activity) {
		this.activity = activity;
	}

	public AtomContent(Object value) {
		// The static argument type picks the constructor, so a person passed as Object ends up
		// here as value.
		if (value instanceof Map) {
			Map<?, ?> entries = (Map) value;
			List<AtomKeyValue> keyValues = Lists.newArrayList();
			for (Map.Entry<?, ?> e : entries.entrySet()) {
				keyValues.add(new AtomKeyValue(e));
			}
			this.entry = keyValues;
		} else {
			this.value = value;
		}
	}
}
