/*
 * Wraps any non-null object as a feed of AtomEntry items with paging counts. Maps and
 * DataCollections give one entry per map entry, and RestfulCollections give one entry per list
 * item with their own paging values. Any other object becomes a single entry.
 */
package com.torletor.api.core.util.atom;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.torletor.common.protocol.DataCollection;
import com.torletor.common.protocol.RestfulCollection;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AtomFeed {
	private Collection<AtomEntry> entry;
	private int startIndex;
	private int totalResults;
	private int itemsPerPage;
	private String author;
	@SuppressWarnings("unused")
	private AtomLink link;

	public AtomFeed(Object obj) {
		// A null argument throws NullPointerException before any field is set.
		Preconditions.checkNotNull(obj);
		if (obj instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) obj;
			this.entry = Lists.newArrayList();
			for (Map.Entry<?, ?> item : m.entrySet()) {
				this.entry.add(new AtomEntry(item));
			}
			// For example, a map with 3 entries gives startIndex 0, totalResults 3 and
			// itemsPerPage 3.
			startIndex = 0;
			totalResults = this.entry.size();
			itemsPerPage = this.entry.size();
		} else if (obj instanceof RestfulCollection) {
			RestfulCollection<?> r = (RestfulCollection<?>) obj;
			this.entry = Lists.newArrayList();
			List<?> entryList = r.getEntry();
			for (Object item : entryList) {
				this.entry.add(new AtomEntry(item));
			}
			this.startIndex = r.getStartIndex();
			this.totalResults = r.getTotalResults();
			this.itemsPerPage = r.getItemsPerPage();
			// author and link are set only in this branch; every other branch leaves them null.
			this.author = "?";
			this.link = new AtomLink("rel", "???");
		} else if (obj instanceof DataCollection) {
			DataCollection dc = (DataCollection) obj;
			this.entry = Lists.newArrayList();
			for (Map.Entry<String, Map<String, String>> item : dc.getEntry()
					.entrySet()) {
				this.entry.add(new AtomEntry(item));
			}
			startIndex = 0;
			totalResults = this.entry.size();
			itemsPerPage = this.entry.size();
		} else {
			// The single-entry list is immutable, so entries cannot be added to it later.
			this.entry = ImmutableList.of(new AtomEntry(obj));
			this.startIndex = 0;
			this.totalResults = 1;
			this.itemsPerPage = 1;
		}
	}
}
