/*
 * Stand-in for Twitter's v1 geo search and search APIs, which cannot be reached from here: a small
 * HTTP server on loopback that answers the two calls TwitterLocalSearch makes from a JSON file of
 * places and tweets (stubs/sample/twitter.json). Not part of the product.
 */
package com.dalvevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.spatial.tier.DistanceUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterStub {
	/** places farther than this from a lat/long query are left out */
	private static final double NEAR_MILES = 1.0;

	private final JSONArray places;
	private final JSONArray tweets;

	private TwitterStub(JSONObject data) throws Exception {
		places = data.getJSONArray("places");
		tweets = data.getJSONArray("tweets");
	}

	/**
	 * Starts the server on 127.0.0.1 at port (0 picks a free one) with the data of the file.
	 */
	public static HttpServer start(int port, String dataFile) throws Exception {
		final TwitterStub stub = new TwitterStub(new JSONObject(new String(Files.readAllBytes(new File(dataFile).toPath()),
				StandardCharsets.UTF_8)));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/1/geo/search.json", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				stub.answer(exchange, true);
			}
		});
		server.createContext("/search.json", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				stub.answer(exchange, false);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Arguments: the port, and the data file (default stubs/sample/twitter.json).
	 */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/sample/twitter.json");
		System.out.println("twitter stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private void answer(HttpExchange exchange, boolean geo) {
		try {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			JSONObject body = geo ? geoSearch(query) : search(query);
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception ex) {
			try {
				exchange.sendResponseHeaders(400, -1);
			} catch (Exception ignore) {
			}
		} finally {
			exchange.close();
		}
	}

	/** places whose full name holds the query text, or places near lat/long, nearest first */
	private JSONObject geoSearch(Map<String, String> query) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> distances = new HashMap<JSONObject, Double>();
		String text = query.get("query");
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			if (text != null) {
				if (place.getString("full_name").toLowerCase().contains(text.toLowerCase())) {
					found.add(place);
				}
			} else {
				double miles = DistanceUtils.getInstance().getDistanceMi(Double.parseDouble(query.get("lat")),
						Double.parseDouble(query.get("long")), place.getDouble("lat"), place.getDouble("lng"));
				if (miles <= NEAR_MILES) {
					distances.put(place, miles);
					found.add(place);
				}
			}
		}
		if (text == null) {
			Collections.sort(found, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return distances.get(a).compareTo(distances.get(b));
				}
			});
		}
		JSONArray result = new JSONArray();
		for (JSONObject place : found) {
			result.put(new JSONObject().put("id", place.getString("id")).put("place_type", place.getString("place_type"))
					.put("full_name", place.getString("full_name")));
		}
		return new JSONObject().put("result", new JSONObject().put("places", result));
	}

	/** the tweets of the place named by q=place:ID, at most max_results */
	private JSONObject search(Map<String, String> query) throws Exception {
		String q = query.get("q");
		String placeId = q.startsWith("place:") ? q.substring("place:".length()) : null;
		int max = query.containsKey("max_results") ? Integer.parseInt(query.get("max_results")) : 15;
		JSONArray results = new JSONArray();
		for (int i = 0; i < tweets.length() && results.length() < max; i++) {
			JSONObject tweet = tweets.getJSONObject(i);
			if (tweet.getString("place").equals(placeId)) {
				JSONObject t = new JSONObject(tweet, JSONObject.getNames(tweet));
				t.remove("place");
				results.put(t);
			}
		}
		return new JSONObject().put("results", results);
	}

	private static Map<String, String> parse(String rawQuery) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}
}
