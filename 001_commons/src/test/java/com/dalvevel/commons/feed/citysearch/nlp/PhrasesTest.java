package com.dalvevel.commons.feed.citysearch.nlp;

import java.util.Arrays;

import junit.framework.TestCase;

public class PhrasesTest extends TestCase {

	public void testSplit() {
		assertEquals(Arrays.asList("staff is friendly", "food is delicious hot", "hot today"),
				Phrases.split("The staff is friendly and the food is delicious hot today"));
		// a stop word before the linking verb, or after the adjective, drops the phrase
		assertTrue(Phrases.split("and it is good and").isEmpty());
		assertTrue(Phrases.split("good food").isEmpty());
	}
}
