/*
 * Checks the two radius filters, NullSafeGeoFilter and ListGeoFilter, and the distance sort on the
 * sample main index and on an in-memory index written in two sessions, plus GeoCalc's distance and
 * bounding-box maths. Each filter wraps ALL, takes a centre point, a radius of 1 and a cache, and
 * records distances while filtering. The sort comparator reads those distances back, so the filter
 * and the sort run within the same search.
 */
package com.dalvevel.util.lucene;

import com.dalvevel.testutil.Sample;
import com.dalvevel.util.geo.GeoCalc;

import java.io.File;

import junit.framework.TestCase;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.spatial.geohash.GeoHashUtils;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * The radius filters, the distance sort and GeoCalc.
 */
public class GeoFiltersTest extends TestCase {

	/**
	 * Lets every document through, so only the radius decides what each geo filter keeps.
	 */
	private static final QueryWrapperFilter ALL = new QueryWrapperFilter(new MatchAllDocsQuery());

	public void testRadiusFiltersAndDistanceSort() throws Exception {
		IndexSearcher searcher = new IndexSearcher(new NIOFSDirectory(new File(Sample.dir() + "/main")));
		IndexReader reader = searcher.getIndexReader();
		// GeoHashCache is built from the latitude and longitude field names, the listingid field
		// and the reader.
		NullSafeGeoFilter nullSafe = new NullSafeGeoFilter(ALL, 42.36, -71.06, 1, new NullSafeGeoFilter.GeoHashCache(
				"latitude_range", "longitude_range", "listingid", reader), "geohash");
		TopDocs near = searcher.search(new MatchAllDocsQuery(), nullSafe, 20,
				new Sort(new SortField("d", new WhereDistanceFieldComparatorSource(nullSafe))));
		// Seven of the sample listings fall within radius 1 of the centre, and they are returned
		// nearest first.
		assertEquals(7, near.totalHits);
		assertEquals("Boston Common Coffee", searcher.doc(near.scoreDocs[0].doc).get("name"));
		assertEquals("Mulligan's Pub", searcher.doc(near.scoreDocs[6].doc).get("name"));
		assertTrue(nullSafe.getDistance(near.scoreDocs[0].doc) < nullSafe.getDistance(near.scoreDocs[1].doc));

		// ListGeoFilter reads only the geohash field and keeps the same seven listings.
		ListGeoFilter list = new ListGeoFilter(ALL, 42.36, -71.06, 1, new ListGeoFilter.ListGeoHashCache("geohash", reader), "geohash");
		assertEquals(7, searcher.search(new MatchAllDocsQuery(), list, 20).totalHits);
		// a cache with no reader lets nothing through
		assertEquals(0, searcher.search(new MatchAllDocsQuery(), new NullSafeGeoFilter(ALL, 42.36, -71.06, 1,
				new NullSafeGeoFilter.NullAwareGeoHashCache("a", "b", "c", reader), "geohash"), 20).totalHits);
		// A null cache is rejected at construction, not at search time.
		try {
			new NullSafeGeoFilter(ALL, 42.36, -71.06, 1, null, "geohash");
			fail("a cache is required");
		} catch (IllegalStateException expected) {
		}
		// no filter: the sort keeps every hit, with no distances
		assertEquals(17, searcher.search(new MatchAllDocsQuery(), null, 20,
				new Sort(new SortField("d", new WhereDistanceFieldComparatorSource(null)))).totalHits);
	}

	public void testFiltersOnTwoSegments() throws Exception {
		// five places in Houston, then, in a second writer session, five in Boston
		RAMDirectory dir = new RAMDirectory();
		for (double lat : new double[] { 29.76, 42.36 }) {
			// The create flag is true only for the Houston pass, so the Boston pass appends; each
			// close writes one segment, giving the two sub-readers asserted below.
			IndexWriter writer = new IndexWriter(dir, new WhitespaceAnalyzer(), lat < 40, IndexWriter.MaxFieldLength.UNLIMITED);
			for (int i = 0; i < 5; i++) {
				// Places sit 0.001 degrees of longitude apart, starting at the city centre.
				double lng = (lat < 40 ? -95.36 : -71.06) + i * 0.001;
				Document doc = new Document();
				// Coordinates are stored but not indexed, while the geohash is indexed but not
				// stored.
				doc.add(new Field("latitude_range", "" + lat, Field.Store.YES, Field.Index.NO));
				doc.add(new Field("longitude_range", "" + lng, Field.Store.YES, Field.Index.NO));
				doc.add(new Field("geohash", GeoHashUtils.encode(lat, lng), Field.Store.NO, Field.Index.NOT_ANALYZED));
				writer.addDocument(doc);
			}
			writer.close();
		}
		IndexSearcher searcher = new IndexSearcher(dir, true);
		IndexReader reader = searcher.getIndexReader();
		assertEquals(2, reader.getSequentialSubReaders().length);
		NullSafeGeoFilter nullSafe = new NullSafeGeoFilter(ALL, 42.36, -71.06, 1, new NullSafeGeoFilter.GeoHashCache(
				"latitude_range", "longitude_range", "listingid", reader), "geohash");
		// Only the five Boston places lie within radius 1; Houston is about 1600 away.
		assertEquals(5, searcher.search(new MatchAllDocsQuery(), nullSafe, 20).totalHits);
		// Doc 9 is the fifth Boston place (five Houston docs come first) at longitude -71.056:
		// 0.004 degrees × 69.17 × cos(42.36°) ≈ 0.204, read by its top-level id across segments.
		assertEquals(0.204, nullSafe.getDistance(9), 0.005);
		ListGeoFilter list = new ListGeoFilter(ALL, 42.36, -71.06, 1, new ListGeoFilter.ListGeoHashCache("geohash", reader), "geohash");
		assertEquals(5, searcher.search(new MatchAllDocsQuery(), list, 20).totalHits);
	}

	public void testGeoCalc() {
		// Boston to Houston; arguments are longitude first
		double accurate = GeoCalc.getDistanceAccurate(-71.06, 42.36, -95.36, 29.76, GeoCalc.MILES);
		// The expected value is 1600 with a tolerance of 15.
		assertEquals(1600, accurate, 15);
		// The kilometre result equals the mile result times GeoCalc.KILOMETERS, so the unit
		// argument acts as a multiplier.
		assertEquals(accurate * GeoCalc.KILOMETERS, GeoCalc.getDistanceAccurate(-71.06, 42.36, -95.36, 29.76, GeoCalc.KILOMETERS), 1e-6);
		assertEquals(0.0, GeoCalc.getDistanceRough(1, 2, 1, 2, GeoCalc.MILES));
		// A 0.01 degree step in latitude is about 0.69 miles.
		assertEquals(0.69, GeoCalc.getDistanceApproximate(-71.06, 42.36, -71.06, 42.37, GeoCalc.MILES), 0.01);
		// The rough distance along a parallel is the degree difference times
		// MILES_PER_DEGREE_LONGITUDE, with no shrinking for latitude.
		assertEquals(GeoCalc.MILES_PER_DEGREE_LONGITUDE * 0.01, GeoCalc.getDistanceRough(-71.06, 42.36, -71.05, 42.36, GeoCalc.MILES), 1e-6);
		// Arguments are radius, unit, longitude, latitude. Index 2 is the northern edge, 10/69.17
		// ≈ 0.1446 degrees above 60; index 3 is the eastern edge, twice that because cos 60° is
		// 0.5.
		double[] mbr = GeoCalc.getSearchMBR(10, GeoCalc.MILES, -71.0, 60.0);
		assertEquals(0.1446, mbr[2] - 60.0, 1e-3);
		assertEquals(0.2891, mbr[3] + 71.0, 1e-3);
		// One degree is 69.17 miles.
		assertEquals(1.0, GeoCalc.milesToDegrees(69.17), 1e-12);
	}
}
