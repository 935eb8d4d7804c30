/*
 * Looks up tweets posted at a business listing by turning the listing into a Twitter place and
 * then searching for tweets at that place. A listing id is loaded through the injected Profile, so
 * setProfile must be called before any lookup. The listing's name or coordinates drive a geo
 * search, and the JSON places it returns are filtered by place_type into a TwitterPlaceID.
 * recentTweetsForPlace chains the name-based lookup into a place:<id> search and maps each result
 * into a Tweet. Hosts come from the twitter.api.base and twitter.search.base system properties,
 * and failures are printed and returned as null or an empty list.
 */
package com.dalvevel.commons.feed.citysearch.search.query.twitter;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.search.query.Profile;
import com.dalvevel.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.lucene.search.spell.JaroWinklerDistance;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterLocalSearch {
	
	/**
	 * Shared list returned when no place is found or the lookup throws, so callers of
	 * recentTweetsForPlace get this same instance in both cases.
	 */
	private static final List<Tweet> EMPTY = new ArrayList<Tweet>();
	
	/**
	 * Source of listings by id; every public lookup dereferences it, so it must be set before the
	 * first call.
	 */
	private Profile profile;
	
	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	
	
	/**
	 * Searches places by the listing's name and returns the first poi place whose full_name scores
	 * above 0.9 against "name, city". If no poi passes that bar, the id of the last poi seen is
	 * kept and returned. Returns null when the response has no poi place or when any step throws.
	 */
	public TwitterPlaceID getTwitterPlaceID(String cslistingid) {
		try {
			String twitterPlaceId = null;
			
			CSListing poi = profile.loadProfile(cslistingid);
			String url = new StringBuilder(System.getProperty("twitter.api.base", "http://api.twitter.com")).append("/1/geo/search.json?")
			.append("query=")
			.append(java.net.URLEncoder.encode(poi.getName(),StringUtil.UTF8))
				.toString();
			
			JSONObject json = readJSONFromPage(url);
			JSONObject result =  json.getJSONObject("result");
			JSONArray places = result.getJSONArray("places");
			
			int n = places.length();
					
			for(int i =  0; i < n; i++) {
				JSONObject place = places.getJSONObject(i);
				String placeType = place.getString("place_type");
				if (placeType.equals(TwitterPlaceID.POI)) {
					twitterPlaceId = place.getString("id");
					String fullName = place.getString("full_name");
					// Compared against full_name: identical strings such as "Joe's Pizza, Boston"
					// on both sides score 1.0, which passes the 0.9 cut.
					String tempName =    poi.getName() + ", " + poi.getAddress().getCity();
					JaroWinklerDistance jw = new JaroWinklerDistance();
					float distance = jw.getDistance(fullName, tempName );
					// Lucene's JaroWinklerDistance returns a similarity from 0 to 1, with higher
					// meaning closer, so the loop stops at the first name that is close enough.
					if (distance > 0.9) {
						break;
					}
				}
			}
			if (twitterPlaceId == null) return null;
			return new TwitterPlaceID(twitterPlaceId, TwitterPlaceID.POI); 
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same geo search, but keyed by the listing's latitude and longitude. It keeps the id of the
	 * last place whose type is Point and returns null when none matches or on error.
	 */
	public TwitterPlaceID getTwitterPointID(String cslistingid) {
		try {
			
			String twitterPlaceId = null;
                        
                        CSListing poi = profile.loadProfile(cslistingid);
                        String url = new StringBuilder(System.getProperty("twitter.api.base", "http://api.twitter.com")).append("/1/geo/search.json?")
                        .append("lat=")
                        .append(java.net.URLEncoder.encode(String.valueOf(poi.getAddress().getLat()),StringUtil.UTF8))
                        .append("&long=")
                        .append(java.net.URLEncoder.encode(String.valueOf(poi.getAddress().getLng()), StringUtil.UTF8))
			.toString();
			
			JSONObject json = readJSONFromPage(url);
			JSONObject result =  json.getJSONObject("result");
			JSONArray places = result.getJSONArray("places");
			
			int n = places.length();
			for(int i =  0; i < n; i++) {
				JSONObject place = places.getJSONObject(i);
				String placeType = place.getString("place_type");
				if (placeType.equals(TwitterPlaceID.POINT)) {
					twitterPlaceId = place.getString("id");
				}
			}
			
			if (twitterPlaceId == null) return null;
			return new TwitterPlaceID(twitterPlaceId, TwitterPlaceID.POINT);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Resolves the listing by name, then fetches its tweets; a missing place or any exception
	 * yields the shared EMPTY list.
	 */
	public List<Tweet> recentTweetsForPlace(String cslistingid,int howMany) {
		
		try {
			TwitterPlaceID twitterPlaceId = getTwitterPlaceID(cslistingid);
			
			if ( twitterPlaceId == null) {
				return EMPTY;
			}
			
			return recentTweets(twitterPlaceId, howMany);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
			
	return EMPTY;	
	}
	
	/**
	 * Queries the search endpoint for place:<id>, asking for howMany results, and copies each
	 * result's id, avatar URL, creation time, user name, user id and text into a Tweet. An
	 * exception partway through is printed, and the tweets built so far are returned.
	 */
	private List<Tweet> recentTweets(TwitterPlaceID twitterPlaceId,int howMany) {
		List<Tweet> tweets = new ArrayList<Tweet>();
		
		try {
			String url = new StringBuilder(System.getProperty("twitter.search.base", "http://search.twitter.com")).append("/search.json?")
			.append("q=")
			.append(java.net.URLEncoder.encode("place:"+twitterPlaceId.getPlaceId(),StringUtil.UTF8))
			.append("&max_results=")
				.append(howMany)
					.toString();
			
			JSONObject json = readJSONFromPage(url);
			JSONArray  result = json.getJSONArray("results");
				for(int i = 0, n = result.length(); i < n; i++ ){
					JSONObject j = result.getJSONObject(i);
					Tweet tweet = new Tweet();
					tweet.setId(j.getString("id"));
					tweet.setProfileImageUrl(j.getString("profile_image_url"));
					tweet.setCreatedAt(j.getString("created_at"));
					tweet.setUsername(j.getString("from_user"));
					tweet.setUserid(j.getString("from_user_id"));
					tweet.setTweet(j.getString("text"));
					tweets.add(tweet);
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return tweets;
	}
	
	
	/**
	 * Parses the whole response body as a single JSON object, so a body that is not an object
	 * throws here.
	 */
	private static JSONObject readJSONFromPage(String url) throws Exception {
	    return new JSONObject(readPage(url));
	}
	
	/**
	 * The status code is not checked, so an error body reaches the JSON parser and fails there.
	 * The connection is released after the body has been read, or after the call failed.
	 */
	private static String readPage(String url) throws Exception {
		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(url);
		try {
			client.executeMethod(method);
			return method.getResponseBodyAsString();
		} finally {
			method.releaseConnection();
		}
	}
	
	
	/**
	 * Runs a sample lookup: args[0] and args[1] become the listing and ad index paths for Profile,
	 * and the tweets found for one fixed listing id are printed.
	 */
	public static void main(String[] args) throws Exception {
		Profile profile = new Profile();
		profile.setIndexPath(args[0]);
		profile.setAdIndexPath(args[1]);
		TwitterLocalSearch twitter = new TwitterLocalSearch();
		twitter.setProfile(profile);
		
		List<Tweet> tweets= twitter.recentTweetsForPlace("35886798",5);
		for(Tweet tweet: tweets) {
			System.out.println(tweet);
		}
	}
	
}
