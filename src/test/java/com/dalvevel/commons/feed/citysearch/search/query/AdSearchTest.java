/*
 * Runs AdSearch over the cs, sp, generic and inhouse ad indexes in the sample directory. The tests
 * cover radius searches with filters and sorting, advertiser membership and reference-id lookups,
 * and per-advertiser category summaries. setUp builds a new AdSearch before each test by pointing
 * its four index setters at Sample.dir().
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.Category;
import com.dalvevel.commons.feed.citysearch.search.query.AdSearch.AdSearchCriteria;
import com.dalvevel.commons.feed.citysearch.search.query.AdSearch.AdvertiserCategorySearchCriteria;
import com.dalvevel.commons.feed.citysearch.search.query.AdSearch.CategoryInfo;
import com.dalvevel.testutil.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

/**
 * AdSearch over the ad indexes the budget parsers wrote from the sample feed.
 */
public class AdSearchTest extends TestCase {
	/**
	 * Rebuilt by setUp before every test method.
	 */
	private AdSearch ads;

	@Override
	protected void setUp() throws Exception {
		String s = Sample.dir();
		ads = new AdSearch();
		ads.setCSIndexPath(s + "/cs");
		ads.setSPIndexPath(s + "/sp");
		ads.setGenericIndexPath(s + "/generic");
		ads.setInhouseIndexPath(s + "/inhouse");
	}

	/**
	 * Builds a radius query around a point; keywords may be null to match anything in range. max
	 * is 10, so results are not cut short unless a test calls setMax itself.
	 */
	private static AdSearchCriteria around(double lat, double lng, double miles, String keywords) {
		AdSearchCriteria c = new AdSearchCriteria();
		c.setLat(lat);
		c.setLng(lng);
		c.setMiles(miles);
		c.setKeywords(keywords);
		c.setMax(10);
		return c;
	}

	/**
	 * Keeps result order, so the assertions check ordering as well as membership.
	 */
	private static List<String> ids(List<CSListing> pois) {
		List<String> ids = new ArrayList<String>();
		for (CSListing poi : pois) {
			ids.add(poi.getListingId());
		}
		return ids;
	}

	public void testAdsAround() {
		List<CSListing> sp = ads.searchSPAdsAround(around(42.3613, -71.1454, 20, "autobahn"));
		assertEquals(Arrays.asList("5550001"), ids(sp));
		assertEquals("Auto Repair", sp.get(0).categories().get(0).getName());
		assertTrue(sp.get(0).getDistance() < 0.5);
		assertEquals(Arrays.asList("2211001"), ids(ads.searchCSAdsAround(around(29.7634, -95.3634, 1, "restaurant"))));
		// nearest first by default
		assertEquals(Arrays.asList("4771487", "3120001"), ids(ads.searchCSAdsAround(around(42.36, -71.06, 50, null))));
	}

	public void testCriteria() {
		// Each filter case starts from a new criteria object so that earlier setters don't carry
		// into the next query. With no filter, this point returns 4771487 and then 3120001.
		AdSearchCriteria c = around(42.36, -71.06, 50, null);
		c.setCategoryid("2100");
		assertEquals(Arrays.asList("3120001"), ids(ads.searchCSAdsAround(c)));
		c = around(42.36, -71.06, 50, null);
		c.setOffersOnly(true);
		assertEquals(Arrays.asList("3120001"), ids(ads.searchCSAdsAround(c)));
		c = around(42.36, -71.06, 50, null);
		// 4771487 carries a ppe of 1.5 in the cs index, so it passes the 1.2 floor; 3120001 is
		// dropped, so its ppe is below 1.2.
		c.setMinPPE(1.2);
		assertEquals(Arrays.asList("4771487"), ids(ads.searchCSAdsAround(c)));
		c = around(42.36, -71.06, 50, null);
		// 122 is also the excluded parent id in testCategoriesAndBudgetInfo, where it empties the
		// CS category set; here it removes 4771487.
		c.setExcludedCategoryids("122");
		assertEquals(Arrays.asList("3120001"), ids(ads.searchCSAdsAround(c)));
		// highest ppe first
		c = around(42.36, -71.06, 50, null);
		c.setSort(AdSearch.SORT_BY_MONEY);
		assertEquals(Arrays.asList("4771487", "3120001"), ids(ads.searchCSAdsAround(c)));
		// with room for one, the best paying one
		c.setMax(1);
		assertEquals(Arrays.asList("4771487"), ids(ads.searchCSAdsAround(c)));
		// a publisher that excludes Mexican restaurants
		c = around(29.7634, -95.3634, 1, null);
		// Within one mile of this Houston point only 2211001 matches, and the weatherchannel
		// exclusion set removes it.
		c.setPubid("weatherchannel");
		assertTrue(ads.searchCSAdsAround(c).isEmpty());
		// nothing matches: empty, or everything around the point when widening is asked for
		c = around(42.36, -71.06, 50, "sushi");
		assertTrue(ads.searchCSAdsAround(c).isEmpty());
		c.setForceFindAnything(true);
		// The widened result holds the same two listings as the unfiltered query at this point.
		assertEquals(2, ads.searchCSAdsAround(c).size());
	}

	/**
	 * Membership is checked per index: 5550001 is both an sp and an inhouse advertiser. 11278741
	 * appears in cat_1_all but not in the cs index, so it is no CS advertiser, and
	 * loadAdvertiserListing returns null for it.
	 */
	public void testAdvertisers() {
		assertTrue(ads.isCSAdvertiser("4771487"));
		assertFalse(ads.isCSAdvertiser("11278741"));
		assertTrue(ads.isSPAdvertiser("5550001"));
		assertTrue(ads.isGenericAdvertiser("6610001"));
		assertTrue(ads.isInhouseAdvertiser("5550001"));
		assertEquals("4", ads.getGenericAdvertiserReferenceId("6610001"));
		// 4771487 is not in the generic index, so it has no generic reference id.
		assertNull(ads.getGenericAdvertiserReferenceId("4771487"));
		assertEquals("A Slice of New York", ads.loadAdvertiserListing("6610002").getName());
		assertNull(ads.loadAdvertiserListing("11278741"));
		assertTrue(ads.reloadIndices());
		assertTrue(ads.isSPAdvertiser("5550002"));
	}

	private static Set<String> names(Set<Category> categories) {
		Set<String> names = new TreeSet<String>();
		for (Category c : categories) {
			names.add(c.getName());
		}
		return names;
	}

	/**
	 * Category summaries are chosen by an advertiser key and return leaf categories and their
	 * parent categories as separate sets.
	 */
	public void testCategoriesAndBudgetInfo() {
		AdvertiserCategorySearchCriteria c = new AdvertiserCategorySearchCriteria();
		c.setAdvertiser("CS_SP");
		c.setLat(42.1);
		c.setLng(-71.0);
		c.setMiles(50);
		CategoryInfo info = ads.getAllAdvertiserCategoryNames(c);
		assertEquals(new TreeSet<String>(Arrays.asList("Auto Repair")), names(info.getCategories()));
		assertEquals(new TreeSet<String>(Arrays.asList("Automotive")), names(info.getParentCategories()));
		c.setAdvertiser("CS");
		assertEquals(new TreeSet<String>(Arrays.asList("Pizza", "Visa")), names(ads.getAdvertiserCategoryIds(c).getCategories()));
		c.setAdvertiser("CS_OFFERS");
		assertEquals(new TreeSet<String>(Arrays.asList("Bars and Pubs")), names(ads.getAdvertiserCategoryIds(c).getCategories()));
		c.setAdvertiser("CS");
		c.setExcludedCategoryids("122");
		// the listing carrying an excluded parent category is left out whole
		assertTrue(ads.getAdvertiserCategoryIds(c).getCategories().isEmpty());
		// An advertiser key with no category index throws IllegalArgumentException instead of
		// returning an empty result.
		c.setAdvertiser("nobody");
		try {
			ads.getAdvertiserCategoryIds(c);
			fail("an unknown advertiser has no category index");
		} catch (IllegalArgumentException expected) {
		}

		// Each budget info list holds the version first and then the summary line written by the
		// parser.
		assertEquals("v1", ads.loadCSBudgetInfo().get(0));
		assertTrue(ads.loadGenericBudgetInfo().get(1).startsWith("Extarcted and Indexed 3 CS Listings with budget"));
	}
}
