package com.torletor.common.protocol;

import java.util.List;

/**
 * One page of a result list: the entries with their start index, the total count and the page size.
 */
public class RestfulCollection<T> {
	private List<T> entry;
	private int startIndex;
	private int totalResults;
	private int itemsPerPage;

	public RestfulCollection(List<T> entry, int startIndex, int totalResults, int itemsPerPage) {
		// Nothing ties entry.size() to itemsPerPage or totalResults; the caller keeps them
		// consistent.
		this.entry = entry;
		this.startIndex = startIndex;
		this.totalResults = totalResults;
		this.itemsPerPage = itemsPerPage;
	}

	public List<T> getEntry() {
		return entry;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getTotalResults() {
		return totalResults;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}
}
