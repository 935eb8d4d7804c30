/*
 * Pairs a place id with its type, one of the POI or POINT strings that the lookups compare with
 * place_type. Equality covers both fields, so the same id under two types stays distinct.
 */
package com.dalvevel.commons.feed.citysearch.search.query.twitter;

import java.io.Serializable;

public class TwitterPlaceID implements Serializable {

	private static final long serialVersionUID = -4916898293495607417L;
	
	public static final String POI = "poi";
	public static final String POINT = "Point";
	
	private String placeId;
	private String placeType;
	

	public TwitterPlaceID(String placeId, String placeType) {
		super();
		this.placeId = placeId;
		this.placeType = placeType;
	}

	public String getPlaceId() {
		return placeId;
	}
	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}
	public String getPlaceType() {
		return placeType;
	}
	public void setPlaceType(String placeType) {
		this.placeType = placeType;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj instanceof TwitterPlaceID) {
			TwitterPlaceID temp = (TwitterPlaceID)obj;
			if (temp.placeId.equals(  this.placeId ) &&
			    temp.placeType.equals( this.placeType ) ) { 
				return true;
			}
			return false;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Agrees with equals: both fields feed the hash, with the type weighted by 17, so equal
		// objects hash alike.
		return  this.placeId.hashCode() + 17 * placeType.hashCode();
	}
	
}
