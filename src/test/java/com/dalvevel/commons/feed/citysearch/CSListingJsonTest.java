/*
 * Tests turning listings into JSON and back, and the lite listing together with its cache.
 * Fixtures come from a JSON array file read relative to the working directory. The cache is an
 * in-memory map, so the tests can inspect its keys and plant entries in it.
 */
package com.dalvevel.commons.feed.citysearch;

import com.dalvevel.util.cache.ICache;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listings to JSON and back, and the lite listing with its cache.
 */
public class CSListingJsonTest extends TestCase {

	/**
	 * Reads and parses the whole fixture file again on each call; an index past the end of the
	 * array makes getJSONObject throw.
	 */
	private static JSONObject sampleListing(int i) throws Exception {
		return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/sample/listings.json")), StandardCharsets.UTF_8))
				.getJSONObject(i);
	}

	public void testRoundTrip() throws Exception {
		CSListing poi = CSListingFactory.fromJSON(sampleListing(0));
		poi.setBecause(java.util.Arrays.asList(CSListingFactory.fromJSON(sampleListing(1))));
		JSONObject json = poi.toJSON(true);
		CSListing back = CSListingFactory.fromJSON(json);
		// Comparing the re-encoded text checks that toJSON(true) followed by fromJSON keeps
		// everything in this sample, because a field lost on either side would change the string.
		assertEquals(json.toString(), back.toJSON(true).toString());
		// the stored rating is twice the feed rating
		assertEquals("8.0", back.getRating());
		// The JSON holds 4.0 while back holds "8.0", so fromJSON must double the value again for
		// the round trip above to match.
		assertEquals(4.0, json.getDouble("rating"));
		assertEquals("Restaurants", back.categories().get(0).getParent().getName());
		assertTrue(back.categories().get(1).isPayment());
		assertEquals("citysearch", back.getUserReviews().get(0).getSource());
		assertEquals(5, back.getTermFreqs().get(0).getMagnitude());
		assertEquals("Regina Pizzeria", back.getBecause().get(0).getName());
		assertEquals(2, back.lists().size());
		// the short form leaves the detail lists out
		JSONObject brief = poi.toJSON(false);
		assertFalse(brief.has("tips") || brief.has("lists") || brief.has("reviews") || brief.has("because"));
		assertEquals("Upper Crust Pizza", CSListingFactory.fromJSON(brief).getName());
	}

	public void testFromJSONRules() throws Exception {
		// Without ids, or with an ids entry whose only key is unrecognised, fromJSON returns null
		// instead of throwing.
		assertNull(CSListingFactory.fromJSON(new JSONObject("{name:'x'}")));
		assertNull(CSListingFactory.fromJSON(new JSONObject("{ids:[{other:'1'}]}")));
		// the last ids win
		assertEquals("2", CSListingFactory.fromJSON(new JSONObject("{ids:[{cs:'1'},{cs:'2'}]}")).getListingId());
		// A where id alone is enough, and an empty categories array gives an empty list rather
		// than null.
		assertTrue(CSListingFactory.fromJSON(new JSONObject("{ids:[{where:'1'}],categories:[]}")).categories().isEmpty());
		assertNull(CSListingFactory.categoryFromJSON(new JSONObject("{id:'1'}")));
		try {
			// An unrecognised source throws IllegalArgumentException rather than returning null
			// like the cases above.
			CSListingFactory.fromJSON(new JSONObject("{ids:[{cs:'1'}],source:'Yelp'}"));
			fail("unknown source");
		} catch (IllegalArgumentException expected) {
		}
	}

	public void testLiteAndCache() throws Exception {
		Document doc = CSListingDocumentFactory.createAdDocument(CSListingFactory.fromJSON(sampleListing(8)));
		final Map<String, Object> map = new HashMap<String, Object>();
		ICache cache = new ICache() {
			public Object getObject(String key) {
				return map.get(key);
			}

			public void setObject(String key, Object object) {
				map.put(key, object);
			}
		};
		// A null id with the flag true makes the lite listing be built from the document, and the
		// checks below show it is then cached under both ids.
		CSListingLite lite = CSListingLite.createCSListingLite(doc, null, cache, true, true);
		assertEquals("9009", lite.whereId);
		assertEquals("35886798", lite.listingId);
		assertEquals("Seafood", lite.category);
		assertEquals(42.3632, lite.lat, 1e-9);
		assertEquals(CSListingLite.toJSON(lite).toString(), CSListingLite.toJSON(CSListingLite.fromJSON(CSListingLite.toJSON(lite))).toString());
		// cached under both ids; the flag picks the key
		assertEquals("Neptune Oyster", CSListingLite.getCSListingLiteFromCache(true, "9009", cache).name);
		assertEquals("Neptune Oyster", CSListingLite.getCSListingLiteFromCache(false, "35886798", cache).name);
		// With false the key uses the listing id, so looking up the where id this way misses.
		assertNull(CSListingLite.getCSListingLiteFromCache(false, "9009", cache));
		// The planted string proves that createCSListingLite with an id reads the cache first,
		// while the next line shows that passing false as the last argument builds from the
		// document instead.
		map.put(CSListingLite.CSLISTINGLITE + "9009", "{\"name\":\"cached\"}");
		assertEquals("cached", CSListingLite.createCSListingLite(doc, "9009", cache, true, true).name);
		assertEquals("Neptune Oyster", CSListingLite.createCSListingLite(doc, "9009", cache, true, false).name);
	}
}
