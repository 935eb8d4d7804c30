/*
 * Exercises listing search against prebuilt Lucene indexes on local paths, and against a small
 * index built in a temporary directory. testPizzaHut configures a Search with its index paths and
 * runs a radius search. The xxx-prefixed methods query the name and category fields with boosts,
 * and check that exact-value location terms combine under MUST. JUnit 3 runs only methods whose
 * names start with test, so the xxx ones run only when called directly.
 */
package com.dalvevel.commons.feed.citysearch.search.query.test;

import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.search.query.Search;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

public class TestToro extends TestCase {

	Search search_ = new Search();
	
	/**
	 * Named setup rather than setUp, so JUnit does not invoke it; each test calls it first to
	 * point Search at its index directories, which must exist on the machine.
	 */
	public void setup() throws CorruptIndexException, IOException { 
		
		search_.setIndexPath("/h/csdata/10_26_idxbuild");
		search_.setLocalezeIndexPath("/h/localeze/idx");
		search_.setAdIndexPath("/idx/adv");            
		search_.setDymIndexPath("/idx/dym");        
		
		
	}
	
	/**
	 * Searches for pizza within 30 miles of the given point, first page of 25 items. It asserts
	 * nothing, so it passes whenever the search does not throw.
	 */
	public void testPizzaHut () throws Exception { 
		setup();
		
		String query = "pizza";
		
		Search.SearchCriteria crit = new Search.SearchCriteria();
		crit.setLat(42.363835);
		crit.setLng(-71.059377);
		crit.setMiles(30d);
		crit.setKeywords(query);
		crit.setItemsPerPage( 25 );                  
		crit.setPage( 1 );
		
		search_.searchAround(crit);
		boolean foobar = true;
		foobar = false;
	}
	
	public void xxxtestToro ( ) throws CorruptIndexException, IOException, ParseException, org.apache.lucene.queryParser.ParseException {
		
		IndexSearcher searcher = new IndexSearcher ( new NIOFSDirectory( new File ("/h/csdata/idxbuild") ));
		Analyzer analyzer = CSListingDocumentFactory.getAnalyzerWrapper();
		java.util.HashMap<String,Float> boosts = new HashMap<String, Float>();
		// The parser applies each field's boost to that field's clause, so matches in category and
		// name are weighted by the two Search constants.
		boosts.put ( "category", Search.CSListingDocumentFactory_CATEGORY_BOOST );
		boosts.put( "name", Search.CSListingDocumentFactory_NAME_BOOST );
		String [] fields = {"category", "name"};
		MultiFieldQueryParser qp = new MultiFieldQueryParser(Version.LUCENE_30, fields, analyzer, boosts );
		qp.setDefaultOperator(QueryParser.Operator.OR);

	
		Query searchQuery = qp.parse( "toro");
		
		TopDocs td = searcher.search ( searchQuery, 100 );
		
		// Takes the top hit, which throws if the query matched nothing.
		int docId = td.scoreDocs[0].doc;
		
		Document d = searcher.getIndexReader().document(docId);
		
		boolean foobar = true;
		
		foobar = false;
	}
	
	public void xxxtestMultiField() throws CorruptIndexException, IOException, org.apache.lucene.queryParser.ParseException { 
		
		File tempDir = new File( System.getProperty("java.io.tmpdir"));
		// The millisecond timestamp gives each run a fresh directory name, so the delete below
		// runs only on a name collision.
		File indexDir = new File ( tempDir, "test.multifield." + System.currentTimeMillis());
		if ( indexDir.exists() ) {
			boolean d = indexDir.delete();
			assertTrue(d);
		}
		Directory dir = FSDirectory.open(indexDir);
		IndexWriter writer = null;                           
		Analyzer an = new StandardAnalyzer(Version.LUCENE_30);
		writer = new IndexWriter(dir, an, IndexWriter.MaxFieldLength.LIMITED);
		
		Document d1 = new Document();    
		
		// duplicate a particular type of listing....
		
		d1.add( new Field ( "NAME", "ueno sushi one", Field.Store.YES, Field.Index.ANALYZED ) );
		// LOCATION values are NOT_ANALYZED, so each is indexed as one exact term such as "south
		// boston", and a term query must match the whole value.
		d1.add ( new Field ( "LOCATION", "south boston", Field.Store.YES, Field.Index.NOT_ANALYZED ) );
		d1.add ( new Field ("LOCATION", "666 south st", Field.Store.YES, Field.Index.NOT_ANALYZED ) );
		d1.add ( new Field ("LOCATION", "02109", Field.Store.YES, Field.Index.NOT_ANALYZED ) );
		d1.add ( new Field ("LOCATION", "ma", Field.Store.YES, Field.Index.NOT_ANALYZED ) );
		writer.addDocument(d1);
		
		Document d2 = new Document();
		d2.add ( new Field ("NAME", "ueno sushi two", Field.Store.YES, Field.Index.ANALYZED));
		d2.add ( new Field ( "LOCATION", "94 marion st",  Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d2.add( new Field ("LOCATION", "brookline", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d2.add( new Field ("LOCATION", "ma", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d2.add (new Field ("LOCATION", "02446", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		
		writer.addDocument(d2);
		
		Document d3 = new Document();
		d3.add ( new Field ("NAME", "ueno sushi three", Field.Store.YES, Field.Index.ANALYZED));
		d3.add ( new Field ( "LOCATION", "94 red st",  Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d3.add( new Field ("LOCATION", "south cincinatti", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d3.add( new Field ("LOCATION", "ohio", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d3.add (new Field ("LOCATION", "66666", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		
		writer.addDocument(d3);
		
		Document d4 = new Document();
		// Same name and city as d3 with a different street, so the location search has two
		// documents to return.
		d4.add ( new Field ("NAME", "ueno sushi three", Field.Store.YES, Field.Index.ANALYZED));
		d4.add ( new Field ( "LOCATION", "94 green st",  Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d4.add( new Field ("LOCATION", "south cincinatti", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d4.add( new Field ("LOCATION", "ohio", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		d4.add (new Field ("LOCATION", "66666", Field.Store.YES, Field.Index.NOT_ANALYZED ));
		
		writer.addDocument(d4);

		
		writer.commit();
		writer.close();
		
		
		IndexReader reader = IndexReader.open(dir);
		// Document numbers follow add order in this fresh index, so 2 is d3.
		Document dout = reader.document(2);
		
		IndexSearcher searcher = new IndexSearcher ( reader );
		
		BooleanQuery bq = new BooleanQuery();
		
		QueryParser qp = new QueryParser (Version.LUCENE_30, "LOCATION", an );
		
		// Keeps up to 25 top hits; false tells the collector that documents may arrive out of
		// order.
		TopScoreDocCollector coll = TopScoreDocCollector.create(25, false );
		
		String qs = "south cincinatti";
		// A TermQuery skips the analyzer, so it matches the untokenized value "south cincinatti"
		// exactly.
		TermQuery tq = new TermQuery( new Term( "LOCATION", qs ));
		TermQuery tq2 = new TermQuery ( new Term ( "LOCATION", "ohio"));
		// Both clauses MUST match: d3 and d4 carry both terms, while d1 and d2 carry neither, so
		// exactly 2 hits are expected.
		bq.add(tq, BooleanClause.Occur.MUST);
		bq.add(tq2, BooleanClause.Occur.MUST);
		
		searcher.search( bq, coll );
		
		ScoreDoc [] sd = coll.topDocs().scoreDocs;
		
		Assert.assertEquals ( 2, sd.length );
		
		Document dget = searcher.getIndexReader().document (sd[0].doc );
		
		String name = dget.get("NAME");
		
		// Closing the searcher and reader first releases the index files before they are deleted
		// below.
		searcher.close();
		reader.close();
		
		// File.delete only removes an empty directory, so the index files go first.
		for (File f : indexDir.listFiles()) {
			f.delete();
		}
		indexDir.delete();
	}
	
	
}
