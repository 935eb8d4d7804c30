/*
 * Lucene filter that keeps only documents within a radius in miles of a point, layered on a
 * starting filter. getDocIdSet wraps the starting filter's set for one sub-reader and, for each
 * candidate, loads the stored document from the cache's reader, parses its latitude and longitude
 * and computes the distance in miles; each match has its distance recorded by top-level doc id.
 * equals and hashCode cover the starting filter, radius, point and geohash field name, but not the
 * cache.
 */
package com.dalvevel.util.lucene;

import com.dalvevel.util.common.StringUtil;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredDocIdSet;
import org.apache.lucene.spatial.tier.DistanceUtils;

/** 
 * this version of GeoFilter is Null Safe! 
 */
public class NullSafeGeoFilter extends WhereDistanceFilter  {

	private static final long serialVersionUID = 1L;
	
	private double lat, lng;
	private GeoHashCache cache_;
	private String geoHashField;
	public static class LatLong {
		public final double lat_;
		public final double lng_;
		
		public LatLong(double lat, double lng) {
			lat_ = lat;
			lng_ = lng;
		}
	}
	/**
	 * Constructor.
	 * @param startingFilter The Filter to use as a termporary filter as results are aggregated.
	 * @param lat location of interest
	 * @param lng
	 * @param miles radius of results, in miles
	 * @param cache for fast index access
	 */
	public NullSafeGeoFilter(Filter startingFilter, double lat, double lng, double miles, GeoHashCache cache, String geoHashField) {
		super(startingFilter, miles);
		if(cache == null)
			throw new IllegalStateException("NullsafeGeoFilter isn't really null safe! Needs a non-null cache");
		this.lat = lat;
		this.lng = lng;
		cache_ = cache;
		this.geoHashField = geoHashField;
	}

	@Override
	public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
		// Each call claims the next block of top-level ids, so doc + docBase is a top-level id
		// only when sub-readers arrive in index order, once each.
		int docBase = nextDocBase;
		nextDocBase += reader.maxDoc();

		return new FilteredDocIdSet(startingFilter.getDocIdSet(reader)) {

			@Override
			public boolean match(int doc) {
				Document document;
				try {
					// The cache's reader is indexed by top-level id, so it must be the top-level
					// reader.
					document = cache_.reader_.document(doc + docBase); // can be very expensive
					
				} catch (Exception e) {
					// Any read failure counts as outside the radius.
					return false;
				}
				String sLat = document.get(cache_.latField_);
				if(StringUtil.isEmpty(sLat))
					return false;
				
				// 'm' stands for the minus sign in stored coordinates
				sLat = sLat.replace('m', '-');
				String sLng = document.get(cache_.lngField_);
				if (StringUtil.isEmpty(sLng))
					return false;
				sLng = sLng.replace('m', '-');

				double d = DistanceUtils.getInstance().getDistanceMi(lat, lng, Double.parseDouble(sLat), Double.parseDouble(sLng));
				
				// Strictly inside: with a 10 mile radius a document at exactly 10 miles is
				// rejected.
				if (d < distance) {
					distances.put(doc + docBase, d);
					return true;
				}
				return false;
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) 
			return true;
		if (!(o instanceof NullSafeGeoFilter)) 
			return false;
		NullSafeGeoFilter other = (NullSafeGeoFilter) o;
		if (!startingFilter.equals(other.startingFilter)) 
			return false;
		if(this.distance != other.distance || this.lat != other.lat || this.lng != other.lng || !this.geoHashField.equals(other.geoHashField))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int h = Double.valueOf(distance).hashCode();
		h ^=  startingFilter.hashCode();
		h ^= Double.valueOf(lat).hashCode();
		h ^= Double.valueOf(lng).hashCode();
		h ^= geoHashField.hashCode();
		return h;
		 
	}
	
	public static class GeoHashCache {
		public IndexReader reader_;
		public String latField_;
		public String lngField_;
		
		public GeoHashCache(){}
		
		public GeoHashCache(String latField, String lngField, String idField, IndexReader reader) throws IOException {
			reader_ = reader;
			latField_ = latField;
			lngField_ = lngField;
		} // constr
	}
	
	public static class NullAwareGeoHashCache extends GeoHashCache {
		
		public NullAwareGeoHashCache(String latField, String lngField, String idField, IndexReader reader ) throws IOException {
		} // constr
	}
}
