/*
 * Filters documents by distance in miles from a fixed point, reading each document's geohash from
 * an array loaded once for the whole index. getDocIdSet wraps the starting filter's set for each
 * reader and keeps a running document base, so segment-local numbers can index that shared array.
 * Matches within range have their distance recorded under the index-wide number. This depends on
 * the cache being built from the top-level reader whose segments are then passed in order.
 */
package com.dalvevel.util.lucene;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredDocIdSet;
import org.apache.lucene.spatial.geohash.GeoHashUtils;
import org.apache.lucene.spatial.tier.DistanceUtils;

/**
 * Distance filter that reads document geohashes from a preloaded cache.
 */
public class ListGeoFilter extends WhereDistanceFilter {
    private static final long serialVersionUID = 1L;
    
    private double lat;
    private double lng;
    private ListGeoHashCache cache_;
    private String geoHashField;
    
    /**
     * Snapshot of the field's string values indexed by top-level document number; the clone keeps
     * it apart from the FieldCache array.
     */
    public static class ListGeoHashCache {
        private final String[] geoHashValues_;
        public ListGeoHashCache(String field, IndexReader reader) throws IOException {
            geoHashValues_ = FieldCache.DEFAULT.getStrings(reader, field).clone();
        }
    }
    
    public ListGeoFilter(Filter startingFilter, double lat, double lng, double miles,
                         ListGeoHashCache cache, String geoHashField) {
        super(startingFilter, miles);
        // A null cache is rejected up front, because match reads it for every candidate document.
        if (cache == null) {
            throw new IllegalStateException("NullsafeGeoFilter isn't really null safe! Needs a non-null cache");
        }
        this.lat = lat;
        this.lng = lng;
        cache_ = cache;
        this.geoHashField = geoHashField;
    }

    @Override
    public DocIdSet getDocIdSet(IndexReader reader) throws IOException {
        // Each call claims the next block of numbers, so segments of 100 and 50 documents get
        // bases 0 and 100.
        int docBase = nextDocBase;
        nextDocBase += reader.maxDoc();

        return new FilteredDocIdSet(startingFilter.getDocIdSet(reader)) {
            @Override
            public boolean match(int doc) {
                // Numbers past the end of the cached array do not match, so no index error is
                // thrown.
                if (doc + docBase >= cache_.geoHashValues_.length) {
                    return false;
                }
                String geoHash = cache_.geoHashValues_[doc + docBase];
                if (geoHash != null && !geoHash.isEmpty()) {
                    // decode's first value is passed to getDistanceMi as latitude and its second
                    // as longitude.
                    double[] coords = GeoHashUtils.decode(geoHash);
                    double x = coords[0];
                    double y = coords[1];
                    
                    double d = DistanceUtils.getInstance().getDistanceMi(lat, lng, x, y);

                    // Must be strictly less than the radius; the distance is stored under the
                    // index-wide number.
                    if (d < distance) {
                        distances.put(doc + docBase, d);
                        return true;
                    } else
                        return false;
                } else
                    return false;
            }
        };
    }
    
    @Override
    public boolean equals(Object o) {
    	if(this==o)
    		return true;
    	if(!(o instanceof ListGeoFilter))
    		return false;
    	ListGeoFilter other = (ListGeoFilter)o;
    	// The cache is not compared, so filters that differ only in their cache are equal.
    	if(startingFilter.equals(other.startingFilter) && (distance == other.distance) && (lat == other.lat) && (lng == other.lng) && geoHashField.equals(other.geoHashField))
    			return true;
    	return false;
    }
    
    @Override
    public int hashCode() {
    	// Combines the same fields that equals compares, so equal filters get equal hashes.
    	int h = Double.valueOf(distance).hashCode();
    	h = h ^ startingFilter.hashCode();
    	h = h ^ Double.valueOf(lat).hashCode();
    	h = h ^ Double.valueOf(lng).hashCode();
    	h = h ^ geoHashField.hashCode();
    	return h;
    }
}
