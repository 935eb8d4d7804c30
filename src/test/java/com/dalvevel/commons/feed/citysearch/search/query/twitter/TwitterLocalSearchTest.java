package com.dalvevel.commons.feed.citysearch.search.query.twitter;

import com.dalvevel.commons.feed.citysearch.search.query.Profile;
import com.dalvevel.stubs.TwitterStub;
import com.dalvevel.testutil.Sample;

import java.util.List;

import junit.framework.TestCase;

import com.sun.net.httpserver.HttpServer;

/**
 * TwitterLocalSearch against the Twitter stand-in, for listings of the sample main index.
 */
public class TwitterLocalSearchTest extends TestCase {

	public void testRecentTweetsForPlace() throws Exception {
		String s = Sample.dir();
		HttpServer server = TwitterStub.start(0, "stubs/sample/twitter.json");
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("twitter.api.base", base);
			System.setProperty("twitter.search.base", base);
			Profile profile = new Profile();
			profile.setIndexPath(s + "/main");
			profile.setAdIndexPath(s + "/ads");
			TwitterLocalSearch twitter = new TwitterLocalSearch();
			twitter.setProfile(profile);

			// Neptune Oyster: its place is found by name and two of its three tweets come back
			List<Tweet> tweets = twitter.recentTweetsForPlace("35886798", 2);
			assertEquals(2, tweets.size());
			assertEquals("oysterfan", tweets.get(0).getUsername());
			assertEquals("Raw bar was perfect tonight", tweets.get(1).getTweet());
			// the point lookup keeps the last Point of the answer
			assertEquals(new TwitterPlaceID("7b2e1d3f02", TwitterPlaceID.POINT), twitter.getTwitterPointID("35886798"));

			// Coppa: no place carries its name
			assertTrue(twitter.recentTweetsForPlace("3120010", 5).isEmpty());
		} finally {
			server.stop(0);
		}
	}
}
