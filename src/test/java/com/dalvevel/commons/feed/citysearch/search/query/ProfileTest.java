/*
 * Tests Profile over the sample main and ad indexes. The tests cover lookups by id with an
 * optional id type, mini details, coordinates, lite records through a caller-supplied ICache, and
 * fallbacks to a localeze index and to ad reference ids once those are configured. setUp builds a
 * new Profile before each test, so setters such as setLocalezeIndexPath and setAdSearch affect
 * only the test that calls them. The last test runs ListingDetailCompare's main and checks the
 * text it prints.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingLite;
import com.dalvevel.testutil.Sample;
import com.dalvevel.util.cache.ICache;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

/**
 * Profile over the sample main and ad indexes, and ListingDetailCompare, which joins two of them.
 */
public class ProfileTest extends TestCase {
	private String s;
	private Profile profile;

	@Override
	protected void setUp() throws Exception {
		s = Sample.dir();
		profile = new Profile();
		profile.setIndexPath(s + "/main");
		profile.setAdIndexPath(s + "/ads");
	}

	public void testLookups() {
		// the ad index is searched before the main index
		assertEquals("Cambridge Brewing Company", profile.loadProfile("8800001").getName());
		// The second argument chooses which id is matched: "cs" the listing id, "w" the where id.
		// A listing id passed as a where id therefore finds nothing.
		assertEquals("Upper Crust Pizza", profile.loadProfile("4771487", "cs").getName());
		assertEquals("Regina Pizzeria", profile.loadProfile("9002", "w").getName());
		assertNull(profile.loadProfile("4771487", "w"));

		CSListing mini = profile.getMiniDetail("35886798");
		assertEquals("Neptune Oyster", mini.getName());
		assertEquals("Seafood", mini.categories().get(0).getName());
		assertNull(mini.getWebUrl());
		assertTrue(mini.lists().isEmpty());
		assertEquals("35886798", profile.getMiniDetail("9009", "w").getListingId());

		// The id string carries a cs or w prefix that matches the Types value passed with it. The
		// array holds latitude, then longitude.
		double[] latlng = profile.getLatLng("cs4771487", Profile.Types.CS);
		assertEquals(42.3566, latlng[0], 1e-9);
		assertEquals(-71.0702, latlng[1], 1e-9);
		assertEquals(42.3467, profile.getLatLng("w9004", Profile.Types.WHERE)[0], 1e-9);
	}

	public void testLiteWithCache() {
		final Map<String, Object> map = new HashMap<String, Object>();
		// A map-backed ICache lets the test read and plant entries directly under the keys Profile
		// uses.
		ICache cache = new ICache() {
			public Object getObject(String key) {
				return map.get(key);
			}

			public void setObject(String key, Object object) {
				map.put(key, object);
			}
		};
		CSListingLite lite = profile.getLite("cs4771487", Profile.Types.CS, cache);
		assertEquals("Upper Crust Pizza", lite.name);
		assertEquals("Pizza", lite.category);
		assertEquals(-71.0702, lite.lng, 1e-9);
		// the next lookup answers from the cache
		map.put(CSListingLite.CSLISTINGLITECS + "4771487", "{\"lid\":\"4771487\",\"name\":\"cached\"}");
		assertEquals("cached", profile.getLite("cs4771487", Profile.Types.CS, cache).name);
		assertNull(profile.getLite("cs1", Profile.Types.CS, null));
		// a lookup by CS id keeps the listing's own where id and caches nothing under the CS id
		assertEquals("9009", profile.getLite("cs35886798", Profile.Types.CS, cache).whereId);
		assertNull(profile.getLite("w35886798", Profile.Types.WHERE, cache));
	}

	public void testFallbacksAndReferenceIds() {
		// no localeze path: a miss answers null
		assertNull(profile.loadProfile("w7001"));
		profile.setLocalezeIndexPath(s + "/localeze");
		assertEquals("5 Star Pizza", profile.loadProfile("w7001").getName());
		assertEquals("7001", profile.loadProfileByPhone("617-555-0101").getWhereId());
		// where ids found only in localeze, with no smb searcher set
		Profile.setSmbSearcher(null, null);
		assertEquals(42.363, profile.getLatLng("w7001", Profile.Types.WHERE)[0], 1e-9);
		assertEquals(-71.055, profile.getLite("w7001", Profile.Types.WHERE, null).lng, 1e-9);

		AdSearch ads = new AdSearch();
		ads.setCSIndexPath(s + "/cs");
		ads.setSPIndexPath(s + "/sp");
		ads.setGenericIndexPath(s + "/generic");
		// With an AdSearch attached, each reference id comes from the index that holds that
		// advertiser: 1 from cs, 6 from sp and 100 from generic, and none for 11278741.
		profile.setAdSearch(ads);
		assertEquals("1", profile.loadProfile("4771487").getReferenceId());
		assertEquals("6", profile.loadProfile("5550001").getReferenceId());
		assertEquals("100", profile.loadProfile("3120007").getReferenceId());
		assertNull(profile.loadProfile("11278741").getReferenceId());
	}

	public void testListingDetailCompare() throws Exception {
		// Sample.link makes /idx/adv lead to the sample ads index before main runs.
		Sample.link("/idx/adv", s + "/ads");
		String out = Sample.out(new Sample.Main() {
			public void run() {
				// The main index is compared with itself for one listing, so the OLD and NEW
				// blocks print the same profile URL.
				ListingDetailCompare.main(new String[] { s + "/main", s + "/main", "35886798" });
			}
		});
		assertEquals("OLD:\nhttp://boston.citysearch.com/profile/35886798\nNEW:\nhttp://boston.citysearch.com/profile/35886798\n", out);
	}
}
