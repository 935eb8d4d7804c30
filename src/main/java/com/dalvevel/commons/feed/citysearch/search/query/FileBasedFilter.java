/*
 * Builds a fixed set of Lucene document ids from a text file of whereid values, one per line, and
 * returns that set as a filter. All of the work happens in the constructor. Each trimmed line is
 * looked up as an exact whereid term, the first hit's doc id is marked in a bit set, and the marks
 * are packed into a sorted list.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.OpenBitSet;
import org.apache.lucene.util.SortedVIntList;

/**
 * A Filter that is based on listingids in a file
 */
public class FileBasedFilter extends Filter{

	private static final long serialVersionUID = 3434644857511736464L;
	
	SortedVIntList bits_ = null;

	public FileBasedFilter(String file, IndexReader reader){
		OpenBitSet obs = new OpenBitSet(reader.maxDoc());
		IndexSearcher searcher = new IndexSearcher(reader);
		BufferedReader bf = null;
		try{
			bf = new BufferedReader(new FileReader(new File(file)));
			String line;
			while((line = bf.readLine()) != null){
				line = line.trim();
				TopDocs td = searcher.search(new TermQuery(new Term("whereid", line)), 1);
				ScoreDoc[] sdocs = td.scoreDocs;
				if(sdocs.length > 0){
					// Only the top hit is kept for each line, and a repeated line sets the same
					// bit again, so duplicates add nothing.
					obs.set(sdocs[0].doc);
				}
			}
			bits_ = new SortedVIntList(obs);
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}finally{
			try{ if(bf != null) bf.close(); }catch(IOException ignore){}
		}
	}	
	
	@Override
	public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
		// The reader argument is ignored, so the ids match only the documents of the reader given
		// to the constructor.
		return bits_;
	}
}
