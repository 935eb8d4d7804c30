/*
 * Command-line check that loads one listing id from an old and a new profile index, both using the
 * same ad index path, and prints each listing's web URL.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;

public class ListingDetailCompare{

	public static void main(String[] args){

		// Exactly three arguments are needed. Otherwise the usage goes to stderr and nothing is
		// loaded.
		if(args.length != 3){
			System.err.println("USAGE: compares two cslistings in two CS indices");
			System.err.println("ARG1: old index path");
			System.err.println("ARG2: new index path");
			System.err.println("ARG3: listingid");
			return;
		}

		String oldIndexPath = args[0];
		String newIndexPath = args[1];
		String listingid = args[2];

		Profile oldIndex = new Profile();
		oldIndex.setIndexPath(oldIndexPath);
		oldIndex.setAdIndexPath("/idx/adv");
		
		CSListing oldListing = oldIndex.loadProfile(listingid);

		Profile newIndex = new Profile();
		newIndex.setIndexPath(newIndexPath);
		newIndex.setAdIndexPath("/idx/adv");
	
		CSListing newListing = newIndex.loadProfile(listingid);
		
		System.out.println("OLD:\n"+oldListing.getWebUrl());
		System.out.println("NEW:\n"+newListing.getWebUrl());
	}
}
