package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;

/**
 * A term of a listing's text and how strongly it stands out.
 */
public class TermFreq implements Serializable {
	private static final long serialVersionUID = -3055958264117461540L;

	private String term;
	private int magnitude;

	public TermFreq(String term, int magnitude) {
		this.term = term;
		this.magnitude = magnitude;
	}

	public String getTerm() {
		return term;
	}

	public int getMagnitude() {
		return magnitude;
	}
}
