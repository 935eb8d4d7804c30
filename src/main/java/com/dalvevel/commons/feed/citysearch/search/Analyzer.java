package com.dalvevel.commons.feed.citysearch.search;

import java.io.Reader;

import org.apache.lucene.analysis.TokenStream;

/**
 * The analyzer of the listing indexes: standard tokens, lower-cased, no stop words.
 */
public class Analyzer extends org.apache.lucene.analysis.Analyzer {
	public TokenStream tokenStream(String fieldName, Reader reader) {
		return BaseAnalyzer.makeTokenStream(fieldName, reader);
	}
}
