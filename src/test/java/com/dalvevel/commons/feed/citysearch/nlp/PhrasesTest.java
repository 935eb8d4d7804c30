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

	public void testRemoveEmptyString() throws Exception {
		// run apart, so that a removal that never ends fails the test instead of hanging it
		final String[] result = new String[1];
		Thread removal = new Thread() {
			public void run() {
				result[0] = SentimentAnalysis.removeString(new StringBuilder(" good food "), "");
			}
		};
		removal.setDaemon(true);
		removal.start();
		removal.join(5000);
		assertEquals("good food", result[0]);
	}
}
