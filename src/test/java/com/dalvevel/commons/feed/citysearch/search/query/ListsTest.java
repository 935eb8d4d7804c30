/*
 * Tests Lists, which is given both the main index and the lists index, and Recommendations, which
 * combines a Lists and a Profile to suggest listings that share lists with a given one. setUp
 * wires both to the sample directory, and moreLikeThis needs setProfile and setLists called first.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.Placelist;
import com.dalvevel.testutil.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * User lists and the recommendations drawn from them, on the sample indexes.
 */
public class ListsTest extends TestCase {
	private Lists lists;
	private Profile profile;

	@Override
	protected void setUp() throws Exception {
		String s = Sample.dir();
		lists = new Lists();
		lists.setIndexPath(s + "/main");
		lists.setListsIndexPath(s + "/lists");
		profile = new Profile();
		profile.setIndexPath(s + "/main");
		profile.setAdIndexPath(s + "/ads");
	}

	public void testListsAroundAndByUrl() {
		// The arguments are lat, lng, radius in miles, an optional keyword filter and a maximum
		// count.
		List<Placelist> around = lists.searchUserListsAround(42.36, -71.06, 5, null, 10);
		assertEquals(2, around.size());
		// nearest first
		assertEquals("Best Pizza in Boston", around.get(0).getName());
		assertEquals(4, around.get(0).getPlaceCount());
		assertEquals("Date Night", around.get(1).getName());
		assertEquals(1, lists.searchUserListsAround(42.36, -71.06, 5, "tables", 10).size());
		// A 0.01-mile radius holds no list's position, so the result is empty.
		assertTrue(lists.searchUserListsAround(42.36, -71.06, 0.01, null, 10).isEmpty());

		Placelist list = lists.getUserList("http://boston.citysearch.com/list/66822");
		assertEquals("Best Pizza in Boston", list.getName());
		List<String> names = new ArrayList<String>();
		for (CSListing poi : list.places()) {
			names.add(poi.getName());
		}
		assertEquals(4, names.size());
		assertTrue(names.containsAll(Arrays.asList("Upper Crust Pizza", "Coppa", "Regina Pizzeria", "Santarpio's Pizza")));
		// An unknown list URL and a blank URL both give null, not an exception.
		assertNull(lists.getUserList("http://boston.citysearch.com/list/1"));
		assertNull(lists.getUserList(" "));
	}

	public void testMoreLikeThis() {
		Recommendations rec = new Recommendations();
		rec.setProfile(profile);
		rec.setLists(lists);
		// 4771487 is on two lists; Coppa shares both, the others one; 9999999 is in no index
		List<CSListing> recs = rec.moreLikeThis("4771487", 15);
		assertEquals(5, recs.size());
		assertEquals("Coppa", recs.get(0).getName());
		assertEquals(1, rec.moreLikeThis("4771487", 1).size());
		// a listing on no list, and an unknown listing
		assertTrue(rec.moreLikeThis("3120002", 5).isEmpty());
		assertTrue(rec.moreLikeThis("1", 5).isEmpty());
	}
}
