/*
 * Checks the publisher exclusion map returned by excludedCategoriesbyPublisher, and that main
 * prints exactly one line per id in the weatherchannel set.
 */
package com.dalvevel.commons.feed.citysearch.search.budget;

import com.dalvevel.testutil.Sample;

import java.util.Set;

import junit.framework.TestCase;

public class ExcludedCategoriesTest extends TestCase {

	public void testByPublisherAndMain() throws Exception {
		Set<String> weather = ExcludedCategories.excludedCategoriesbyPublisher().get("weatherchannel");
		assertTrue(weather.contains("1700"));
		assertFalse(weather.contains("122"));
		// A publisher with no entry gets null, not an empty set, so callers must test for null.
		assertNull(ExcludedCategories.excludedCategoriesbyPublisher().get("other"));
		String out = Sample.out(new Sample.Main() {
			public void run() throws Exception {
				ExcludedCategories.main(new String[0]);
			}
		});
		// one line for each id of the table
		assertTrue(out.startsWith("catids.add(\"66\");\n"));
		assertEquals(weather.size(), out.trim().split("\n").length);
	}
}
