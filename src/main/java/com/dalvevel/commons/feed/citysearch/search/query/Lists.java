/*
 * Searches two Lucene indexes: a lists index of user lists (listsIndexPath) and a listing index
 * (indexPath). Each searcher is opened on first use and kept in a field, so the paths must be set
 * before the first search. A failure to open throws IllegalArgumentException, while any failure
 * during a search gives an empty list or null. Lists near a point are found by keyword and coarse
 * lat/lng terms, then cut and sorted by distance. A single list is rebuilt from the listings that
 * carry its URL. Listing ids are gathered from every list that holds a given id.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.Placelist;
import com.dalvevel.util.cache.ICache;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.spatial.geohash.GeoHashDistanceFilter;
import org.apache.lucene.spatial.tier.DistanceFieldComparatorSource;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Methods to search {@link Placelist}s in the CS Indices
 */
public class Lists{

	/**
	 * These shared instances are returned on every empty result, so a caller that adds to one
	 * changes it for all later callers.
	 */
	private static final List<Placelist> EMPTY_LISTS = new ArrayList<Placelist>();
	private static final List<String> EMPTY = new ArrayList<String>();
	
	private String indexPath;
	private String listsIndexPath;
	private IndexSearcher searcher;
	private IndexSearcher listsSearcher;
	/**
	 * Used only by getUserList, to fetch or build CSListing objects. hasCache reports whether one
	 * was set.
	 */
	private ICache cache;
	
	static{
		// Static, so this lifts the clause limit for every BooleanQuery in the JVM. Keyword
		// strings that parse into many terms then do not throw TooManyClauses.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	}

	public void setCache(ICache cache){
		this.cache = cache;
	}

	public ICache getCache(){
		return cache;
	}

	public boolean hasCache(){
		if(cache != null){
			return true;
		}
		return false;
	}

	public void setIndexPath(String indexPath){
		this.indexPath = indexPath;
	}

	public void setListsIndexPath(String listsIndexPath){
		this.listsIndexPath = listsIndexPath;
	}
	
	/**
	 * List names and descriptions keywords searched
	 * against the user lists in the lists index.
	 * @param lat
	 * @param lng
	 * @param miles
	 * @param keywords
	 * @param max
	 * @return
	 */
	public List<Placelist> searchUserListsAround(double lat, double lng, double miles, String keywords, int max){
		
		// A failure to open the searcher throws instead of returning the empty result that search
		// errors give.
		if(listsSearcher == null){
			try{
				listsSearcher = new IndexSearcher(new NIOFSDirectory(new File(listsIndexPath)));
			}catch (Exception ex){
				throw new IllegalArgumentException("Error while creating searcher for "+listsIndexPath, ex);
			}
		}
		try	{
			Analyzer analyzer = new com.dalvevel.commons.feed.citysearch.search.Analyzer();
			BooleanQuery query = new BooleanQuery();
			
			// With null keywords only the lat and lng clauses remain, so every list in that
			// whole-degree cell is a candidate.
			if(keywords != null){
				query.add(new QueryParser(Version.LUCENE_30, "meta", analyzer).parse(keywords), BooleanClause.Occur.MUST);
			}
			
			// Only the integer part is used, with the minus sign written as 'm', so 42.36 gives
			// "42" and -71.06 gives "m71". The plain form keeps a '.' near zero too. A value with no
			// '.', such as NaN, throws here and ends in the empty result.
			String latTxt = BigDecimal.valueOf(lat).toPlainString();
			latTxt = latTxt.substring(0, latTxt.indexOf(".")).replace('-', 'm');
			query.add(new QueryParser(Version.LUCENE_30, "lat", analyzer).parse(latTxt), BooleanClause.Occur.MUST);
	
			String lngTxt = BigDecimal.valueOf(lng).toPlainString();
			lngTxt = lngTxt.substring(0, lngTxt.indexOf(".")).replace('-', 'm');
			query.add(new QueryParser(Version.LUCENE_30, "lng", analyzer).parse(lngTxt), BooleanClause.Occur.MUST);
			
			// The term query is the base of the distance filter. The filter then keeps only hits
			// within miles of lat/lng, measured through the "geohash" field.
			QueryWrapperFilter filter = new QueryWrapperFilter(query);
			GeoHashDistanceFilter distanceFilter = new GeoHashDistanceFilter(filter, lat, lng, miles, "geohash");
			DistanceFieldComparatorSource dsort = new DistanceFieldComparatorSource(distanceFilter);
			// The comparator source reads the distances computed by distanceFilter, so hits come
			// back nearest first whatever the field name.
			Sort s = new Sort(new SortField("foo", dsort));
			TopFieldDocs docs = listsSearcher.search(query, distanceFilter, max, s);
			
			if (docs == null || docs.totalHits == 0){
				return EMPTY_LISTS;
			}
			
			List<Placelist> list = new ArrayList<Placelist>();
			ScoreDoc sdocs[] = docs.scoreDocs;
			for (ScoreDoc sdoc : sdocs){				
				Document document = listsSearcher.doc(sdoc.doc);
				Placelist p = new Placelist();
				p.setName(document.get("name"));
				p.setDescription(document.get("desc"));
				p.setListUrl(document.get("url"));
				// A missing or non-numeric count throws. The catch below then returns the empty
				// result rather than a partial list.
				p.setPlaceCount(Integer.parseInt(document.get("count")));
				list.add(p);
			}
			return list;
		}catch(Exception ex){
			return EMPTY_LISTS;
		}
	}

	public Placelist getUserList(String listUrl){
		
		// Null or blank input returns null before any searcher is opened.
		if(listUrl == null || listUrl.trim().length() == 0){
			return null;
		}
		
		// The formatted URL is used only for the index query, while the match further down
		// compares against the raw listUrl.
		String formattedUrl = CSListingDocumentFactory.formatUrl(listUrl);
		
		if(searcher == null){
			try{
				searcher = new IndexSearcher(new NIOFSDirectory(new File(indexPath)));
			}catch (Exception ex){
				throw new IllegalArgumentException("Error while creating searcher for "+indexPath, ex);
			}
		}
		try	{
			Analyzer analyzer = new com.dalvevel.commons.feed.citysearch.search.Analyzer();
			Query query = new QueryParser(Version.LUCENE_30, "listurl", analyzer).parse(formattedUrl);
			
			TopDocs docs = searcher.search(query, 10000);
			
			if(docs == null || docs.totalHits == 0){
				return null;
			}
			
			List<CSListing> pois = new ArrayList<CSListing>();
			ScoreDoc sdocs[] = docs.scoreDocs;
			for (ScoreDoc sdoc : sdocs){				
				Document document = searcher.doc(sdoc.doc);
				String whereid = document.get("whereid");
				// The cached listing is preferred. Otherwise one is built from the document, and a
				// null result is skipped.
				CSListing poi = CSListingDocumentFactory.getCSListingFromCache(whereid, cache);
				if (poi == null){
					poi = CSListingDocumentFactory.createCSListing(document, whereid, cache, false);
				}
				if (poi != null){
					pois.add(poi);
				}
			}
			
			// The first Placelist whose URL equals listUrl becomes the result, and every matching
			// listing is added to that one object. If listings A and B both carry list U, the
			// result is A's copy of U holding both A and B.
			Placelist pl = null;
			for(CSListing poi : pois){
				List<Placelist> lists = poi.lists();
				for(Placelist list : lists){
					if(list.getListUrl().equals(listUrl)){
						if(pl == null){
							pl = list;
						}
						pl.add(poi);
					}
				}
			}
			// This is null when no fetched listing carries a list with exactly this URL.
			return pl;
		}catch(Exception ex){
			return null;
		}
	}

	/**
	 * Lists all listing ids of the user lists in the lists index
	 * that contain the given listing id.
	 * @param listingid
	 * @return
	 */
	protected List<String> getAllListingIds(String listingid){
			
		// A null id returns EMPTY before any searcher is opened.
		if(listingid == null){
			return EMPTY;
		}
		
		if(listsSearcher == null){
			try{
				listsSearcher = new IndexSearcher(new NIOFSDirectory(new File(listsIndexPath)));
			}catch (Exception ex){
				throw new IllegalArgumentException("Error while creating searcher for "+listsIndexPath, ex);
			}
		}
		try	{
			Analyzer analyzer = new com.dalvevel.commons.feed.citysearch.search.Analyzer();
			Query query = new QueryParser(Version.LUCENE_30, "listingids", analyzer).parse(listingid);
			TopDocs docs = listsSearcher.search(query, 10000);
			
			if (docs == null || docs.totalHits == 0){
				return EMPTY;
			}
			
			List<String> pois = new ArrayList<String>();
			ScoreDoc sdocs[] = docs.scoreDocs;
			for (ScoreDoc sdoc : sdocs){				
				Document document = listsSearcher.doc(sdoc.doc);
				// The field holds space-separated ids, appended in hit order with no dedup. Hits
				// "1 2" and "2 3" give [1, 2, 2, 3].
				String listingids[] = document.get("listingids").split(" ");
				for(String lid : listingids){
					pois.add(lid);
				}
			}
			return pois;
		}catch(Exception ex){
			return EMPTY;
		}
	}
	
	/**
	 * Takes the listing index path and the lists index path, looks up one fixed list URL, and
	 * prints the list and its places. The lookup itself uses only the first path.
	 */
	public static void main(String args[]){
		
		Lists listsService = new Lists();
		listsService.setIndexPath(args[0]);
		listsService.setListsIndexPath(args[1]);
		Placelist p = listsService.getUserList("http://boston.citysearch.com/list/66822");
		if (p == null) {
			System.out.println("list not found");
			return;
		}
		System.out.println(p.getName() + " " + p.getListUrl());
		System.out.println("===================================================");
		for(CSListing poi : p.places()){
			System.out.println(poi.getName() + " " + poi.getListingId());
		}
		System.out.println("\n");
	}
}
