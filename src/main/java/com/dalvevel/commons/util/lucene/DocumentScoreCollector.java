/*
 * Extends the id-rebasing collector to pass each hit's score, read from the scorer that setScorer
 * stored, along with the index-wide id to collectDocScore.
 */
package com.dalvevel.commons.util.lucene;

import java.io.IOException;

public abstract class DocumentScoreCollector extends DocumentCollector
{
    @Override
    public final void collectDoc(final int docId) throws IOException
    {
    	collectDocScore(docId, scorer_.score());
    }
    
    @Override
    public boolean acceptsDocsOutOfOrder()
    {    	
        return false;
    }    
    
    protected abstract void collectDocScore(final int docId, final float score) throws IOException;
}
