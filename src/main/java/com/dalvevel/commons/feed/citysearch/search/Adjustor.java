/*
 * Combines a match's score with a boost value into one adjusted score.
 */
package com.dalvevel.commons.feed.citysearch.search;

public interface Adjustor {

	public float adjust(float original, float boost);
}
