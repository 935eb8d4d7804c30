/*
 * Holds a small listing summary (ids, name, category, coordinates) built from a Lucene Document
 * and cached as a JSON string. createCSListingLite first tries the cache through
 * getCSListingLiteFromCache; on a miss it reads the document fields and writes the result back
 * under a where-id key and a listing-id key. toJSON and fromJSON define the short-key JSON form
 * that cache writes and reads both use, so the two must stay in step.
 */
package com.dalvevel.commons.feed.citysearch;

import com.dalvevel.util.cache.ICache;

import java.io.Serializable;

import org.apache.lucene.document.Document;
import org.json.JSONObject;

public class CSListingLite implements Serializable {
	/**
	 * Where-id entries are keyed CSLISTINGLITE plus the id and listing-id entries CSLISTINGLITECS
	 * plus the id, for example "CSListingLite_cs_42" for listing id 42.
	 */
	public static final String CSLISTINGLITE = "CSListingLite_";
	public static final String CSLISTINGLITECS = "CSListingLite_cs_";
	
	private static final long serialVersionUID = 8294806034906822321L;
	/**
	 * Short JSON keys shared by toJSON and fromJSON; renaming one stops entries already cached
	 * from being read back.
	 */
	private static final String WHEREID = "wid";
	private static final String LISTINGID = "lid";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String NAME = "name";
	private static final String CAT = "cat";
	
	public String listingId;
	public String whereId;
	/**
	 * Coordinates stay 0.0 when the document or JSON lacks them or they do not parse.
	 */
	public double lat;
	public double lng;
	public String name;
	public String category;
	
	public static CSListingLite createCSListingLite(final Document document, String whereid, final ICache cache, final boolean iswhereid, final boolean checkcache) {
		CSListingLite poi = null;
		
		if (checkcache && cache != null) {
			// The whereid argument is the lookup id, and iswhereid picks which key prefix it is
			// matched against.
			poi = CSListingLite.getCSListingLiteFromCache(iswhereid, whereid, cache);
		}
		if (poi == null) {

			poi = new CSListingLite();

			// An explicit whereid argument takes precedence over the document's "whereid" field.
			if (whereid != null) {
				poi.whereId = whereid;
			} else {
				whereid = document.get("whereid");
				if (whereid != null) {
					poi.whereId = whereid;
				}
			}
			final String listingid = document.get("listingid");
			if (listingid != null) {
				poi.listingId = listingid;
			}

			final String name = document.get("name");
			if (name != null) {
				poi.name = name;
			}
			final String cat = document.get("category");
			if (cat != null) {
				poi.category = cat;
			}
			final String lat = document.get("latitude_range");
			if (lat != null) {
				// Parse failures are swallowed, leaving lat at 0.0; the same holds for lng below.
				try {
					poi.lat = Double.parseDouble(lat);
				} catch (final Throwable e) {

				}
			}
			final String lng = document.get("longitude_range");
			if (lng != null) {
				try {
					poi.lng = Double.parseDouble(lng);
				} catch (final Throwable e) {

				}
			}
			// populate cache
			if (cache != null && whereid != null && whereid.trim().length() > 0) {
				// Caching happens only when a non-blank where id is known; the same JSON is then
				// stored under each id the listing has, so a later lookup by either id finds it.
				final JSONObject json = toJSON(poi);
				if(poi.whereId != null) {
					cache.setObject(CSListingLite.CSLISTINGLITE + poi.whereId, json.toString());
				}
				if(poi.listingId != null) {
				    cache.setObject(CSListingLite.CSLISTINGLITECS + poi.listingId, json.toString());
				}
			}
		}
		return poi;
	}
	/**
	 * Checks the cache (if one provided) for the given whereid or listingid and
	 * return the result if found, otherwise return null.
	 * 
	 * @param iswhereid true if the id is a whereid, false if it is a listingid
	 * @param whereid the id to look up
	 * @param cache the cache to check
	 * @return the cached listing, or null if not found
	 */
	public static CSListingLite getCSListingLiteFromCache(final boolean iswhereid, final String whereid,
			final ICache cache) {
		if (cache != null && whereid != null && whereid.trim().length() != 0) {
			final Object cachedob = cache.getObject(iswhereid ? CSListingLite.CSLISTINGLITE + whereid : CSListingLite.CSLISTINGLITECS + whereid);
			if (cachedob == null) {
				return null;
			} else {
				CSListingLite cs = null;

				try {
					// A non-String cache value or malformed JSON throws, is caught and leaves cs
					// null, so a bad entry reads as a miss.
					cs = CSListingLite.fromJSON(new JSONObject((String) cachedob));
				} catch (final Throwable t) {

				}

				return cs;
			}
		}
		return null;
	}
	public static JSONObject toJSON(final CSListingLite cs) {
		if (cs == null) {
			return null;
		}
		final JSONObject json = new JSONObject();
		if (cs.whereId != null) {
			try {
				json.put(CSListingLite.WHEREID, cs.whereId);
			} catch (final Exception e) {
				// wont happen
			}
		}
		if (cs.listingId != null) {
			try {
				json.put(CSListingLite.LISTINGID, cs.listingId);
			} catch (final Exception e) {
				// wont happen
			}
		}
		if (cs.category != null) {
			try {
				json.put(CSListingLite.CAT, cs.category);
			} catch (final Exception e) {
				// wont happen
			}
		}
		if (cs.name != null) {
			try {
				json.put(CSListingLite.NAME, cs.name);
			} catch (final Exception e) {
				// wont happen
			}
		}
		try {
			// lat and lng are always written, even when 0.0; org.json throws on NaN or infinite
			// values, which is caught here so that key is left out.
			json.put(CSListingLite.LAT, cs.lat);
		} catch (final Exception e) {
		}
		try {
			json.put(CSListingLite.LNG, cs.lng);
		} catch (final Exception e) {
		}
		return json;
	}
	public static CSListingLite fromJSON(final JSONObject json) {
		if (json == null) {
			return null;
		}
		final CSListingLite poi = new CSListingLite();
		// Keys absent from the JSON leave fields null or 0.0, as on a freshly built object.
		if (json.has(CSListingLite.WHEREID)) {
			poi.whereId = json.optString(CSListingLite.WHEREID);
		}
		if (json.has(CSListingLite.LISTINGID)) {
			poi.listingId = json.optString(CSListingLite.LISTINGID);
		}
		if (json.has(CSListingLite.CAT)) {
			poi.category = json.optString(CSListingLite.CAT);
		}
		if (json.has(CSListingLite.NAME)) {
			poi.name = json.optString(CSListingLite.NAME);
		}
		if (json.has(CSListingLite.LAT)) {
			poi.lat = json.optDouble(CSListingLite.LAT);
		}
		if (json.has(CSListingLite.LNG)) {
			poi.lng = json.optDouble(CSListingLite.LNG);
		}
		return poi;
	}
}
