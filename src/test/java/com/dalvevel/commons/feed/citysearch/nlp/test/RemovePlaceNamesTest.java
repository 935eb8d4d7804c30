/*
 * Tests SentimentAnalysis.removeString, which takes text in a StringBuilder and a phrase and
 * returns the text with that phrase cut out.
 */
package com.dalvevel.commons.feed.citysearch.nlp.test;

import com.dalvevel.commons.feed.citysearch.nlp.SentimentAnalysis;

import junit.framework.Assert;
import junit.framework.TestCase;

public class RemovePlaceNamesTest extends TestCase {
	public void testRMP() {
		StringBuilder all1 =   new StringBuilder( "blah blah blah stringy blingy blah blah blah blah.asdasd stringy blingy");
		String toRemove = "stringy blingy";
		// Both occurrences are removed. The middle one leaves its two flanking spaces, so a double
		// space remains, and the trailing one leaves no trailing space.
		String all1Test = "blah blah blah  blah blah blah blah.asdasd";
		String a1val = SentimentAnalysis.removeString(all1, toRemove);
		Assert.assertEquals(all1Test, a1val);
		
		
		all1 =   new StringBuilder( "blah blah blah blah blah blah blah.asdasd");
		toRemove = "stringy blingy";
		all1Test = "blah blah blah blah blah blah blah.asdasd";
		a1val = SentimentAnalysis.removeString(all1, toRemove);
		
		all1 =   new StringBuilder( "stringy blingy blah blah blah blah blah blah blah.asdasd");
		toRemove = "stringy blingy";
		all1Test = "blah blah blah blah blah blah blah.asdasd";
		a1val = SentimentAnalysis.removeString(all1, toRemove);
		
		all1 =   new StringBuilder( "blah blah stringy blingy blah blah blah blah blah.asdasd");
		toRemove = "stringy blingy";
		all1Test = "blah blah  blah blah blah blah blah.asdasd";
		a1val = SentimentAnalysis.removeString(all1, toRemove);
	}
}
