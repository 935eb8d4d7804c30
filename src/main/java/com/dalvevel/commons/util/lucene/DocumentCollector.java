/*
 * Lucene collector base that turns segment-relative hits into index-wide document ids:
 * setNextReader stores each segment's docBase, and collect adds it before handing the id to a
 * subclass's collectDoc.
 */
package com.dalvevel.commons.util.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

public abstract class DocumentCollector extends Collector
{ 
    private int base_ = 0;
    /**
     * Set by setScorer and left for subclasses to read the current hit's score.
     */
    protected Scorer scorer_ = null;
    
    @Override
    public final void setNextReader(final IndexReader reader, final int docBase)
    {
        base_ = docBase;
    }

    @Override
    public final void setScorer(final Scorer scorer)
    {        
        scorer_ = scorer;
    }

    @Override
    public boolean acceptsDocsOutOfOrder()
    {    	
        return true;
    }
    
    @Override
    public final void collect(final int doc) throws IOException
    {
    	collectDoc(base_ + doc);
    }
    
    protected abstract void collectDoc(final int docId) throws IOException;
}
