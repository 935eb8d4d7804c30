package com.dalvevel.commons.feed.spatial.geocoder;

import com.dalvevel.testutil.Sample;

import junit.framework.TestCase;

/**
 * The places index that GeocoderParser builds from the sample zip-code CSV, looked up by Geocoder.
 */
public class GeocoderTest extends TestCase {
	private static Geocoder geocoder;

	@Override
	protected void setUp() throws Exception {
		if (geocoder == null) {
			String places = Sample.dir() + "/places-test";
			GeocoderParser.main(new String[] { "stubs/sample/zips.csv", places });
			geocoder = new Geocoder();
			geocoder.setIndexPath(places);
		}
	}

	public void testLookups() {
		Place byPoint = geocoder.getPlaceByPoint(37.3422, -121.9052);
		assertEquals("95110", byPoint.getZipCode());
		assertEquals("San Jose", byPoint.getCity());
		assertEquals(-8, byPoint.getGmtOffset());
		assertTrue(byPoint.isDaylightSavingObserved());
		assertEquals("Boston", geocoder.getPlaceByZip("02109").getCity());
		assertEquals("77002", geocoder.getPlaceByAreaCode("713").getZipCode());
		assertEquals("95050", geocoder.getPlaceByAnything("Santa Clara CA").getZipCode());
		assertEquals("MA", geocoder.getPlaceByCityState("Boston", "MA").getState());
	}

	public void testFallbacks() {
		// keywords are shortened one term at a time until a place is found
		assertEquals("95050", geocoder.getPlaceByAnything("Santa Clara Nowhere").getZipCode());
		assertNull(geocoder.getPlaceByAnything("Nowhere Land"));
		// a city alone matches any state; a state alone takes its default city
		assertEquals("TX", geocoder.getPlaceByCityState("Houston", null).getState());
		assertEquals("Phoenix", geocoder.getPlaceByCityState(null, "az").getCity());
		// an unknown city in a known state falls back to the state
		assertEquals("MA", geocoder.getPlaceByCityState("Bostn", "MA").getState());
		assertNull(geocoder.getPlaceByCityState(null, null));
		// an unknown city with an empty state finds nothing rather than any place
		assertNull(geocoder.getPlaceByCityState("Nowhere", ""));
		// nothing in the point's degree cell
		assertNull(geocoder.getPlaceByPoint(10.5, 10.5));
		assertNull(geocoder.getPlaceByZip("99999"));
	}
}
