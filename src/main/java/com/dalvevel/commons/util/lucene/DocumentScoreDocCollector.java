/*
 * Base for collectors that gather ScoreDoc entries into a list, which SearchUtil sorts and copies
 * into TopDocs.
 */
package com.dalvevel.commons.util.lucene;

import java.util.ArrayList;

import org.apache.lucene.search.ScoreDoc;

public abstract class DocumentScoreDocCollector extends DocumentScoreCollector
{    
    private int maxGuess_;
    
    public DocumentScoreDocCollector(int arrSize)
    {
    	super();
        maxGuess_ = arrSize;
    }    

    protected DocumentScoreDocCollector()
    {
        maxGuess_ = 100;
    }
    
    protected final ArrayList<ScoreDoc> scoreDocs_ = new ArrayList<ScoreDoc>(maxGuess_);
	
	/**
	 * Returns the live list, so sorting in SearchUtil reorders the collector's own contents.
	 */
	public ArrayList<ScoreDoc> getScoreDocs() 
    {
		return scoreDocs_;
	}
	
    /**
     * Reported as the TopDocs max score and total hits, independent of how many entries the list
     * holds.
     */
    public abstract float maxScore();

    public abstract int numHits();
}
