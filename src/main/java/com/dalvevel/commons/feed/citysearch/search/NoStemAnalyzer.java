/*
 * Builds a Lucene token stream from BaseAnalyzer's basic stream and drops English stop words,
 * without stemming. ReviewAnalyzer reuses makeBasicTokenStream and adds stemming on top of it.
 */
package com.dalvevel.commons.feed.citysearch.search;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;

public class NoStemAnalyzer extends Analyzer {
	public TokenStream tokenStream(String fieldName, Reader reader) {
    	return makeBasicTokenStream(fieldName, reader);
    }
    
    public static TokenStream makeBasicTokenStream(String fieldName, Reader reader ) {
		TokenStream result = BaseAnalyzer.makeTokenStream(fieldName, reader);
        // Stop words are matched ignoring case. With position increments off, removed words leave
        // no gaps between token positions.
        result = new StopFilter(false, result, StopAnalyzer.ENGLISH_STOP_WORDS_SET,  true);
        return result;
	}
}
