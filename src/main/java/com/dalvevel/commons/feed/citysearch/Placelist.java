/*
 * Holds a named list of places with a URL and a place count. The places list starts empty and
 * grows through add and addAll, while placeCount is set separately and is not tied to the list's
 * size.
 */
package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user list of places.
 */
public class Placelist implements Serializable {
	private static final long serialVersionUID = -6514512418738245016L;

	private String name;
	private String description;
	private String listUrl;
	private int placeCount;
	/**
	 * Created here, so it is never null; places() returns this same list, so callers can change it
	 * directly.
	 */
	private List<CSListing> places = new ArrayList<CSListing>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getListUrl() {
		return listUrl;
	}

	public void setListUrl(String listUrl) {
		this.listUrl = listUrl;
	}

	public int getPlaceCount() {
		return placeCount;
	}

	public void setPlaceCount(int placeCount) {
		this.placeCount = placeCount;
	}

	public void add(CSListing poi) {
		places.add(poi);
	}

	public void addAll(List<CSListing> pois) {
		places.addAll(pois);
	}

	public List<CSListing> places() {
		return places;
	}
}
