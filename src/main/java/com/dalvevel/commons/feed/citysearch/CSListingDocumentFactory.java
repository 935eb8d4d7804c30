/*
 * Converts a CSListing into Lucene documents and rebuilds listings from stored documents.
 * createAdDocument stores the whole JSON and the budget values as unindexed fields. It also adds
 * indexed fields for the ids, name, phone, categories, a combined "meta" text, the coordinates and
 * the normalized address parts. createCategoryDocument builds a smaller document of categories and
 * geo fields. Reading goes through createCSListing, which can consult and fill an ICache keyed by
 * CSLISTING plus the where id; createMiniCSListing copies a subset of its result.
 */
package com.dalvevel.commons.feed.citysearch;

import com.dalvevel.commons.feed.citysearch.search.Analyzer;
import com.dalvevel.commons.feed.citysearch.search.budget.ExcludedCategories;
import com.dalvevel.commons.util.LocationUtil;
import com.dalvevel.commons.util.search.LocalezeUtil;
import com.dalvevel.util.cache.ICache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.spatial.geohash.GeoHashUtils;
import org.json.JSONObject;

/**
 * Writes listings into Lucene documents and reads them back. The whole listing is kept as JSON in
 * the stored "json" field; the other fields serve the queries of Profile, AdSearch, Lists and
 * Search.
 */
public class CSListingDocumentFactory {
	/**
	 * Prefix of the cache keys; createCSListing writes, and getCSListingFromCache reads, CSLISTING
	 * + whereid, for example "CSListing_123".
	 */
	public static final String CSLISTING = "CSListing_";

	private CSListingDocumentFactory() {
	}

	public static org.apache.lucene.analysis.Analyzer getAnalyzerWrapper() {
		// Wraps the package's own Analyzer as the default for every field, with no per-field
		// analyzers added; each call returns a new wrapper.
		return new PerFieldAnalyzerWrapper(new Analyzer());
	}

	/**
	 * The listing document of the main, ad and budget indexes.
	 */
	public static Document createAdDocument(CSListing poi) {
		Document document = new Document();
		// Stored but not indexed; createCSListing parses this JSON to rebuild the listing.
		document.add(new Field("json", CSListingFactory.toJSON(poi).toString(), Field.Store.YES, Field.Index.NO));
		// budget values that the JSON form does not carry
		if (poi.getReferenceId() != null) {
			document.add(new Field("referenceid", poi.getReferenceId(), Field.Store.YES, Field.Index.NO));
		}
		// Numbers are stored as their String.valueOf text, for example 0.25 as "0.25".
		// createCSListing parses them back with Double.parseDouble, and clicks is read through a
		// double and cast to long.
		document.add(new Field("ppe", String.valueOf(poi.getPpe()), Field.Store.YES, Field.Index.NO));
		document.add(new Field("maxcap", String.valueOf(poi.getMaxCap()), Field.Store.YES, Field.Index.NO));
		document.add(new Field("clicks", String.valueOf(poi.getClicksRemained()), Field.Store.YES, Field.Index.NO));

		if (poi.getListingId() != null) {
			document.add(new Field("listingid", poi.getListingId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			// dirlistingid can hold two values, "cs" plus the listing id and "w" plus the where
			// id, so one field carries both id forms, told apart by their prefix.
			document.add(new Field("dirlistingid", "cs" + poi.getListingId(), Field.Store.NO, Field.Index.NOT_ANALYZED));
		}
		if (poi.getWhereId() != null) {
			document.add(new Field("whereid", poi.getWhereId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			document.add(new Field("dirlistingid", "w" + poi.getWhereId(), Field.Store.NO, Field.Index.NOT_ANALYZED));
		}
		// meta gathers the name, the category names and the id tokens into one analyzed text; it
		// is added only after the category loop.
		StringBuilder meta = new StringBuilder();
		if (poi.getName() != null) {
			document.add(new Field("name", poi.getName(), Field.Store.YES, Field.Index.ANALYZED));
			meta.append(poi.getName()).append(' ');
		}
		if (poi.getPhone() != null) {
			// Indexed as digits only; "(617) 555-0100" becomes "6175550100".
			document.add(new Field("phone", cleanPhone(poi.getPhone()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}

		// categories() stores an empty list on the listing when it had none, so building a
		// document can change the listing.
		List<Category> categories = poi.categories();
		if (!categories.isEmpty()) {
			// Only the first category's name goes into the analyzed, stored "category" field; the
			// loop below also adds each id as a numeric value under the same field name.
			document.add(new Field("category", categories.get(0).getName(), Field.Store.YES, Field.Index.ANALYZED));
		}
		for (Category c : categories) {
			// Integer.parseInt throws NumberFormatException on a non-numeric id, which aborts the
			// whole document. catid holds each category id and its direct parent's id, and meta
			// gets tokens such as "category42" and "parentcategory7".
			document.add(new NumericField("category").setIntValue(Integer.parseInt(c.getId())));
			document.add(new NumericField("catid").setIntValue(Integer.parseInt(c.getId())));
			meta.append(c.getName()).append(" category").append(c.getId()).append(' ');
			if (c.getParent() != null) {
				document.add(new NumericField("catid").setIntValue(Integer.parseInt(c.getParent().getId())));
				meta.append("parentcategory").append(c.getParent().getId()).append(' ');
			}
		}
		// Added even when empty, for example for a listing with no name and no categories.
		document.add(new Field("meta", meta.toString(), Field.Store.NO, Field.Index.ANALYZED));

		if (poi.getOffer() != null) {
			document.add(new Field("offer", "true", Field.Store.NO, Field.Index.NOT_ANALYZED));
		}
		Location address = poi.getAddress();
		// Coordinates are indexed three ways: as numeric range fields, as the formatted text
		// fields and geohash that addGeoFields adds.
		if (hasCoordinates(address)) {
			document.add(new NumericField("latitude_range", Field.Store.YES, true).setDoubleValue(address.getLat()));
			document.add(new NumericField("longitude_range", Field.Store.YES, true).setDoubleValue(address.getLng()));
			addGeoFields(document, address);
		}
		// nppe is indexed as a number but not stored; the stored ppe text above is the value that
		// is read back.
		document.add(new NumericField("nppe").setDoubleValue(poi.getPpe()));
		// Stays 0 when the count is null or not an integer; Integer.parseInt(null) also throws
		// NumberFormatException, so a missing count ends up here too.
		int reviews = 0;
		try {
			reviews = Integer.parseInt(poi.getReviewCount());
		} catch (NumberFormatException ex) {
			// unknown count
		}
		// Indexed as a string term, so it matches exact values only, not numeric ranges.
		document.add(new Field("reviews", String.valueOf(reviews), Field.Store.NO, Field.Index.NOT_ANALYZED));

		if (address != null) {
			String city = address.getCity();
			String state = address.getState();
			// Street, city, state, zip and neighborhood are joined with single spaces, nulls are
			// skipped, and the result is analyzed for text search.
			document.add(new Field("location", join(address.getAddress1(), city, state, address.getZip(), poi.getNeighborhood()),
					Field.Store.NO, Field.Index.ANALYZED));
			addAddressField(document, "zip", address.getZip());
			addAddressField(document, "city", city);
			// The combined forms need both city and state. With a null zip, city_state_zip equals
			// city_state: "Boston" and "MA" give "boston ma" for both.
			if (city != null && state != null) {
				addAddressField(document, "city_state", city + " " + state);
				addAddressField(document, "city_state_zip", join(city, state, address.getZip()));
			}
		}
		// The neighborhood is indexed even when the listing has no address.
		addAddressField(document, "neighborhood", poi.getNeighborhood());
		for (Placelist list : poi.lists()) {
			if (list.getListUrl() != null) {
				document.add(new Field("listurl", formatUrl(list.getListUrl()), Field.Store.NO, Field.Index.NOT_ANALYZED));
			}
		}
		addExcludedPublishers(document, categories);
		return document;
	}

	/**
	 * The category document of the cat_* indexes; null when the listing has no categories or no
	 * coordinates.
	 */
	public static Document createCategoryDocument(CSListing poi) {
		List<Category> categories = poi.categories();
		if (categories.isEmpty() || !hasCoordinates(poi.getAddress())) {
			return null;
		}
		Document document = new Document();
		if (poi.getListingId() != null) {
			document.add(new Field("listingid", poi.getListingId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		StringBuilder meta = new StringBuilder();
		for (Category c : categories) {
			// Each stored value packs id&name, plus &parentId&parentName when there is a parent,
			// for example "42&Pizza&7&Restaurants".
			String value = c.getId() + "&" + c.getName();
			meta.append("category").append(c.getId()).append(' ');
			if (c.getParent() != null) {
				value += "&" + c.getParent().getId() + "&" + c.getParent().getName();
				meta.append("parentcategory").append(c.getParent().getId()).append(' ');
			}
			document.add(new Field("categories", value, Field.Store.YES, Field.Index.NO));
		}
		// metacategory holds only id tokens, not names, unlike meta in the ad document.
		document.add(new Field("metacategory", meta.toString(), Field.Store.NO, Field.Index.ANALYZED));
		addGeoFields(document, poi.getAddress());
		addExcludedPublishers(document, categories);
		return document;
	}

	public static CSListing createCSListing(Document document, String whereid) {
		return createCSListing(document, whereid, null, false);
	}

	/**
	 * With checkCache, a listing cached for whereid is returned as is. Otherwise the listing is
	 * built from the document's stored JSON, or from the plain fields of a localeze or smb
	 * document, and stored in the cache when one is given.
	 */
	public static CSListing createCSListing(Document document, String whereid, ICache cache, boolean checkCache) {
		// A cache hit skips the document entirely, including its budget fields.
		if (checkCache) {
			CSListing cached = getCSListingFromCache(whereid, cache);
			if (cached != null) {
				return cached;
			}
		}
		CSListing poi;
		String json = document.get("json");
		if (json != null) {
			try {
				// Any parse failure is rethrown with the raw JSON in the message.
				poi = CSListingFactory.fromJSON(new JSONObject(json));
			} catch (Exception ex) {
				throw new IllegalArgumentException("Bad listing json " + json, ex);
			}
			// A null from fromJSON is returned as is and is not cached.
			if (poi == null) {
				return null;
			}
			// The budget values are set from their own stored fields, since the stored JSON lacks
			// them; a missing field gives 0 through parseDouble.
			poi.setReferenceId(document.get("referenceid"));
			poi.setPpe(parseDouble(document.get("ppe")));
			poi.setMaxCap(parseDouble(document.get("maxcap")));
			poi.setClicksRemained((long) parseDouble(document.get("clicks")));
		} else {
			// Documents without a json field go to LocalezeUtil, with 0.0 as its second argument.
			poi = LocalezeUtil.generateListing(document, 0.0);
		}
		// whereid replaces any where id the document holds, and only listings with a whereid are
		// cached, keyed as CSLISTING + whereid.
		if (whereid != null) {
			poi.setWhereId(whereid);
			if (cache != null) {
				cache.setObject(CSLISTING + whereid, poi);
			}
		}
		return poi;
	}

	/**
	 * The same lookup as createCSListing; the listing carries only ids, source, name, address,
	 * phone, rating and categories.
	 */
	public static CSListing createMiniCSListing(Document document, String whereid, ICache cache, boolean checkCache) {
		// Caching happens inside createCSListing, so the cache keeps the full listing, not this
		// trimmed copy.
		CSListing poi = createCSListing(document, whereid, cache, checkCache);
		if (poi == null) {
			return null;
		}
		CSListing mini = new CSListing();
		mini.setListingId(poi.getListingId());
		mini.setWhereId(poi.getWhereId());
		mini.setSource(poi.getSource());
		mini.setName(poi.getName());
		mini.setAddress(poi.getAddress());
		mini.setPhone(poi.getPhone());
		mini.setRating(poi.getRating());
		// The address and the categories list are shared with the full listing, not copied, so an
		// edit on one shows in the other.
		mini.setCategories(poi.categories());
		return mini;
	}

	public static CSListing getCSListingFromCache(String whereid, ICache cache) {
		if (cache == null || whereid == null) {
			return null;
		}
		// Casts whatever the cache holds under that key; a value of another type throws
		// ClassCastException.
		return (CSListing) cache.getObject(CSLISTING + whereid);
	}

	/**
	 * The digits of a phone number only.
	 */
	public static String cleanPhone(String phone) {
		// A null phone stays null.
		return phone == null ? null : phone.replaceAll("[^0-9]", "");
	}

	/**
	 * Lower-cased with every character that is not a letter or digit dropped, so a URL becomes one
	 * token.
	 */
	public static String formatUrl(String url) {
		return url == null ? null : url.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
	}

	/**
	 * Lower-cased, punctuation dropped and white space collapsed: "Boston, MA" gives "boston ma".
	 */
	public static String raw2addressFormat(String raw) {
		if (raw == null) {
			return null;
		}
		return raw.toLowerCase().replaceAll("[^\\p{L}\\p{N}\\s]", "").replaceAll("\\s+", " ").trim();
	}

	private static boolean hasCoordinates(Location address) {
		// Only lat and lng both 0.0 count as having no coordinates; a single zero, as on the
		// equator or the prime meridian, still counts as coordinates.
		return address != null && (address.getLat() != 0.0 || address.getLng() != 0.0);
	}

	private static void addGeoFields(Document document, Location address) {
		// Latitude and longitude go through LocationUtil.formatCoord, with 1 and 2 as the second
		// argument, and are analyzed; the geohash is indexed as one exact term.
		document.add(new Field("latitude", LocationUtil.formatCoord(address.getLat(), 1), Field.Store.NO, Field.Index.ANALYZED));
		document.add(new Field("longitude", LocationUtil.formatCoord(address.getLng(), 2), Field.Store.NO, Field.Index.ANALYZED));
		document.add(new Field("geohash", GeoHashUtils.encode(address.getLat(), address.getLng()), Field.Store.NO,
				Field.Index.NOT_ANALYZED));
	}

	private static void addAddressField(Document document, String field, String value) {
		if (value != null) {
			// Null values are skipped; other values are normalized by raw2addressFormat and
			// indexed as one exact term.
			document.add(new Field(field, raw2addressFormat(value), Field.Store.NO, Field.Index.NOT_ANALYZED));
		}
	}

	/**
	 * Adds one excludedpubs value for each publisher whose excluded set holds any category id or
	 * parent id; the break keeps a publisher from being added twice when several ids match.
	 */
	private static void addExcludedPublishers(Document document, List<Category> categories) {
		List<String> ids = new ArrayList<String>();
		for (Category c : categories) {
			ids.add(c.getId());
			if (c.getParent() != null) {
				ids.add(c.getParent().getId());
			}
		}
		for (Map.Entry<String, Set<String>> entry : ExcludedCategories.excludedCategoriesbyPublisher().entrySet()) {
			for (String id : ids) {
				if (entry.getValue().contains(id)) {
					document.add(new Field("excludedpubs", entry.getKey(), Field.Store.NO, Field.Index.ANALYZED));
					break;
				}
			}
		}
	}

	/**
	 * Skips null parts: join("a", null, "b") gives "a b".
	 */
	private static String join(String... parts) {
		StringBuilder buffer = new StringBuilder();
		for (String part : parts) {
			if (part != null) {
				buffer.append(part).append(' ');
			}
		}
		return buffer.toString().trim();
	}

	private static double parseDouble(String value) {
		// A missing value reads as 0.0; a non-numeric value throws NumberFormatException.
		return value == null ? 0.0 : Double.parseDouble(value);
	}
}
