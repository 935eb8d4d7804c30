/*
 * Holds one listing as a mutable, serializable bean and turns it into a JSON tree. Most fields are
 * plain get/set pairs, but categories and lists are read through categories() and lists(), which
 * create an empty list on first use. toJSON(full) always writes ids, contact data, location,
 * categories, offer and URLs, and writes the detail lists only when full is true. Nested listings
 * (list places and the first because entry) are written with full false, so nesting stops after
 * one level. The budget values (ppe, maxCap, clicksRemained), referenceId and the advertiser flag
 * are never written to JSON.
 */
package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local listing: ids, address, categories, user content and the budget values of an advertiser.
 */
public class CSListing implements Serializable {
	/**
	 * Java serialization compares this value when it reads an object back, so an instance written
	 * under a different value cannot be read.
	 */
	private static final long serialVersionUID = -5367906289493264609L;

	/**
	 * toJSON writes the constant's name() as the "source" string, so renaming a constant changes
	 * the JSON.
	 */
	public static enum sourceEnum { Citysearch, Localeze, Where }
	private String listingId;
	private String whereId;
	private String referenceId;
	private sourceEnum source;
	private String name;
	private String thumbUrl;
	private Location address;
	private String neighborhood;
	private String phone;
	/**
	 * Kept as a string, but toJSON parses it as a double and halves it.
	 */
	private String rating;
	/**
	 * toJSON writes only the first element, in the short (non-full) form.
	 */
	private List<CSListing> because;
	private List<Category> categories;
	/**
	 * toJSON always writes this, as 0.0 when it was never set; org.json rejects NaN or infinite
	 * doubles, so such a value makes toJSON throw.
	 */
	private double distance;
	private List<String> bullets;
	private List<String> attributes;
	private List<String> images;
	private List<Tip> tips;
	/**
	 * A string; the index document code parses it as an int and counts anything that cannot be
	 * parsed as 0.
	 */
	private String reviewCount;
	private List<Review> editorials;
	private List<Review> userReviews;
	private List<TermFreq> termFreqs;
	private List<Placelist> lists;
	private Offer offer;
	private String webUrl;
	private String menuUrl;
	private String sendToUrl;
	private String emailUrl;
	private String staticMapUrl;
	private String customerMessage;
	private String tagline;
	private String businessHours;
	private String parking;
	private String priceLevel;
	private String reservationUrl;
	/**
	 * ppe, maxCap and clicksRemained are left out of toJSON; they reach the index as separate
	 * stored fields.
	 */
	private double ppe;
	private double maxCap;
	private long clicksRemained;
	/**
	 * Only setNotAdvertiser sets this, and nothing clears it again; it is not part of the JSON
	 * form.
	 */
	private boolean notAdvertiser;

	public String getListingId() {
		return listingId;
	}

	public void setListingId(String listingId) {
		this.listingId = listingId;
	}

	public String getWhereId() {
		return whereId;
	}

	public void setWhereId(String whereId) {
		this.whereId = whereId;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public sourceEnum getSource() {
		return source;
	}

	public void setSource(sourceEnum source) {
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public Location getAddress() {
		return address;
	}

	public void setAddress(Location address) {
		this.address = address;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public List<CSListing> getBecause() {
		return because;
	}

	public void setBecause(List<CSListing> because) {
		this.because = because;
	}

	/**
	 * There is no matching getter; callers read the list through categories(), so passing null
	 * here is allowed.
	 */
	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public List<String> getBullets() {
		return bullets;
	}

	public void setBullets(List<String> bullets) {
		this.bullets = bullets;
	}

	public List<String> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<String> attributes) {
		this.attributes = attributes;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public List<Tip> getTips() {
		return tips;
	}

	public void setTips(List<Tip> tips) {
		this.tips = tips;
	}

	public String getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(String reviewCount) {
		this.reviewCount = reviewCount;
	}

	public List<Review> getEditorials() {
		return editorials;
	}

	public void setEditorials(List<Review> editorials) {
		this.editorials = editorials;
	}

	public List<Review> getUserReviews() {
		return userReviews;
	}

	public void setUserReviews(List<Review> userReviews) {
		this.userReviews = userReviews;
	}

	public List<TermFreq> getTermFreqs() {
		return termFreqs;
	}

	public void setTermFreqs(List<TermFreq> termFreqs) {
		this.termFreqs = termFreqs;
	}

	/**
	 * Like categories, this list is read back through lists().
	 */
	public void setLists(List<Placelist> lists) {
		this.lists = lists;
	}

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getMenuUrl() {
		return menuUrl;
	}

	public void setMenuUrl(String menuUrl) {
		this.menuUrl = menuUrl;
	}

	public String getSendToUrl() {
		return sendToUrl;
	}

	public void setSendToUrl(String sendToUrl) {
		this.sendToUrl = sendToUrl;
	}

	public String getEmailUrl() {
		return emailUrl;
	}

	public void setEmailUrl(String emailUrl) {
		this.emailUrl = emailUrl;
	}

	public String getStaticMapUrl() {
		return staticMapUrl;
	}

	public void setStaticMapUrl(String staticMapUrl) {
		this.staticMapUrl = staticMapUrl;
	}

	public String getCustomerMessage() {
		return customerMessage;
	}

	public void setCustomerMessage(String customerMessage) {
		this.customerMessage = customerMessage;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public void setBusinessHours(String businessHours) {
		this.businessHours = businessHours;
	}

	public String getParking() {
		return parking;
	}

	public void setParking(String parking) {
		this.parking = parking;
	}

	public String getPriceLevel() {
		return priceLevel;
	}

	public void setPriceLevel(String priceLevel) {
		this.priceLevel = priceLevel;
	}

	public String getReservationUrl() {
		return reservationUrl;
	}

	public void setReservationUrl(String reservationUrl) {
		this.reservationUrl = reservationUrl;
	}

	public double getPpe() {
		return ppe;
	}

	public void setPpe(double ppe) {
		this.ppe = ppe;
	}

	public double getMaxCap() {
		return maxCap;
	}

	public void setMaxCap(double maxCap) {
		this.maxCap = maxCap;
	}

	public long getClicksRemained() {
		return clicksRemained;
	}

	public void setClicksRemained(long clicksRemained) {
		this.clicksRemained = clicksRemained;
	}

	/**
	 * Never null: an empty list when no categories are set.
	 */
	public List<Category> categories() {
		// The new list is stored in the field, so items added to the returned list stay on the
		// listing and show up in toJSON.
		if (categories == null) {
			categories = new ArrayList<Category>();
		}
		return categories;
	}

	/**
	 * Never null: an empty list when no lists are set.
	 */
	public List<Placelist> lists() {
		// The list is stored just as in categories(), so additions made through the returned list
		// persist.
		if (lists == null) {
			lists = new ArrayList<Placelist>();
		}
		return lists;
	}

	public void setNotAdvertiser() {
		this.notAdvertiser = true;
	}

	public boolean isNotAdvertiser() {
		return notAdvertiser;
	}

	/**
	 * The JSON form that CSListingFactory.fromJSON reads back. Without full, the detail lists
	 * (bullets, attributes, tips, images, editorials, reviews, terms, lists, because) are left out.
	 */
	public JSONObject toJSON(boolean full) {
		try {
			final JSONObject json = new JSONObject();
			// Each id becomes an object with one key, "cs" first and then "where"; when neither id
			// is set, the array is written empty.
			final JSONArray ids = new JSONArray();
			if (listingId != null) {
				ids.put(new JSONObject().put("cs", listingId));
			}
			if (whereId != null) {
				ids.put(new JSONObject().put("where", whereId));
			}
			json.put("ids", ids);
			if (source != null) {
				json.put("source", source.name());
			}
			// org.json's put removes the key when the value is null, so unset strings such as
			// name, phone or the URLs below are simply absent.
			json.put("name", name);
			json.put("thumburl", thumbUrl);
			// A location object is written when either part exists; with only a neighborhood set,
			// it holds just that key.
			if (address != null || neighborhood != null) {
				final JSONObject location = new JSONObject();
				if (address != null) {
					location.put("street", address.getAddress1());
					location.put("city", address.getCity());
					location.put("state", address.getState());
					location.put("zip", address.getZip());
					location.put("lat", address.getLat());
					location.put("lng", address.getLng());
				}
				location.put("neighborhood", neighborhood);
				json.put("location", location);
			}
			json.put("phone", phone);
			// A rating that is not a number throws NumberFormatException, which the JSONException
			// catch does not cover; a rating of "8" is written as 4.0.
			if (rating != null) {
				// fromJSON doubles the feed rating when it stores it
				json.put("rating", Double.parseDouble(rating) / 2.0);
			}
			// A null list and an empty list both leave the key out; each category carries its
			// chain of parents through categoryToJSON.
			if (categories != null && !categories.isEmpty()) {
				final JSONArray arr = new JSONArray();
				for (Category c : categories) {
					arr.put(categoryToJSON(c));
				}
				json.put("categories", arr);
			}
			json.put("distance", distance);
			json.put("reviewCount", reviewCount);
			if (offer != null) {
				final JSONObject ojson = new JSONObject();
				ojson.put("description", offer.getDescription());
				ojson.put("name", offer.getName());
				ojson.put("url", offer.getUrl());
				ojson.put("expirationDate", offer.getExpirationDate());
				ojson.put("text", offer.getText());
				json.put("offer", ojson);
			}
			json.put("webUrl", webUrl);
			json.put("menuUrl", menuUrl);
			json.put("sendToUrl", sendToUrl);
			json.put("emailUrl", emailUrl);
			json.put("staticMapUrl", staticMapUrl);
			json.put("customerMessage", customerMessage);
			json.put("tagline", tagline);
			json.put("businessHours", businessHours);
			json.put("parking", parking);
			json.put("priceLevel", priceLevel);
			json.put("reservationUrl", reservationUrl);
			// The short form ends here, before any detail list is written.
			if (!full) {
				return json;
			}
			// bullets, attributes and images are written even when empty, unlike the lists below,
			// which need at least one element.
			if (bullets != null) {
				json.put("bullets", new JSONArray(bullets));
			}
			if (attributes != null) {
				json.put("attributes", new JSONArray(attributes));
			}
			if (images != null) {
				json.put("images", new JSONArray(images));
			}
			if (tips != null && !tips.isEmpty()) {
				final JSONArray arr = new JSONArray();
				for (Tip t : tips) {
					arr.put(new JSONObject().put("title", t.getTitle()).put("text", t.getText()));
				}
				json.put("tips", arr);
			}
			if (editorials != null && !editorials.isEmpty()) {
				json.put("editorials", reviewsToJSON(editorials));
			}
			if (userReviews != null && !userReviews.isEmpty()) {
				json.put("reviews", reviewsToJSON(userReviews));
			}
			if (termFreqs != null && !termFreqs.isEmpty()) {
				final JSONArray arr = new JSONArray();
				for (TermFreq t : termFreqs) {
					arr.put(new JSONObject().put("term", t.getTerm()).put("magnitude", t.getMagnitude()));
				}
				json.put("terms", arr);
			}
			if (lists != null && !lists.isEmpty()) {
				final JSONArray arr = new JSONArray();
				for (Placelist l : lists) {
					final JSONObject ljson = new JSONObject();
					ljson.put("url", l.getListUrl());
					ljson.put("description", l.getDescription());
					ljson.put("name", l.getName());
					ljson.put("count", l.getPlaceCount());
					// count comes from placeCount and is written even when places is empty, so it
					// need not match the length of the places array.
					if (!l.places().isEmpty()) {
						final JSONArray places = new JSONArray();
						for (CSListing p : l.places()) {
							// Nested listings use the short form, so a place's own lists and
							// because entries are never written.
							places.put(p.toJSON(false));
						}
						ljson.put("places", places);
					}
					arr.put(ljson);
				}
				json.put("lists", arr);
			}
			// fromJSON reads a single "because" listing
			if (because != null && !because.isEmpty()) {
				json.put("because", because.get(0).toJSON(false));
			}
			return json;
		} catch (JSONException ex) {
			// JSON errors, such as a NaN coordinate or distance, surface as an unchecked
			// exception, so callers need no catch.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The parent is nested as a full category object, so a chain of parents becomes nested
	 * "parent" objects, each with its own group.
	 */
	private static JSONObject categoryToJSON(Category c) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", c.getId());
		json.put("name", c.getName());
		// The group is written only when present, as an id/name pair.
		if (c.getGroup() != null) {
			json.put("group", new JSONObject().put("id", c.getGroup().getId()).put("name", c.getGroup().getName()));
		}
		if (c.getParent() != null) {
			json.put("parent", categoryToJSON(c.getParent()));
		}
		return json;
	}

	/**
	 * Reviews are written in list order; the four attribution values go into a nested
	 * "attribution" object only when at least one of them is non-null.
	 */
	private static JSONArray reviewsToJSON(List<Review> reviews) throws JSONException {
		final JSONArray arr = new JSONArray();
		for (Review r : reviews) {
			final JSONObject json = new JSONObject();
			json.put("author", r.getAuthor());
			json.put("cons", r.getCons());
			json.put("date", r.getDate());
			json.put("rating", r.getRating());
			json.put("pros", r.getPros());
			json.put("title", r.getTitle());
			json.put("review", r.getReview());
			if (r.getSource() != null || r.getSourceid() != null || r.getLogo() != null || r.getUrl() != null) {
				json.put("attribution", new JSONObject().put("source", r.getSource()).put("sourceid", r.getSourceid())
						.put("logo", r.getLogo()).put("url", r.getUrl()));
			}
			arr.put(json);
		}
		return arr;
	}
}
