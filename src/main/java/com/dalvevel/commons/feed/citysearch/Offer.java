/*
 * Mutable bean for an offer; CSListing.toJSON writes all five fields under the same names.
 */
package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;

public class Offer implements Serializable {
	private static final long serialVersionUID = 7707441925402432185L;

	private String description;
	private String name;
	private String url;
	/**
	 * A plain string; this class imposes no date format.
	 */
	private String expirationDate;
	private String text;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
