package com.dalvevel.util.lucene;

import com.dalvevel.commons.feed.citysearch.search.NoStemAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

public class LocalezeTools {
    public static String ZIP = "zip";
    
    public static Analyzer localezeAnalyzer() {
        PerFieldAnalyzerWrapper theWrapper = new PerFieldAnalyzerWrapper(new NoStemAnalyzer());
        // Apply key word analyzer to zip codes so each is kept as a single token.
        theWrapper.addAnalyzer(ZIP, new KeywordAnalyzer());
        return theWrapper;
    }
}
