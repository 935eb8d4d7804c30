/*
 * Converts feed JSON into CSListing objects and back, with helpers that build the nested Category,
 * Review and Placelist values. fromJSON is the entry point: it rejects input with no usable id,
 * then copies each optional key it finds onto a new listing, calling categoryFromJSON,
 * reviewFromJSON and placelistFromJSON for nested arrays. fromJSON and placelistFromJSON call each
 * other, since a listing holds placelists and a placelist holds listings, and fromJSON also
 * recurses for the "because" listing. All methods are static and share no state.
 */
package com.dalvevel.commons.feed.citysearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSListingFactory {
	private CSListingFactory() {
		// no instance
	}
	/**
	 * Serialization is delegated to the listing itself; a null listing yields null rather than an
	 * exception.
	 */
	public static JSONObject toJSON(final CSListing poi) {
		if(poi == null) {
			return null;
		}
		return poi.toJSON(true);
	}
	public static CSListing fromJSON(final JSONObject json) {
		if(json == null) {
			return null;
		}
		
		// Stays null unless an "ids" key is present, so input without that key falls through to
		// the final return and yields null.
		CSListing poi = null;
		
		if (json.has("ids")) {
			final JSONArray ids = json.optJSONArray("ids");
			if (ids != null && ids.length() >= 1) {
				poi = new CSListing();
				// Later entries overwrite earlier ones: with ids [{"cs":"a"},{"cs":"b"}] the
				// listing id ends up "b"; a single entry may carry both keys.
				for (int i = 0; i < ids.length(); i++) {
					final JSONObject id = ids.optJSONObject(i);
					if (id.has("cs")) {
						final String listingId = id.optString("cs");
						poi.setListingId(listingId);
					}
					if (id.has("where")) {
						final String whereId = id.optString("where");
						poi.setWhereId(whereId);
					}
				}

				if (poi.getListingId() == null && poi.getWhereId() == null) {
					// must have either CitySearch or Where Customer Listing ID
					// to be valid
					return null;
				}

				if (json.has("source")) {
					// Enum.valueOf throws IllegalArgumentException when the string is not a
					// constant name, so an unknown source aborts the whole parse.
					poi.setSource(CSListing.sourceEnum.valueOf(json
							.optString("source")));
				}
				if (json.has("name")) {
					poi.setName(json.optString("name"));
				}
				if (json.has("thumburl")) {
					poi.setThumbUrl(json.optString("thumburl"));
				}
				if (json.has("location")) {
					final Location loc = new Location();
					final JSONObject ljson = json.optJSONObject("location");

					if (ljson.has("street")) {
						loc.setAddress1(ljson.optString("street"));
					}
					if (ljson.has("city")) {
						loc.setCity(ljson.optString("city"));
					}
					if (ljson.has("state")) {
						loc.setState(ljson.optString("state"));
					}
					if (ljson.has("zip")) {
						loc.setZip(ljson.optString("zip"));
					}
					if (ljson.has("lat")) {
						// optDouble yields NaN when the value is not a number, and that NaN is
						// stored as the coordinate.
						loc.setLat(ljson.optDouble("lat"));
					}
					if (ljson.has("lng")) {
						loc.setLng(ljson.optDouble("lng"));
					}
					poi.setAddress(loc);
					// Neighborhood is read from the location object but stored on the listing, not
					// on the Location.
					if (ljson.has("neighborhood")) {
						poi.setNeighborhood(ljson.optString("neighborhood"));
					}
				}
				if (json.has("phone")) {
					poi.setPhone(json.optString("phone"));
				}
				// the stored rating is the feed rating multiplied by 2
				if (json.has("rating")) {
					// A feed rating of 3.5 becomes the string "7.0"; a non-numeric rating gives
					// NaN, stored as "NaN".
					final String rating = new Double(json.optDouble("rating") * 2.0)
							.toString();
					poi.setRating(rating);
				}
				if (json.has("because")) {
					// The nested listing is parsed with the same rules as the outer one, so a
					// "because" entry without ids is dropped; a valid one is wrapped in a
					// one-element list.
					final CSListing because = CSListingFactory.fromJSON(json
							.optJSONObject("because"));
					if (because != null) {
						final List<CSListing> blist = new ArrayList<CSListing>();
						blist.add(because);
						poi.setBecause(blist);
					}
				}
				if (json.has("categories")) {
					final JSONArray arr = json.optJSONArray("categories");
					if (arr != null && arr.length() > 0) {
						final List<Category> cats = new ArrayList<Category>();
						// each category a json object
						for (int i = 0; i < arr.length(); i++) {
							// categoryFromJSON returns null for entries lacking id or name, and
							// those nulls are added to the list as they are.
							cats.add(CSListingFactory.categoryFromJSON(arr.optJSONObject(i)));
						}
						poi.setCategories(cats);
					}
				}
				if (json.has("distance")) {
					poi.setDistance(json.optDouble("distance"));
				}
				// Unlike tips, editorials, reviews, terms and lists, bullets, attributes and
				// images are set even when the array is missing or empty, giving an empty list.
				if (json.has("bullets")) {
					final JSONArray arr = json.optJSONArray("bullets");
					final List<String> bullets = new ArrayList<String>();
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							bullets.add(arr.optString(i));
						}
					}
					poi.setBullets(bullets);
				}
				if (json.has("attributes")) {
					JSONArray arr = json.optJSONArray("attributes");
					final List<String> attrs = new ArrayList<String>();
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							attrs.add(arr.optString(i));
						}
					}
					poi.setAttributes(attrs);
				}
				if (json.has("tips")) {
					final JSONArray arr = json.optJSONArray("tips");
					if (arr != null && arr.length() > 0) {
						final List<Tip> tips = new ArrayList<Tip>();
						for (int i = 0; i < arr.length(); i++) {
							final Tip t = new Tip();
							JSONObject tjson = arr.optJSONObject(i);
							t.setText(tjson.optString("text"));
							t.setTitle(tjson.optString("title"));
							tips.add(t);
						}
						poi.setTips(tips);
					}
				}
				if (json.has("images")) {
					final JSONArray arr = json.optJSONArray("images");
					final List<String> imgs = new ArrayList<String>();
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							imgs.add(arr.optString(i));
						}
					}
					poi.setImages(imgs);
				}
				if (json.has("reviewCount")) {
					poi.setReviewCount(json.optString("reviewCount"));
				}
				if (json.has("editorials")) {
					final JSONArray arr = json.optJSONArray("editorials");
					if (arr != null && arr.length() > 0) {
						final List<Review> editorials = new ArrayList<Review>();
						for (int i = 0; i < arr.length(); i++) {
							final Review edit = CSListingFactory.reviewFromJSON(arr
									.optJSONObject(i));
							editorials.add(edit);
						}
						poi.setEditorials(editorials);
					}
				}
				if (json.has("reviews")) {
					final JSONArray arr = json.optJSONArray("reviews");
					if (arr != null && arr.length() > 0) {
						final List<Review> reviews = new ArrayList<Review>();
						for (int i = 0; i < arr.length(); i++) {
							final Review review = CSListingFactory.reviewFromJSON(arr
									.optJSONObject(i));
							reviews.add(review);
						}
						poi.setUserReviews(reviews);
					}
				}
				if (json.has("terms")) {
					final JSONArray arr = json.optJSONArray("terms");
					if (arr != null && arr.length() > 0) {
						final List<TermFreq> terms = new ArrayList<TermFreq>();
						for (int i = 0; i < arr.length(); i++) {
							final JSONObject tjson = arr.optJSONObject(i);
							// A missing term becomes an empty string and a missing magnitude 0,
							// from the opt defaults.
							final TermFreq t = new TermFreq(tjson.optString("term"),
									tjson.optInt("magnitude"));
							terms.add(t);
						}
						poi.setTermFreqs(terms);
					}
				}
				if (json.has("lists")) {
					final JSONArray arr = json.optJSONArray("lists");
					if (arr != null && arr.length() > 0) {
						final List<Placelist> lists = new ArrayList<Placelist>();
						for (int i = 0; i < arr.length(); i++) {
							// Each placelist re-enters fromJSON for its places, so listings can
							// nest through lists to any depth the feed supplies.
							final Placelist list = CSListingFactory.placelistFromJSON(arr
									.optJSONObject(i));
							if (list != null) {
								lists.add(list);
							}
						}
						poi.setLists(lists);
					}
				}
				if (json.has("offer")) {
					final JSONObject ojson = json.optJSONObject("offer");
					final Offer offer = new Offer();
					// optString returns an empty string for an absent key, so all five Offer
					// fields are set even when the offer object lacks them.
					offer.setDescription(ojson.optString("description"));
					offer.setName(ojson.optString("name"));
					offer.setUrl(ojson.optString("url"));
					offer.setExpirationDate(ojson.optString("expirationDate"));
					offer.setText(ojson.optString("text"));
					poi.setOffer(offer);
				}

				if (json.has("webUrl")) {
					poi.setWebUrl(json.optString("webUrl"));
				}
				if (json.has("menuUrl")) {
					poi.setMenuUrl(json.optString("menuUrl"));
				}
				if (json.has("sendToUrl")) {
					poi.setSendToUrl(json.optString("sendToUrl"));
				}
				if (json.has("emailUrl")) {
					poi.setEmailUrl(json.optString("emailUrl"));
				}
				if (json.has("staticMapUrl")) {
					poi.setStaticMapUrl(json.optString("staticMapUrl"));
				}
				if (json.has("customerMessage")) {
					poi.setCustomerMessage(json.optString("customerMessage"));
				}
				if (json.has("tagline")) {
					poi.setTagline(json.optString("tagline"));
				}
				if (json.has("businessHours")) {
					poi.setBusinessHours(json.optString("businessHours"));
				}
				if (json.has("parking")) {
					poi.setParking(json.optString("parking"));
				}
				if (json.has("priceLevel")) {
					poi.setPriceLevel(json.optString("priceLevel"));
				}
				if (json.has("reservationUrl")) {
					poi.setReservationUrl(json.optString("reservationUrl"));
				}
			} else {
				// no ids, not a valid listing
				return null;
			}
		}
		return poi;
	}
	public static Category categoryFromJSON(final JSONObject json) {
		// Both id and name are required; otherwise null is returned, which callers may receive as
		// a list element or as a null parent.
		if(json == null || !json.has("id") || !json.has("name")) {
			return null;
		}
		final Category c = new Category(json.optString("id"), json
				.optString("name"));
		if (json.has("group")) {
			final JSONObject gjson = json.optJSONObject("group");
			// The group is attached only when it has both id and name; otherwise it is skipped
			// without error.
			if (gjson.has("id") && gjson.has("name")) {
				final Category.Group group = new Category.Group(gjson.optString("id"),
						gjson.optString("name"));
				c.setGroup(group);
			}
		}
		if (json.has("parent")) {
			// Parents are parsed recursively, so a chain of any depth is built; a parent lacking
			// id or name is set as null.
			c.setParent(categoryFromJSON(json.optJSONObject("parent")));
		}
		return c;
	}
	public static Review reviewFromJSON(final JSONObject json) {
		if(json == null) {
			return null;
		}
		// Every field uses optString, so absent keys become empty strings rather than null.
		final Review review = new Review();
		review.setAuthor(json.optString("author"));
		review.setCons(json.optString("cons"));
		review.setDate(json.optString("date"));
		review.setRating(json.optString("rating"));
		review.setPros(json.optString("pros"));
		review.setTitle(json.optString("title"));
		review.setReview(json.optString("review"));
		if (json.has("attribution")) {
			final JSONObject attr = json.optJSONObject("attribution");
			review.setAttribution(attr.optString("source"), attr
					.optString("sourceid"), attr.optString("logo"), attr
					.optString("url"));
		}
		return review;
	}
	public static Placelist placelistFromJSON(final JSONObject json) {
		if(json == null) {
			return null;
		}
		
		final Placelist placelist = new Placelist();
		placelist.setListUrl(json.optString("url"));
		placelist.setDescription(json.optString("description"));
		placelist.setName(json.optString("name"));
		// The count comes from the feed (0 when absent) and is not derived from the places parsed
		// below.
		placelist.setPlaceCount(json.optInt("count"));
		if (json.has("places")) {
			final JSONArray arr = json.optJSONArray("places");
			if(arr != null && arr.length() > 0) {
				final List<CSListing> pois = new ArrayList<CSListing>();
				
				for(int i=0; i  < arr.length(); i++) {
					// Places failing fromJSON's id check are dropped, so the added list can be
					// shorter than the array.
					final CSListing poi = CSListingFactory.fromJSON(arr.optJSONObject(i));
					if(poi != null) {
						pois.add(poi);
					}
				}
				placelist.addAll(pois);
			}
		}
		return placelist;
	}
}
