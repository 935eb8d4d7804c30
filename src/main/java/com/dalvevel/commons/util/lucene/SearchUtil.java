/*
 * Runs a search into a ScoreDoc-gathering collector, optionally sorts its list in place with the
 * given comparator, and wraps the result as TopDocs whose total and max score come from the
 * collector rather than from the array.
 */
package com.dalvevel.commons.util.lucene;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class SearchUtil
{
    public static TopDocs getTopDocs(IndexSearcher searcher, Query query, DocumentScoreDocCollector dsc, Comparator<ScoreDoc> comp, int maxGuess) throws IOException
    {
        searcher.search(query, dsc);
        if (comp != null)
        {
            // Without a comparator the array keeps the order in which the collector added entries.
            Collections.sort(dsc.getScoreDocs(), comp);
        }

        ScoreDoc[] cloned = new ScoreDoc[dsc.getScoreDocs().size()];
        cloned = dsc.getScoreDocs().toArray(cloned);
        return new TopDocs(dsc.numHits(), cloned, dsc.maxScore());
    }
    
    public static TopDocs getTopDocsFiltered(IndexSearcher searcher, Query query, Filter filter, DocumentScoreDocCollector dsc, Comparator<ScoreDoc> comp, int maxGuess, int maxSize) throws IOException
    {
        searcher.search(query, filter, dsc);
        if (comp != null)
        {
            Collections.sort(dsc.getScoreDocs(), comp);
        }
        
        ScoreDoc[] cloned = null;
        // Truncation follows sorting, so the kept entries are the first maxSize under comp; e.g.
        // 250 collected with maxSize 100 keeps the first 100 while totalHits still reports
        // numHits().
        if (dsc.getScoreDocs().size() <= maxSize)
        {
        	cloned = new ScoreDoc[dsc.getScoreDocs().size()];
        	cloned = dsc.getScoreDocs().toArray(cloned);
        }
        else
        {
        	cloned = new ScoreDoc[maxSize];
        	cloned = dsc.getScoreDocs().subList(0, maxSize).toArray(cloned);
        }
        return new TopDocs(dsc.numHits(), cloned, dsc.maxScore());
    }
}
