/*
 * Checks that substituteCityAbbrevs expands nyc only as a separate word: "blahnyc gelch" comes
 * back unchanged, while "blah nyc gelch" becomes "blah new york city gelch".
 */
package com.dalvevel.commons.feed.citysearch.search.query.test;

import com.dalvevel.commons.feed.citysearch.search.query.GeoSynonym;

import junit.framework.Assert;
import junit.framework.TestCase;

public class GeoSynonymTest extends TestCase {

	public void testSimple() {
				
		String test1 = "blahnyc gelch";
		String test2 = GeoSynonym.substituteCityAbbrevs(test1);
		Assert.assertEquals(test2,test1);
		
		test1 = "blah nyc gelch";
		test2 = GeoSynonym.substituteCityAbbrevs(test1);
		Assert.assertEquals(test2,"blah new york city gelch");
		
	}
	
	
}
