/*
 * Turns a stored Lucene document into a CSListing by copying its stored fields and attaching the
 * distance the caller passes in.
 */
package com.dalvevel.commons.util.search;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.Location;

import org.apache.lucene.document.Document;

public class LocalezeUtil {
	private LocalezeUtil() {
	}

	/**
	 * A listing from the plain stored fields of a localeze or smb document.
	 */
	public static CSListing generateListing(Document document, double distance) {
		// Any field that the document lacks reaches its setter as null, since Document.get returns
		// null for an absent field.
		CSListing listing = new CSListing();
		listing.setName(document.get("companyname"));
		listing.setWhereId(document.get("whereid"));
		listing.setPhone(document.get("phone"));
		Location address = new Location();
		address.setAddress1(document.get("address"));
		address.setCity(document.get("city"));
		address.setState(document.get("state"));
		address.setZip(document.get("zip"));
		// Both values are parsed before either is set, so when one is missing or unparsable the
		// location gets no coordinates at all, not just one of them.
		try {
			double lat = Double.parseDouble(document.get("latitude_range"));
			double lng = Double.parseDouble(document.get("longitude_range"));
			address.setLat(lat);
			address.setLng(lng);
		} catch (Exception ex) {
			// no coordinates
		}
		listing.setAddress(address);
		listing.setDistance(distance);
		return listing;
	}
}
