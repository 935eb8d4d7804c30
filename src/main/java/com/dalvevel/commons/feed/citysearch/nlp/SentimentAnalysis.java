package com.dalvevel.commons.feed.citysearch.nlp;

public class SentimentAnalysis {
	private SentimentAnalysis() {
	}

	/**
	 * Removes every occurrence of toRemove from all and returns the trimmed text.
	 */
	public static String removeString(StringBuilder all, String toRemove) {
		int idx;
		while (toRemove.length() > 0 && (idx = all.indexOf(toRemove)) > -1) {
			all.delete(idx, idx + toRemove.length());
		}
		return all.toString().trim();
	}
}
