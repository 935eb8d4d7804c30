/*
 * Recommends listings related to a given listing by counting how often each id appears in the
 * related ids that Lists returns, then loading the most frequent ones through Profile. Both
 * collaborators must be set before moreLikeThis is called. A main method wires them to index paths
 * from the command line and prints sample results.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Recommendations {
	
	/**
	 * Every early exit returns this same static instance.
	 */
	private static final List<CSListing> EMPTY = new ArrayList<CSListing>();
	
	private Profile profile;
	private Lists lists;
	
	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public void setLists(Lists lists) {
		this.lists = lists;
	}


	/**
	 * Returns up to howMany listings ordered by how often their ids occur in the related id list,
	 * leaving out listingid itself; for example ids a,b,a,c,a,b give a=3, b=2, c=1 and the order
	 * a, b, c.
	 */
	public List<CSListing> moreLikeThis(String listingid, int howMany) {
		CSListing poi = profile.loadProfile(listingid);
		if (poi == null) {
			return EMPTY;
		}
		if (poi.lists().isEmpty()) {
			return EMPTY;
		}
		List<String> allListingIds = lists.getAllListingIds(listingid);
		if (allListingIds.isEmpty()) {
			return EMPTY;
		}
		Map<String, PlaceCount> placecount = new HashMap<String, PlaceCount>();
		PlaceCount pc;
		for (String lid : allListingIds) {
			pc = placecount.get(lid);
			if (pc == null) {
				pc = new PlaceCount();
				pc.place = lid;
				pc.count = 1;
			} else {
				pc.count++;
			}
			placecount.put(lid, pc);
		}
		if (placecount.isEmpty()) {
			return EMPTY;
		}
		List<PlaceCount> counts = new ArrayList<PlaceCount>();
		for (Map.Entry<String, PlaceCount> entry : placecount.entrySet()) {
			counts.add(entry.getValue());
		}
		// Sorts by count, highest first; ties keep the HashMap's iteration order because
		// Collections.sort is stable.
		Collections.sort(counts, new Comparator<PlaceCount>() {
			public int compare(PlaceCount o1, PlaceCount o2) {
				return new Integer(o2.count).compareTo(new Integer(o1.count));
			}
		});
		List<CSListing> places = new ArrayList<CSListing>();
		for (PlaceCount c : counts) {
			if (places.size() >= howMany) {
				break;
			}
			if (c.place.equals(listingid)) {
				continue;
			}
			// A listing that fails to load is left out and does not count toward howMany.
			CSListing listing = profile.loadProfile(c.place);
			if (listing != null) {
				places.add(listing);
			}
		}
		return places;
	}
	
	private static class PlaceCount {
		private String place;
		private int count;
	}
	
	/**
	 * Expects three arguments: the index path shared by both collaborators, the ad index path and
	 * the lists index path.
	 */
	public static void main(String[] args) throws Exception {
		Profile profile = new Profile();
		profile.setIndexPath(args[0]);
		profile.setAdIndexPath(args[1]);

		Lists lists = new Lists();
		lists.setIndexPath(args[0]);
		lists.setListsIndexPath(args[2]);
		
		Recommendations rec = new Recommendations();
		rec.setProfile(profile);
		rec.setLists(lists);

		List<CSListing> recs = rec.moreLikeThis("4771487", 15);
		for (CSListing poi : recs) {
			System.out.println(poi.getListingId() + " " + poi.getName() + ", " + poi.getAddress().getAddress1() + ", " + poi.getAddress().getZip());
		}
		
		// Only the second call is timed, in milliseconds.
		long t1 = System.currentTimeMillis();
		recs = rec.moreLikeThis("11278741", 5);
		for (CSListing poi : recs) {
			System.out.println(poi.getListingId() + " " + poi.getName() + ", " + poi.getAddress().getAddress1() + ", " + poi.getAddress().getZip());
		}
		System.out.println(System.currentTimeMillis()-t1);
	}


}
