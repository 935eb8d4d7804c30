/*
 * Wraps a Lucene query so that each match's score is recombined with a per-document value through
 * a pluggable Adjustor. makeNumRecsIntAdjustmentQuery reads that value from an integer field. Two
 * adjustors are given: one scales the score by tanh of the value, the other multiplies the two
 * directly. The score provider that Lucene obtains per reader and the overridden customScore both
 * delegate to the adjustor passed at construction.
 */
package com.dalvevel.commons.feed.citysearch.search;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.function.CustomScoreProvider;
import org.apache.lucene.search.function.CustomScoreQuery;
import org.apache.lucene.search.function.FieldScoreQuery;
import org.apache.lucene.search.function.ValueSourceQuery;

/**
 * 
 * Modifies the score of the underlying query 
 * by some computational transformation eg. tanh
 * of a value from an indexed field (eg. a number, like number of reviews)
 */
public class NumRecsAdjustmentQuery extends CustomScoreQuery {

	public static class TanhAdjustor implements Adjustor {

		public float adjust(float original, float boost) {
			// tanh saturates toward 1, so a value of 0 zeroes the score, 1 keeps about 0.76 of it
			// and 3 about 0.995. Large counts add almost nothing.
			return (float) (Math.tanh(boost) * original);
		}
	}
	
	public static class MultAdjustor implements Adjustor {

		public float adjust(float original, float boost) {
			return boost * original;
		}
	}
	
	
	private static class NumRecsAdjustmentScoreProvider extends CustomScoreProvider {
		Adjustor adjustor_;

		public NumRecsAdjustmentScoreProvider(IndexReader reader, Adjustor adj) {
			super(reader);
			adjustor_ = adj;
		}
		
		public float customScore(int doc, float subQueryScore, float valSrcScore) throws IOException {
			return adjustor_.adjust(subQueryScore, valSrcScore);
		}
	}
	
	private static final long serialVersionUID = -8426908737115826365L;
	
	Adjustor adjustor_;
	
	@Override
	public float customScore(int doc, float subQueryScore, float valSrcScore) {
		return adjustor_.adjust(subQueryScore, valSrcScore);
	}
		
	
	/**
	 * FieldScoreQuery supplies the named field's value, read as an int, as the valSrcScore passed
	 * to the adjustor.
	 */
	public static NumRecsAdjustmentQuery makeNumRecsIntAdjustmentQuery(Query q, String fieldName, Adjustor adj) {
		return new NumRecsAdjustmentQuery(q, new FieldScoreQuery(fieldName, FieldScoreQuery.Type.INT), adj);	
	}

	public NumRecsAdjustmentQuery(Query subQuery, ValueSourceQuery valSrcQuery, Adjustor adj) {
		super(subQuery, valSrcQuery);
		adjustor_ = adj;
	}
	 
	protected CustomScoreProvider getCustomScoreProvider(final IndexReader reader) throws IOException {
		return new NumRecsAdjustmentScoreProvider(reader,adjustor_);
	}

}
