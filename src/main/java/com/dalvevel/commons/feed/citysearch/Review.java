/*
 * Mutable bean for one review's text fields plus four attribution values. The attribution values
 * are set together through setAttribution and read through separate getters. CSListing.toJSON
 * nests them under "attribution" when any one of them is set.
 */
package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;

/**
 * A user review or an editorial, with the source it is attributed to.
 */
public class Review implements Serializable {
	private static final long serialVersionUID = -4453906711370434640L;

	private String author;
	private String cons;
	private String date;
	/**
	 * A string that, unlike the listing rating, toJSON writes unchanged.
	 */
	private String rating;
	private String pros;
	private String title;
	private String review;
	private String source;
	private String sourceid;
	private String logo;
	private String url;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCons() {
		return cons;
	}

	public void setCons(String cons) {
		this.cons = cons;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getPros() {
		return pros;
	}

	public void setPros(String pros) {
		this.pros = pros;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	/**
	 * Overwrites all four values at once; passing nulls clears them, and toJSON then leaves out
	 * the attribution object.
	 */
	public void setAttribution(String source, String sourceid, String logo, String url) {
		this.source = source;
		this.sourceid = sourceid;
		this.logo = logo;
		this.url = url;
	}

	public String getSource() {
		return source;
	}

	public String getSourceid() {
		return sourceid;
	}

	public String getLogo() {
		return logo;
	}

	public String getUrl() {
		return url;
	}
}
