/*
 * Holds one page of listings together with the page number, page size and total hit count. Each
 * value is plain mutable state that the caller sets, and the class is Serializable so a whole
 * result can be serialized.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of listings and the total count of hits.
 */
public class SearchResult implements Serializable {
	private static final long serialVersionUID = -1406451796213540914L;

	/**
	 * Starts as an empty list, so pois() on a new or nullResult() instance returns an empty list
	 * rather than null, until setPois replaces it.
	 */
	private List<CSListing> pois = new ArrayList<CSListing>();
	private int totalItems;
	private int page;
	private int itemsPerPage;

	/**
	 * An empty result: no listings, total 0.
	 */
	public static SearchResult nullResult() {
		return new SearchResult();
	}

	/**
	 * Returns the held list itself, so a caller's changes show up in this result.
	 */
	public List<CSListing> pois() {
		return pois;
	}

	public void setPois(List<CSListing> pois) {
		this.pois = pois;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}
}
