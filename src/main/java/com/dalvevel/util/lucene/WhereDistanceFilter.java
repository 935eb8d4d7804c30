package com.dalvevel.util.lucene;

import org.apache.lucene.search.Filter;
import org.apache.lucene.spatial.tier.DistanceFilter;

/**
 * Base of the radius filters: keeps the distance of each document it lets through, keyed by the
 * index-wide doc id.
 */
public abstract class WhereDistanceFilter extends DistanceFilter {
	private static final long serialVersionUID = 1L;

	public WhereDistanceFilter(Filter startingFilter, double distance) {
		super(startingFilter, distance);
	}
}
