/*
 * Mutable bean for the street, city, state, zip, latitude and longitude that CSListing.toJSON and
 * the index document code read.
 */
package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;

/**
 * Street address and coordinates of a listing.
 */
public class Location implements Serializable {
	private static final long serialVersionUID = 3712036532915862917L;

	private String address1;
	private String city;
	private String state;
	private String zip;
	/**
	 * Both coordinates default to 0.0, and the document factory treats lat and lng both at 0.0 as
	 * having no coordinates at all.
	 */
	private double lat;
	private double lng;

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
