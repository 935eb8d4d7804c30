/*
 * Tokenizes like NoStemAnalyzer, dropping English stop words, then reduces each token to its
 * Porter stem so that different forms of a word match.
 */
package com.dalvevel.commons.feed.citysearch.search;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.TokenStream;

public class ReviewAnalyzer extends Analyzer {
	public TokenStream tokenStream(String fieldName, Reader reader) {
    	TokenStream ts = NoStemAnalyzer.makeBasicTokenStream(fieldName, reader);
    	ts = new PorterStemFilter(ts);
    	return ts;
    }
}
