/*
 * Mutable title and text pair, which CSListing.toJSON writes as a JSON object with those two keys.
 */
package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;

public class Tip implements Serializable {
	private static final long serialVersionUID = 1862265009367384577L;

	private String title;
	private String text;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
