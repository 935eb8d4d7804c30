/*
 * The comparator caches the distance of each hit the collector keeps in a slot array sized by
 * numHits. It asks the filter for each distance, keyed by the segment doc plus docBase, so only
 * documents the filter recorded get a real value.
 */
package com.dalvevel.util.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldComparator;
import org.apache.lucene.search.FieldComparatorSource;

/**
 * Sorts hits by ascending distance from the point of a WhereDistanceFilter. Hits with no distance,
 * or any hit when the filter is null, sort after those with one.
 */
public class WhereDistanceFieldComparatorSource extends FieldComparatorSource {
	private static final long serialVersionUID = 1L;

	private final WhereDistanceFilter distanceFilter;

	public WhereDistanceFieldComparatorSource(WhereDistanceFilter distanceFilter) {
		this.distanceFilter = distanceFilter;
	}

	@Override
	public FieldComparator newComparator(String fieldname, int numHits, int sortPos, boolean reversed)
			throws IOException {
		// fieldname and sortPos are not used; numHits only sizes the slot array.
		return new DistanceComparator(numHits);
	}

	private class DistanceComparator extends FieldComparator {
		private final double[] values;
		private double bottom;
		/**
		 * Set by setNextReader for each segment, so distance(doc) turns a segment-local doc into
		 * the index-wide id the filter keys on; for example, doc 5 in a segment starting at 1000
		 * looks up 1005.
		 */
		private int docBase;

		DistanceComparator(int numHits) {
			values = new double[numHits];
		}

		private double distance(int doc) {
			Double d = (distanceFilter == null) ? null : distanceFilter.getDistance(docBase + doc);
			return (d == null) ? Double.MAX_VALUE : d.doubleValue();
		}

		@Override
		public int compare(int slot1, int slot2) {
			return Double.compare(values[slot1], values[slot2]);
		}

		@Override
		public int compareBottom(int doc) {
			// A negative result means the new doc is farther than the weakest kept hit, so it
			// cannot enter the queue.
			return Double.compare(bottom, distance(doc));
		}

		@Override
		public void copy(int slot, int doc) {
			values[slot] = distance(doc);
		}

		@Override
		public void setBottom(int slot) {
			bottom = values[slot];
		}

		@Override
		public void setNextReader(IndexReader reader, int docBase) {
			this.docBase = docBase;
		}

		@Override
		public Comparable<Double> value(int slot) {
			return Double.valueOf(values[slot]);
		}
	}
}
