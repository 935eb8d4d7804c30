/*
 * Builds the one Lucene token chain the listing analyzers share, so text is split and lower-cased
 * the same way when it is indexed and when it is parsed as a query.
 */
package com.dalvevel.commons.feed.citysearch.search;

import java.io.Reader;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * The token stream every listing analyzer starts from: standard tokens, lower-cased.
 */
public class BaseAnalyzer {
	private BaseAnalyzer() {
	}

	/**
	 * fieldName is not used, so every field gets this same chain.
	 */
	public static TokenStream makeTokenStream(String fieldName, Reader reader) {
		TokenStream result = new StandardTokenizer(Version.LUCENE_30, reader);
		result = new StandardFilter(result);
		return new LowerCaseFilter(result);
	}
}
