/*
 * Builds a one-listing main index in a temporary directory from JSON, through CSListingFactory and
 * createAdDocument, plus an empty ads index. It then checks that Profile reads back the name,
 * where id, address, coordinates and category hierarchy, both by listing id and by phone.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.CSListingFactory;
import com.dalvevel.commons.feed.citysearch.search.CSListingIndexer;

import java.io.File;

import junit.framework.TestCase;

import org.json.JSONObject;

/**
 * A listing written with createAdDocument through CSListingIndexer is found again by Profile.
 */
public class ProfileRoundTripTest extends TestCase {

	public void testLoadByIdAndPhone() throws Exception {
		// createTempFile reserves a unique name, and deleting the file frees that name so the
		// indexers can create directories under it.
		File dir = File.createTempFile("profile", "");
		dir.delete();
		CSListing poi = CSListingFactory.fromJSON(new JSONObject("{ids:[{cs:'4771487'},{where:'9001'}],name:'Upper Crust Pizza',"
				+ "phone:'(617) 723-9600',location:{street:'20 Charles St',city:'Boston',state:'MA',zip:'02114',lat:42.3566,lng:-71.0702},"
				+ "categories:[{id:'1622',name:'Pizza',parent:{id:'122',name:'Restaurants'}}]}"));
		CSListingIndexer indexer = CSListingIndexer.newInstance(dir + "/main");
		indexer.index(CSListingDocumentFactory.createAdDocument(poi));
		indexer.close();
		// An empty ads index is created and closed so that the path given to setAdIndexPath
		// exists.
		CSListingIndexer.newInstance(dir + "/ads").close();

		Profile profile = new Profile();
		profile.setIndexPath(dir + "/main");
		profile.setAdIndexPath(dir + "/ads");
		// The stored phone is '(617) 723-9600' but the lookup uses dashes only, so
		// loadProfileByPhone does not need the stored punctuation.
		for (CSListing found : new CSListing[] { profile.loadProfile("4771487"), profile.loadProfileByPhone("617-723-9600") }) {
			assertEquals("Upper Crust Pizza", found.getName());
			assertEquals("9001", found.getWhereId());
			assertEquals("20 Charles St", found.getAddress().getAddress1());
			assertEquals("Boston", found.getAddress().getCity());
			assertEquals(42.3566, found.getAddress().getLat(), 1e-9);
			assertEquals("Pizza", found.categories().get(0).getName());
			assertEquals("Restaurants", found.categories().get(0).getParent().getName());
		}
		assertNull(profile.loadProfile("1"));
	}
}
