/*
 * Holds one zip-code record: names and codes as strings, coordinates as doubles, the GMT offset as
 * an int and a daylight-saving flag. Nothing is validated, and every field stays null, 0 or false
 * until its setter runs. The serialVersionUID is fixed, so serialized entries are read back across
 * builds, but changing a field's type can make those entries unreadable.
 */
package com.dalvevel.commons.feed.spatial.geocoder;

import java.io.Serializable;

/**
 * A row of the zip-code database, stored serialized in the places index.
 */
public class Place implements Serializable {
	private static final long serialVersionUID = 2957414306128226442L;

	private String zipCode;
	private String city;
	private String state;
	private String county;
	private String areaCode;
	private String cityAliasAbbreviation;
	private String cityAlias;
	private String dma;
	/**
	 * lat and lng default to 0.0, so a place whose coordinates were never set reads as 0,0 rather
	 * than as missing.
	 */
	private double lat;
	private double lng;
	/**
	 * A primitive int, so an offset of 0 cannot be told apart from one that was never set.
	 */
	private int gmtOffset;
	/**
	 * Defaults to false, so a place never given this value reads as not observing daylight saving.
	 */
	private boolean daylightSavingObserved;

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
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

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getCityAliasAbbreviation() {
		return cityAliasAbbreviation;
	}

	public void setCityAliasAbbreviation(String cityAliasAbbreviation) {
		this.cityAliasAbbreviation = cityAliasAbbreviation;
	}

	public String getCityAlias() {
		return cityAlias;
	}

	public void setCityAlias(String cityAlias) {
		this.cityAlias = cityAlias;
	}

	public String getDma() {
		return dma;
	}

	public void setDma(String dma) {
		this.dma = dma;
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

	public int getGmtOffset() {
		return gmtOffset;
	}

	public void setGmtOffset(int gmtOffset) {
		this.gmtOffset = gmtOffset;
	}

	public boolean isDaylightSavingObserved() {
		return daylightSavingObserved;
	}

	public void setDaylightSavingObserved(boolean daylightSavingObserved) {
		this.daylightSavingObserved = daylightSavingObserved;
	}
}
