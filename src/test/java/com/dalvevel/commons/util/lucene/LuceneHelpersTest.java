/*
 * Checks the project's Lucene helpers on a small in-memory index that searcher() builds fresh for
 * each test that needs one. The helpers covered are a collector driven through SearchUtil, score
 * adjustment by review count, the token output of three analyzers and coordinate formatting.
 * tokens() drains an analyzer's stream into a list so token output can be compared as a string.
 */
package com.dalvevel.commons.util.lucene;

import com.dalvevel.commons.feed.citysearch.search.Analyzer;
import com.dalvevel.commons.feed.citysearch.search.NoStemAnalyzer;
import com.dalvevel.commons.feed.citysearch.search.NumRecsAdjustmentQuery;
import com.dalvevel.commons.feed.citysearch.search.ReviewAnalyzer;
import com.dalvevel.commons.util.LocationUtil;
import com.dalvevel.util.lucene.LocalezeTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import junit.framework.TestCase;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;

/**
 * The collectors with SearchUtil, NumRecsAdjustmentQuery, the analyzers and LocationUtil.
 */
public class LuceneHelpersTest extends TestCase {

	/** five pizza documents with 0..4 reviews, written in two segments */
	private static IndexSearcher searcher() throws IOException {
		// The index is built in memory with the project Analyzer, and create is true so every call
		// starts from an empty index.
		RAMDirectory dir = new RAMDirectory();
		IndexWriter w = new IndexWriter(dir, new Analyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
		for (int i = 0; i < 5; i++) {
			Document d = new Document();
			d.add(new Field("name", "pizza " + i, Field.Store.YES, Field.Index.ANALYZED));
			// Reviews are stored as one untokenized term "0" to "4", so the adjustment query can
			// read each document's count as an integer.
			d.add(new Field("reviews", String.valueOf(i), Field.Store.YES, Field.Index.NOT_ANALYZED));
			w.addDocument(d);
			// Committing after the third document puts docs 0 to 2 in one segment and close()
			// writes 3 and 4 to a second, which testSearchUtilWithCollector asserts on.
			if (i == 2) {
				w.commit();
			}
		}
		w.close();
		return new IndexSearcher(dir, true);
	}

	/**
	 * Collects every matching document with its score into the inherited scoreDocs_ list, so
	 * numHits is just the list size; max starts at 0 and only rises.
	 */
	private static class AllDocs extends DocumentScoreDocCollector {
		private float max;

		@Override
		protected void collectDocScore(int docId, float score) {
			scoreDocs_.add(new ScoreDoc(docId, score));
			max = Math.max(max, score);
		}

		@Override
		public float maxScore() {
			return max;
		}

		@Override
		public int numHits() {
			return scoreDocs_.size();
		}
	}

	/**
	 * Puts larger doc ids first, so with five documents the order is 4, 3, 2, 1, 0.
	 */
	private static final Comparator<ScoreDoc> BY_DOC_DESC = new Comparator<ScoreDoc>() {
		public int compare(ScoreDoc a, ScoreDoc b) {
			return b.doc - a.doc;
		}
	};

	public void testSearchUtilWithCollector() throws IOException {
		IndexSearcher s = searcher();
		assertTrue(s.getIndexReader().getSequentialSubReaders().length > 1);
		// doc ids of the second segment are offset by the first one's size
		TopDocs all = SearchUtil.getTopDocs(s, new MatchAllDocsQuery(), new AllDocs(), BY_DOC_DESC, 10);
		assertEquals(5, all.totalHits);
		// The top-level ids run 0 to 4 across both segments, and under the descending comparator 4
		// comes first and 0 last.
		assertEquals(4, all.scoreDocs[0].doc);
		assertEquals(0, all.scoreDocs[4].doc);
		// With a null filter and a limit of 2, totalHits still counts all five matches while only
		// the first two sorted entries, 4 and 3, are returned.
		TopDocs two = SearchUtil.getTopDocsFiltered(s, new MatchAllDocsQuery(), null, new AllDocs(), BY_DOC_DESC, 10, 2);
		assertEquals(5, two.totalHits);
		assertEquals(2, two.scoreDocs.length);
		assertEquals(3, two.scoreDocs[1].doc);
	}

	public void testNumRecsAdjustment() throws IOException {
		IndexSearcher s = searcher();
		// strict, as Search uses it: the adjustor gets the raw review count
		NumRecsAdjustmentQuery q = NumRecsAdjustmentQuery.makeNumRecsIntAdjustmentQuery(new TermQuery(new Term("name", "pizza")),
				"reviews", new NumRecsAdjustmentQuery.TanhAdjustor());
		// Strict mode is set on each query before searching.
		q.setStrict(true);
		TopDocs tanh = s.search(q, 5);
		assertEquals("4", s.doc(tanh.scoreDocs[0].doc).get("reviews"));
		// The document with 0 reviews scores exactly 0, since tanh(0) is 0.
		assertEquals(0.0f, tanh.scoreDocs[4].score);
		// tanh saturates; a multiplier grows linearly
		assertTrue(tanh.scoreDocs[0].score / tanh.scoreDocs[1].score < 1.01);
		q = NumRecsAdjustmentQuery.makeNumRecsIntAdjustmentQuery(new TermQuery(new Term("name", "pizza")), "reviews",
				new NumRecsAdjustmentQuery.MultAdjustor());
		q.setStrict(true);
		TopDocs mult = s.search(q, 5);
		// Each name holds "pizza" once in a two-term field, so base scores are equal and the
		// multiplier alone sets the ratio: 4 reviews over 3 gives 4/3.
		assertEquals(4.0f / 3.0f, mult.scoreDocs[0].score / mult.scoreDocs[1].score, 1e-4);
	}

	private static List<String> tokens(org.apache.lucene.analysis.Analyzer analyzer, String field, String text) throws IOException {
		List<String> tokens = new ArrayList<String>();
		TokenStream ts = analyzer.tokenStream(field, new StringReader(text));
		// The attribute is fetched once before iterating, and term() is read after each
		// incrementToken to get the current token.
		TermAttribute term = ts.addAttribute(TermAttribute.class);
		while (ts.incrementToken()) {
			tokens.add(term.term());
		}
		return tokens;
	}

	public void testAnalyzersAndCoordinates() throws IOException {
		// The project Analyzer lowercases but keeps stop words and plurals; NoStemAnalyzer drops
		// "the" and "of"; ReviewAnalyzer also reduces "pizzas" to "pizza".
		assertEquals("[the, pizzas, of, m71]", tokens(new Analyzer(), "name", "The Pizzas of m71").toString());
		assertEquals("[pizzas, m71]", tokens(new NoStemAnalyzer(), "name", "The Pizzas of m71").toString());
		assertEquals("[pizza, m71]", tokens(new ReviewAnalyzer(), "name", "The Pizzas of m71").toString());
		// The Localeze analyzer keeps a ZIP+4 code with its hyphen as a single token.
		assertEquals("[02109-1234]", tokens(LocalezeTools.localezeAnalyzer(), "zip", "02109-1234").toString());
		// The integer degree comes first, then degrees above it up to n, then below it down to n:
		// 42.36 with n=1 gives 42, 43, 41.
		assertEquals("42 43 41 ", LocationUtil.formatCoord(42.36, 1));
		// A negative degree is written with an m prefix, and -71.06 starts at m71, so with n=2 the
		// trace is -71, -70, -69, -72, -73.
		assertEquals("m71 m70 m69 m72 m73 ", LocationUtil.formatCoord(-71.06, 2));
	}
}
