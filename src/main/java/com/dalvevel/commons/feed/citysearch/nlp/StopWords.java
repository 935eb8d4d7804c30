package com.dalvevel.commons.feed.citysearch.nlp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lower-case word lists that Phrases skips or treats as links.
 */
public class StopWords {
	public static final Set<String> englishStopWords = new HashSet<String>(Arrays.asList("a", "an", "and", "are",
			"as", "at", "be", "but", "by", "for", "if", "in", "into", "is", "it", "no", "not", "of", "on", "or",
			"such", "that", "the", "their", "then", "there", "these", "they", "this", "to", "was", "will", "with"));

	/**
	 * The forms of "to be".
	 */
	public static final Set<String> toBeWords = new HashSet<String>(Arrays.asList("be", "am", "is", "are", "was",
			"were", "been", "being"));

	private StopWords() {
	}
}
