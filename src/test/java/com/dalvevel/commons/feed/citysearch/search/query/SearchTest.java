/*
 * Tests Search against the sample main, did-you-mean, localeze, smb and cs indexes and a geocoder
 * place index. The tests cover radius and location-text searches, category and exclusion filters,
 * paging, name and smb name searches with their retries, merging of outside listings by CS id,
 * type-ahead and spelling suggestions. One Search is stored in a static field and built only on
 * the first setUp, with zips.csv parsed into places-search before the Geocoder is pointed at it.
 * Later tests reuse that instance, so a setter called in one test carries over to the tests after
 * it.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.Location;
import com.dalvevel.commons.feed.spatial.geocoder.Geocoder;
import com.dalvevel.commons.feed.spatial.geocoder.GeocoderParser;
import com.dalvevel.testutil.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.json.JSONArray;

/**
 * Search over the sample main, localeze, smb, location, category and did-you-mean indexes.
 */
public class SearchTest extends TestCase {
	/**
	 * Static and built lazily, so every test method in this class shares it.
	 */
	private static Search search;
	private String s;

	@Override
	protected void setUp() throws Exception {
		s = Sample.dir();
		// Only the first test parses zips.csv and configures the indexes; later tests find the
		// field non-null and skip this block.
		if (search == null) {
			search = new Search();
			search.setIndexPath(s + "/main");
			search.setDymIndexPath(s + "/dym");
			search.setLocalezeIndexPath(s + "/localeze");
			search.setSmbIndexPath(s + "/smb");
			search.setAdIndexPath(s + "/cs");
			GeocoderParser.parsePlaces("stubs/sample/zips.csv", s + "/places-search");
			Geocoder geocoder = new Geocoder();
			geocoder.setIndexPath(s + "/places-search");
			search.setGeocoder(geocoder);
		}
	}

	/**
	 * Every criteria is marked as a mobile call, and the localeze radius test sets it back to
	 * false.
	 */
	private static Search.SearchCriteria criteria(String keywords, double lat, double lng, double miles, int perPage) {
		Search.SearchCriteria c = new Search.SearchCriteria();
		c.setKeywords(keywords);
		c.setLat(lat);
		c.setLng(lng);
		c.setMiles(miles);
		c.setItemsPerPage(perPage);
		c.setIsMobileCall(true);
		return c;
	}

	private static List<String> names(SearchResult result) {
		List<String> names = new ArrayList<String>();
		for (CSListing poi : result.pois()) {
			names.add(poi.getName());
		}
		return names;
	}

	public void testSearchAround() throws Exception {
		// "pizza" names a category, so Regina Pizzeria matches by its category id; nearest first
		Search.SearchCriteria c = criteria("pizza", 42.36, -71.06, 5, 2);
		SearchResult result = search.searchAround(c);
		assertEquals(3, result.getTotalItems());
		assertEquals(Arrays.asList("Regina Pizzeria", "Upper Crust Pizza"), names(result));
		assertTrue(result.pois().get(0).getDistance() > 0.3 && result.pois().get(0).getDistance() < 0.5);
		c = criteria("pizza", 42.36, -71.06, 5, 2);
		c.setPage(1);
		assertEquals(Arrays.asList("Santarpio's Pizza"), names(search.searchAround(c)));
		c = criteria("pizza", 42.36, -71.06, 5, 10);
		// With filterDocIds set, Santarpio's Pizza drops out and only two of the three pizza hits
		// remain.
		c.setFilterDocIds(true);
		assertEquals(Arrays.asList("Regina Pizzeria", "Upper Crust Pizza"), names(search.searchAround(c)));
		c = criteria(null, 42.36, -71.06, 5, 10);
		c.setCategoryids("4200");
		assertEquals(3, search.searchAround(c).getTotalItems());
		// "and" between two words leaves them apart
		assertEquals(Arrays.asList("Neptune Oyster"), names(search.searchAround(criteria("neptune and oyster", 42.36, -71.06, 5, 10))));
		// Lat, lng and radius are all zero, so the phone alone finds the listing.
		c = criteria(null, 0, 0, 0, 1);
		c.setPhone("617-742-3474");
		assertEquals(Arrays.asList("Neptune Oyster"), names(search.searchAround(c)));

		// a location is matched as text: city and state, zip, city
		c = criteria("pizza", 0, 0, 0, 10);
		c.setLocation("Boston, MA");
		// Matching "Boston, MA" as text gives two pizza listings, fewer than the three within the
		// 5-mile radius above.
		assertEquals(2, search.searchAround(c).getTotalItems());
		c = criteria("pizza", 0, 0, 0, 10);
		c.setLocation("02113");
		assertEquals(Arrays.asList("Regina Pizzeria"), names(search.searchAround(c)));
		c = criteria("coppa", 0, 0, 0, 10);
		c.setLocation("Boston");
		assertEquals(Arrays.asList("Coppa"), names(search.searchAround(c)));

		c = criteria(null, 42.36, -71.06, 5, 10);
		c.setOffersOnly(true);
		assertEquals(Arrays.asList("Boston Beer Works"), names(search.searchOffersAround(c)));
	}

	public void testExcludedCategoriesAround() {
		// the three pizza places are left out, the other listings around the point come back
		Search.SearchCriteria c = criteria(null, 42.36, -71.06, 5, 20);
		// The unfiltered count is the baseline, so the assertion holds whatever other listings the
		// sample has near this point.
		int all = search.searchAround(c).getTotalItems();
		c = criteria(null, 42.36, -71.06, 5, 20);
		c.setExcludedCategoryids("1622");
		SearchResult result = search.searchAround(c);
		assertEquals(all - 3, result.getTotalItems());
		assertFalse(names(result).contains("Regina Pizzeria"));
		c = criteria("pizza", 42.36, -71.06, 5, 20);
		c.setExcludedCategoryids("4200");
		// Excluding 4200 leaves the pizza count at 3, so none of the pizza hits carries that id.
		assertEquals(3, search.searchAround(c).getTotalItems());
	}

	public void testLocalezeListingAround() {
		// 5 Star Pizza is 0.69 miles north of the point: left out within half a mile, first within one
		Search.SearchCriteria c = criteria("5 star pizza", 42.353, -71.055, 0.5, 10);
		c.setIsMobileCall(false);
		assertTrue(search.searchAround(c).pois().isEmpty());
		c = criteria("5 star pizza", 42.353, -71.055, 1, 10);
		c.setIsMobileCall(false);
		SearchResult result = search.searchAround(c);
		assertEquals(Arrays.asList("5 Star Pizza", "Upper Crust Pizza"), names(result));
		// Each listing in a merged result is tagged with its source, so the localeze hit reads
		// Localeze.
		assertEquals(CSListing.sourceEnum.Localeze, result.pois().get(0).getSource());
		assertEquals(0.69, result.pois().get(0).getDistance(), 0.02);
	}

	public void testGeoSearchAndResultsByCSId() throws Exception {
		// geoSearch fills in the distance from the criteria point, so a match has a positive
		// distance.
		SearchResult result = search.geoSearch(criteria("neptune", 42.36, -71.06, 5, 10));
		assertEquals(Arrays.asList("Neptune Oyster"), names(result));
		assertTrue(result.pois().get(0).getDistance() > 0);
		// This overload takes the query as a separate argument; with null keywords in the
		// criteria, that argument alone selects three listings.
		assertEquals(3, search.geoSearch(criteria(null, 42.36, -71.06, 5, 10), "seafood").getTotalItems());

		CSListing known = new CSListing();
		known.setListingId("4771487");
		CSListing inLocaleze = new CSListing();
		inLocaleze.setListingId("123");
		inLocaleze.setName("5 Star Pizza");
		inLocaleze.setPhone("6175550101");
		Location loc = new Location();
		loc.setLat(42.363);
		loc.setLng(-71.055);
		inLocaleze.setAddress(loc);
		CSListing unknown = new CSListing();
		unknown.setListingId("124");
		unknown.setName("Nowhere Diner");
		unknown.setAddress(new Location());
		// The inputs resolve in order. A known listing id returns the main-index listing. An
		// unknown id whose name, phone and point are those of a localeze listing returns that
		// listing, with its where id and no listing id. Anything else comes back with the Where
		// source.
		List<CSListing> pois = search.getResultsByCSId(Arrays.asList(known, inLocaleze, unknown)).pois();
		assertEquals("Upper Crust Pizza", pois.get(0).getName());
		assertEquals(CSListing.sourceEnum.Localeze, pois.get(1).getSource());
		assertNull(pois.get(1).getListingId());
		assertEquals("7001", pois.get(1).getWhereId());
		assertEquals("100 Hanover St", pois.get(1).getAddress().getAddress1());
		assertEquals(CSListing.sourceEnum.Where, pois.get(2).getSource());
	}

	public void testNameSearches() throws Exception {
		Search.SearchCriteria c = criteria("neptune oyster", 0, 0, 0, 10);
		c.setLocation("boston");
		assertEquals(Arrays.asList("Neptune Oyster"), names(search.nameSearch(c)));
		// the localeze listing of the same name is a duplicate; another name is added at the end
		c.setKeywords("upper crust pizza");
		SearchResult result = search.nameSearch(c);
		// A single result means the localeze duplicate was dropped and the Citysearch record kept.
		assertEquals(Arrays.asList("Upper Crust Pizza"), names(result));
		assertEquals(CSListing.sourceEnum.Citysearch, result.pois().get(0).getSource());
		c.setKeywords("5 star pizza");
		assertEquals(CSListing.sourceEnum.Localeze, search.nameSearch(c).pois().get(0).getSource());
		// the localeze listing must lie in the location, also given as city and state
		c.setKeywords("houston pizza co");
		// Houston Pizza Co is found in Houston by smbNameSearch below, so it is outside the Boston
		// location given here.
		assertTrue(search.nameSearch(c).pois().isEmpty());
		c.setKeywords("5 star pizza");
		c.setLocation("Boston, MA");
		assertEquals(Arrays.asList("5 Star Pizza"), names(search.nameSearch(c)));

		// smb hits first, then localeze
		c = criteria("upper crust pizza", 0, 0, 0, 10);
		c.setLocation("boston, ma");
		List<CSListing> pois = search.smbNameSearch(c).pois();
		assertEquals(Arrays.asList("8001", "7002"), Arrays.asList(pois.get(0).getWhereId(), pois.get(1).getWhereId()));
		// the quoted name finds nothing in Houston, so the unquoted words are tried
		c.setLocation("houston, tx");
		assertEquals(Arrays.asList("Houston Pizza Co"), names(search.smbNameSearch(c)));
		// more than one comma: no location restriction
		c.setLocation("houston, tx, usa");
		// With no location restriction, two listings of this name come back.
		assertEquals(2, search.smbNameSearch(c).getTotalItems());
		c.setLocation("boston ma 02109");
		// A location written without commas, as city, state and zip, also gives a count of 2.
		assertEquals(2, search.smbNameSearch(c).getTotalItems());
		// a possessive: "joe's pizza" is searched as "joe pizza"
		c = criteria("joe's pizza", 0, 0, 0, 10);
		c.setLocation("02108");
		assertEquals(Arrays.asList("Joe's Pizza"), names(search.smbNameSearch(c)));
		assertEquals(Arrays.asList("Pizza Palace"), names(search.smbNameSearch(criteria("pizza palace", 37.325, -121.915, 5, 10))));
		// At point 0,0 with a 5-mile radius, nothing of this name is in range.
		assertEquals(0, search.smbNameSearch(criteria("pizza palace", 0, 0, 5, 10)).getTotalItems());
		// stripPunct turns the apostrophe, the ampersand and the backslash each into one space and
		// keeps the other characters. That gives three spaces between "s" and "co" and one
		// trailing space.
		assertEquals("joe s   co ", Search.stripPunct("joe's & co\\"));

		// the quoted "pizza regina" finds nothing near the point; the retry on its words does
		assertTrue(names(search.smbNameSearch(criteria("pizza regina", 42.36, -71.06, 5, 10))).contains("Pizzeria Regina"));

		// The suggest array holds the two "upper" matches, with smb where id 8001 first.
		JSONArray suggest = search.smbTypeAheadName(criteria("upper", 0, 0, 0, 10)).getJSONArray("suggest");
		assertEquals(2, suggest.length());
		assertEquals("8001", suggest.getJSONObject(0).getString("whereid"));
	}

	public void testTypeAheadAndDidYouMean() throws Exception {
		List<String> bost = search.typeAhead("bost", 50);
		// The second argument caps the count, and 50 leaves all five "bost" matches.
		assertEquals(5, bost.size());
		assertTrue(bost.contains("Boston Sail Loft"));
		// category names come first
		assertEquals("Pizza", search.typeAhead("pizz", 10).get(0));
		assertEquals(5, search.typeAhead(criteria("bost", 42.36, -71.06, 5, 10)).size());
		// A 1.5-mile radius and one item per page reduce the five matches to one.
		assertEquals(1, search.typeAhead(criteria("bost", 42.36, -71.06, 1.5, 1)).size());
		assertEquals(Arrays.asList("boston ma", "boston ma 02108", "boston ma 02109"), search.typeAheadLocation("Bost", 3));
		// the whole prefix is one term
		assertEquals(Arrays.asList("boston ma 02108", "boston ma 02109"), search.typeAheadLocation("boston ma 021", 2));
		// Case and the comma are dropped before matching, so "Boston, MA" gives "boston ma" first.
		assertEquals("boston ma", search.typeAheadLocation("Boston, MA", 5).get(0));
		assertEquals(Arrays.asList("san jose ca"), search.typeAheadLocation("san jo", 5));
		assertEquals(Arrays.asList("Neptune Oyster"), search.typeAheadPlaceList("nep", 5));
		assertEquals(3, search.typeAheadPlaceList(criteria("seafood", 42.36, -71.06, 5, 10)).size());
		assertEquals("Houston", search.filterLocations("hou").get(0).getCity());
		assertTrue(search.filterLocations(" ").isEmpty());
		// setting the same path again keeps the shared searcher open
		search.setDymIndexPath(s + "/dym");
		assertEquals("restaurant", search.didYouMean("Resturannt", 5).get(0));
		assertEquals("pizza", search.didYouMean("pizz", 1).get(0));
		assertEquals(1, search.didYouMean("pizz", 1).size());
		// Null input gives an empty list, not an exception.
		assertTrue(search.didYouMean(null, 5).isEmpty());
	}

	public void testDemoRun() throws Exception {
		// Sample.link makes /idx/localeze and /idx/smb lead to the sample indexes before main
		// runs.
		Sample.link("/idx/localeze", s + "/localeze");
		Sample.link("/idx/smb", s + "/smb");
		String out = Sample.out(new Sample.Main() {
			public void run() throws Exception {
				Search.main(new String[] { s + "/main", s + "/dym" });
			}
		});
		// The output is passed as the assertion message, so a failure shows what main printed.
		assertTrue(out, out.contains("results for search on query: \"coppa\" count: 1"));
		assertTrue(out, out.contains("boston ma boston ma 02108 boston ma 02109 boston ma 02114 boston ma 02116"));
		assertTrue(out, out.contains("neptune oyster"));
	}
}
