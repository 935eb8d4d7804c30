/*
 * Answers location-based ad queries against several Lucene indexes: one main listing index for
 * each of CS, SP, generic and inhouse, plus category indexes kept as sibling directories of the CS
 * index. The path setters open an IndexSearcher at once, and the public lookup, budget and search
 * methods fetch it through lazy create methods that share this object's monitor; reloadIndices
 * reopens them all. An ad search builds a BooleanQuery from publisher, keyword, category, offer
 * and whole-degree latitude and longitude clauses. It narrows the hits with a geohash distance
 * filter and an nppe range, sorts them, and turns each hit into a CSListing, taken from the ICache
 * when present. Failures mostly give null, false or shared empty results rather than exceptions.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.Category;
import com.dalvevel.util.cache.ICache;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.misc.ChainedFilter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeFilter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.spatial.geohash.GeoHashDistanceFilter;
import org.apache.lucene.spatial.tier.DistanceFieldComparatorSource;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Holds one searcher per main index and a lazily filled map of category searchers; all opening,
 * closing and map access synchronize on this instance.
 */
@SuppressWarnings("deprecation")
public class AdSearch {
	
	public static final String SORT_BY_DISTANCE = "dist";
	public static final String SORT_BY_MONEY = "money";
	private static final String FIND_ALL = "*";
	private static final Log LOGGER = LogFactory.getLog("AdSearch");
	/**
	 * Upper bound of the nppe range filter in searchAround; the lower bound comes from the
	 * criteria's minPPE, and both ends are inclusive.
	 */
	private static final Double MAX_PPE = new Double(10000);
	/**
	 * Shared empty results returned on no hits or failure; every such caller gets the same
	 * instance, not a new list.
	 */
	private static final List<CSListing> EMPTY = new ArrayList<CSListing>();
	private static final List<String> EMPTY_BUDGET_INFO = new ArrayList<String>();
	private static final CategoryInfo EMPTY_CATEGORIES = new CategoryInfo();
	/**
	 * Cap on hits read by a category search; the ad search uses the criteria's max instead.
	 */
	private static final int MAX_RESULTS = 5000;
	
	private String csIndexPath; // underlying index
	private String spIndexPath; // underlying index
	private String inhouseIndexPath;
	private String genericIndexPath;
	
	private IndexSearcher csSearcher; // CS
	private IndexSearcher spSearcher; // CS_SP
	private IndexSearcher inhouseSearcher; // CS_INHOUSE
	private IndexSearcher genericSearcher; // CS_GENERIC
	private ICache cache;
	/**
	 * Keyed by the refid built in getAdvertiserCategoryInfo, for example cat_6_all; filled lazily,
	 * and closed and emptied by reloadIndices.
	 */
	private Map<String,IndexSearcher> categorySearchers = new HashMap<String,IndexSearcher>(); // cats per advertiser
	
	
	static {
		// Lifts Lucene's BooleanQuery clause limit for the whole JVM, since the setting is static;
		// without this, large parsed keyword or category strings could exceed the limit and throw
		// TooManyClauses.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	}
	
	
	/**
	 * Nothing is opened here; each index path setter must be called before the matching search or
	 * lookup.
	 */
	public AdSearch() {
	}
	


	public void setCache(ICache cache) {
		this.cache = cache;
	}
	
	public ICache getCache() {
		return cache;
	}
	
	public boolean hasCache() {
		if (cache != null) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Stores the path, then, under this object's monitor, closes any open CS searcher and opens a
	 * new one at once, so a bad path throws IllegalArgumentException from the setter itself. The
	 * SP, generic and inhouse setters follow the same pattern, except that an inhouse open failure
	 * is swallowed and leaves that searcher null.
	 */
	public void setCSIndexPath(String csIndexPath) {
		this.csIndexPath = csIndexPath;
		
		// on reload, close the searcher if it's already created
		synchronized (this) {
			if (csSearcher != null) {
				try {
					csSearcher.close();
				} catch (Exception ignore) {
				}
			}
			// Clearing the field first makes createCSIndexSearcher open a fresh searcher instead
			// of returning the closed one.
			csSearcher = null;
			createCSIndexSearcher();
		}
	}
	
	public void setSPIndexPath(String spIndexPath) {
		this.spIndexPath = spIndexPath;
		
		// on reload, close the searcher if it's already created
		synchronized (this) {
			if (spSearcher != null) {
				try {
					spSearcher.close();
				} catch (Exception ignore) {
				}
			}
			spSearcher = null;
			createSPIndexSearcher();
		}
	}
	
	public void setGenericIndexPath(String genericIndexPath) {
		this.genericIndexPath = genericIndexPath;
		
		// on reload, close the searcher if it's already created
		synchronized (this) {
			if (genericSearcher != null) {
				try {
					genericSearcher.close();
				} catch (Exception ignore) {
				}
			}
			genericSearcher = null;
			createGenericIndexSearcher();
		}
	}

	public void setInhouseIndexPath(String inhouseIndexPath) {
		this.inhouseIndexPath = inhouseIndexPath;
		
		// on reload, close the searcher if it's already created
		synchronized (this) {
			if (inhouseSearcher != null) {
				try {
					inhouseSearcher.close();
				} catch (Exception ignore) {
				}
			}
			inhouseSearcher = null;
			createInhouseIndexSearcher();
		}
	}
	
	
	/**
	 * Searchers must be created before search.
	 */
	private synchronized IndexSearcher createCSIndexSearcher() {
		// Returns the open searcher if there is one, otherwise opens one over csIndexPath; on
		// failure the field stays null, so the next call tries again.
		if (this.csSearcher != null) {
			return this.csSearcher;
		}
		try {
			this.csSearcher = new IndexSearcher(new NIOFSDirectory(new File(this.csIndexPath)));
			return this.csSearcher;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error while creating searcher for " + this.csIndexPath, ex);
		}
	}
	
	/**
	 * Opens a new searcher over the directory named refid beside the CS index, so csIndexPath
	 * /idx/cs gives /idx/cat_6. It keeps no reference; the caller stores the result in
	 * categorySearchers. csIndexPath must already be set.
	 */
	private synchronized IndexSearcher createCategoryIndexSearcher(String refid) {
		try {
			String parent = new File(this.csIndexPath).getParent();
			return new IndexSearcher(new NIOFSDirectory(new File(parent+"/"+refid)));
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error while creating searcher for " + refid, ex);
		}
	}
	
	private synchronized IndexSearcher createSPIndexSearcher() {
		if (this.spSearcher != null) {
			return this.spSearcher;
		}
		try {
			this.spSearcher = new IndexSearcher(new NIOFSDirectory(new File(this.spIndexPath)));
			return this.spSearcher;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error while creating searcher for " + this.spIndexPath, ex);
		}
	}
	
	private synchronized IndexSearcher createGenericIndexSearcher() {
		if (this.genericSearcher != null) {
			return this.genericSearcher;
		}
		try {
			this.genericSearcher = new IndexSearcher(new NIOFSDirectory(new File(this.genericIndexPath)));
			return this.genericSearcher;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error while creating searcher for " + this.genericIndexPath, ex);
		}
	}

	/**
	 * Unlike the other creators, a failure to open is ignored and null is returned.
	 * loadAdvertiserListing checks for that null; the other inhouse methods reach their catch
	 * blocks and return false or empty results.
	 */
	private synchronized IndexSearcher createInhouseIndexSearcher() {
		if (this.inhouseSearcher != null) {
			return this.inhouseSearcher;
		}
		try {
			this.inhouseSearcher = new IndexSearcher(new NIOFSDirectory(new File(this.inhouseIndexPath)));
			return this.inhouseSearcher;
		} catch (Exception ignore) {
		}
		return this.inhouseSearcher;
	}
	
	/**
	 * Tells whether a listing belongs to an advertiser.
	 */
	public boolean isCSAdvertiser(String listingid) {
		// An IllegalArgumentException from opening the searcher propagates, while failures during
		// the lookup itself give false; the SP, generic and inhouse variants work the same way on
		// their own index.
		IndexSearcher searcher = createCSIndexSearcher();
		return isAdvertiser(searcher, listingid);
	}
	
	public boolean isSPAdvertiser(String listingid) {
		IndexSearcher searcher = createSPIndexSearcher();
		return isAdvertiser(searcher, listingid);
	}
	
	public boolean isGenericAdvertiser(String listingid) {
		IndexSearcher searcher = createGenericIndexSearcher();
		return isAdvertiser(searcher, listingid);
	}

	public boolean isInhouseAdvertiser(String listingid) {
		IndexSearcher searcher = createInhouseIndexSearcher();
		return isAdvertiser(searcher, listingid);
	}
	

	/**
	 * Returns the reference id of a generic advertiser listing.
	 */
	public String getGenericAdvertiserReferenceId(String listingid) {
		// Reads the genericSearcher field as setGenericIndexPath left it; a miss or any exception
		// during the lookup gives null.
		try {
			Query query = new TermQuery(new Term("listingid", listingid));
			TopDocs docs = this.genericSearcher.search(query, 1);
			if (docs == null || docs.totalHits <= 0) return null;
			CSListing poi = loadDoc(this.genericSearcher, docs, this.cache);
			return poi.getReferenceId();
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * If listing belongs to an advertiser, return the CSListing object.
	 */
	public CSListing loadAdvertiserListing(String listingid) {
		// Tries the CS, SP, generic and inhouse indexes in that order and returns the first
		// listing found, so an id present in several indexes resolves to the earliest one. A
		// failed lookup gives null and falls through to the next index; only an
		// IllegalArgumentException from opening one of the first three searchers escapes.
		IndexSearcher searcher = createCSIndexSearcher();
		CSListing poi = loadAdvertiserListing(searcher, listingid);
		if (poi != null) return poi;
		
		searcher = createSPIndexSearcher();
		poi = loadAdvertiserListing(searcher, listingid);
		if (poi != null) return poi;
		
		searcher = createGenericIndexSearcher();
		poi = loadAdvertiserListing(searcher, listingid);
		if (poi != null) return poi;
		
		searcher = createInhouseIndexSearcher();
		// Only the inhouse creator can return null, so this is the only place that needs the
		// check.
		if (searcher != null) {
			poi = loadAdvertiserListing(searcher, listingid);
		}
		return poi;
	}
	
	/**
	 * Load budget info.
	 */
	public List<String> loadCSBudgetInfo() {
		// Reads the budget marker document of the CS index; see loadBudgetInfo for the layout of
		// the list.
		IndexSearcher searcher = createCSIndexSearcher();
		return loadBudgetInfo(searcher);
	}
	
	public List<String> loadSPBudgetInfo() {
		IndexSearcher searcher = createSPIndexSearcher();
		return loadBudgetInfo(searcher);
	}
	
	public List<String> loadGenericBudgetInfo() {
		IndexSearcher searcher = createGenericIndexSearcher();
		return loadBudgetInfo(searcher);
	}

	public List<String> loadInhouseBudgetInfo() {
		IndexSearcher searcher = createInhouseIndexSearcher();
		return loadBudgetInfo(searcher);
	}
	
	
	/**
	 * Get all the category ids that a point belongs to.
	 */
	public CategoryInfo getAdvertiserCategoryIds(AdvertiserCategorySearchCriteria criteria) {
		// Sets the flag on the caller's criteria object, so it persists there; the category search
		// then uses the refid without the _all suffix.
		criteria.all = false;
		return getAdvertiserCategoryInfo(criteria);
	}
	
	
	/**
	 * Returns all the category names that an advertiser uses.
	 */
	public CategoryInfo getAllAdvertiserCategoryNames(AdvertiserCategorySearchCriteria criteria) {
		// Selects the _all variant of the advertiser's category index, so CS_SP reads cat_6_all.
		criteria.all = true;
		return getAdvertiserCategoryInfo(criteria);
	}


	private CategoryInfo getAdvertiserCategoryInfo(AdvertiserCategorySearchCriteria criteria) {
		// Builds the category index name: CS_SP with all and alternative both set gives
		// cat_6_all_alt, and an unknown advertiser gives 1, 1_all and so on.
		String refid = getRefIdForCategories(criteria.advertiser);
		if (criteria.all) {
			refid += "_all";
		}
		if (criteria.alternative) {
			refid += "_alt";
		}
		IndexSearcher catSearcher;
		// Guarded by the same monitor as reloadIndices, so a searcher is opened once per refid.
		synchronized (this) {
			catSearcher = categorySearchers.get(refid);
			if (catSearcher == null) {
				// An open failure throws IllegalArgumentException here, outside the try below, so
				// it reaches the caller and nothing is stored in the map.
				catSearcher = createCategoryIndexSearcher(refid);
				categorySearchers.put(refid,catSearcher);
			}
		}
		try {
			Analyzer analyzer = new com.dalvevel.commons.feed.citysearch.search.Analyzer();
			BooleanQuery query = new BooleanQuery();
			if (criteria.excludedCategoryids != null) {
				// Each id yields two terms, so "12 34" becomes category12 parentcategory12
				// category34 parentcategory34. QueryParser joins them with OR, so a match on
				// either a category or its parent excludes the point.
				String[] catids = criteria.excludedCategoryids.split(" ");
				StringBuffer buffer = new StringBuffer();
				for (String c : catids) {
					buffer.append("category"+c);
					buffer.append(" ");
					buffer.append("parentcategory"+c);
					buffer.append(" ");
				}
				Query catQuery = new QueryParser(Version.LUCENE_30,"metacategory",analyzer).parse(buffer.toString().trim());
				query.add(catQuery, Occur.MUST_NOT); // everything except ...
			}
			
			if (criteria.pubid != null) {
				// The pubid text is parsed against the excludedpubs field and prohibited, dropping
				// points that list this publisher there.
				Query pubQuery = new QueryParser(Version.LUCENE_30,"excludedpubs",analyzer).parse(criteria.pubid);
				query.add(pubQuery, Occur.MUST_NOT); // everything except....
			}
						
			String latTxt = BigDecimal.valueOf(criteria.lat).toPlainString();
			// Only the integer degree is matched, truncated toward zero: 42.3613 becomes "42" and
			// -71.1454 becomes "-71". The plain form always contains a "." for finite values, also
			// near zero, where Double.toString would write 1.0E-4.
			latTxt = latTxt.substring(0, latTxt.indexOf("."));
			// QueryParser reads a leading '-' as the prohibit operator, so negative degrees are
			// written with 'm': -71.1454 queries the term m71.
			latTxt = latTxt.replace('-', 'm');
			Query latQuery = new QueryParser(Version.LUCENE_30,"latitude",analyzer).parse(latTxt);
			// The latitude and longitude clauses are always MUST, so the query never consists of
			// prohibited clauses alone, which Lucene would match against nothing.
			query.add(latQuery, Occur.MUST);
			
			String lngTxt = BigDecimal.valueOf(criteria.lng).toPlainString();
			lngTxt = lngTxt.substring(0, lngTxt.indexOf("."));
			lngTxt = lngTxt.replace('-', 'm');
			Query lngQuery = new QueryParser(Version.LUCENE_30,"longitude",analyzer).parse(lngTxt);
			query.add(lngQuery, Occur.MUST);
			
			QueryWrapperFilter filter1 = new QueryWrapperFilter(query);
			// The degree terms keep only documents whose latitude and longitude fields hold these
			// whole-degree terms. The geohash filter then keeps those within miles of the exact
			// point, among documents passing filter1, which wraps the same query.
			GeoHashDistanceFilter distanceFilter = new GeoHashDistanceFilter(filter1,criteria.lat,criteria.lng,criteria.miles,"geohash");
			// Hits beyond MAX_RESULTS are not read.
			TopDocs docs = catSearcher.search(query, distanceFilter, MAX_RESULTS);
			if (docs == null || docs.totalHits == 0) return EMPTY_CATEGORIES;
			
			CategoryInfo info = new CategoryInfo();
			for (ScoreDoc sdoc : docs.scoreDocs) {
				Document document = catSearcher.doc(sdoc.doc);
				String[] categoryValues = document.getValues("categories");
				if (categoryValues != null) {
					for (String c : categoryValues) {
						// Each stored value is id&name, or id&name&parentId&parentName when the
						// category has a parent. A value with fewer than two parts throws, and the
						// catch below returns the empty result for the whole search.
						String[] split = c.split("&");
						final String id = split[0];
						final String name = split[1];
						Category cat = new Category(id, name);
						if (split.length == 4) {
							Category parent = new Category(split[2], split[3]);
							cat.setParent(parent);
						}
						// The sets are HashSets, so a category seen on many documents is kept
						// once, as decided by Category's equals and hashCode.
						info.categories.add(cat);
						if (cat.getParent() != null) {
							info.parentCategories.add(cat.getParent());
						}
					}
				}
			}
			return info;
		} catch (Exception ex) {
			LOGGER.error("Error searching categories for " + refid, ex);
			// Returns the shared empty instance, the same as for no hits; only the log tells a
			// failure apart from an empty area.
			return EMPTY_CATEGORIES;
		}
	}
	
	/**
	 * Maps an advertiser name to its category index directory: CS, CS_BACKFILL and CS_SUGGEST
	 * share cat_1, and null or any unlisted name gives 1.
	 */
	private static String getRefIdForCategories(String advertiser) {
		if  ("CS".equals(advertiser)) {
			return "cat_1";
		} else if ("CS_BACKFILL".equals(advertiser)) {
			return "cat_1";
		} else if ("CS_OFFERS".equals(advertiser)) {
			return "cat_offers_1";
		} else if ("CS_SUGGEST".equals(advertiser)) {
			return "cat_1";
		} else if ("CS_SP".equals(advertiser)) {
			return "cat_6";
		} else if ("CS_GENERIC".equals(advertiser)) {
			return "cat_100";
		} else if ("CS_INHOUSE".equals(advertiser)) {
			return "cat_inhouse";
		} else if ("CS_INHOUSE_OFFERS".equals(advertiser)) {
			return "cat_inhouse_offers";
		} else {
			return "1"; // will fail, just to return a value
		}
	}


	/**
	 * Finds the single marker document with the term BudgetInfoDocument:info and returns
	 * BudgetVersion then BudgetInfo. Document.get gives null for an absent field, so either entry
	 * can be null; no marker or any error returns the shared empty list.
	 */
	private List<String> loadBudgetInfo(IndexSearcher searcher) {
		try {
			Query query = new TermQuery(new Term("BudgetInfoDocument","info"));
			TopDocs docs = searcher.search(query, 1);
			if (docs == null || docs.totalHits == 0) return EMPTY_BUDGET_INFO;
			Document document = searcher.doc(docs.scoreDocs[0].doc);
			List<String> info = new ArrayList<String>();
			info.add(document.get("BudgetVersion"));
			info.add(document.get("BudgetInfo"));
			return info;
		} catch (Exception ex) {
			LOGGER.error("Error while loading budget info", ex);
			return EMPTY_BUDGET_INFO;
		}
	}
	
	/**
	 * Any exception, including one from a null searcher, gives null, which lets
	 * loadAdvertiserListing fall through to the next index.
	 */
	private CSListing loadAdvertiserListing(IndexSearcher searcher, String listingid) {
		try {
			Query query = new TermQuery(new Term("listingid",listingid));
			TopDocs docs = searcher.search(query, 1);
			if (docs == null || docs.totalHits <= 0) return null;
			return loadDoc(searcher, docs, this.cache);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * True only when the listingid term hits and loadDoc builds a listing; a miss or any exception
	 * gives false.
	 */
	private boolean isAdvertiser(IndexSearcher searcher, String listingid) {
		try {
			Query query = new TermQuery(new Term("listingid",listingid));
			TopDocs docs = searcher.search(query, 1);
			if (docs == null || docs.totalHits <= 0) return false;
			CSListing poi = loadDoc(searcher, docs, this.cache);
			if (poi != null) return true;
			else return false;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Uses only the first hit, so callers must check totalHits first, since scoreDocs[0] would
	 * throw on an empty result. The cache is keyed by the document's whereid; on a miss the
	 * factory builds the listing from the stored fields, with the same cache passed along.
	 */
	private static CSListing loadDoc(IndexSearcher s, TopDocs td, ICache cache) throws Exception {
		Document document = s.doc(td.scoreDocs[0].doc);
		String whereid = document.get("whereid");
		
		// check cache first
		CSListing poi = CSListingDocumentFactory.getCSListingFromCache(whereid, cache);
		if (poi == null) {
			return CSListingDocumentFactory.createCSListing(document, whereid, cache, false);
		}
		return poi;
	}
	
	
	
	/**
	 * Search.
	 */
	public List<CSListing> searchCSAdsAround(AdSearchCriteria criteria) {
		// Each variant runs the same search on its own index; for inhouse, a missing index makes
		// searchAround return the shared empty list.
		return searchAround(createCSIndexSearcher(), criteria);
	}
	
	public List<CSListing> searchSPAdsAround(AdSearchCriteria criteria) {
		return searchAround(createSPIndexSearcher(), criteria);
	}
	
	public List<CSListing> searchGenericAdsAround(AdSearchCriteria criteria) {
		return searchAround(createGenericIndexSearcher(), criteria);
	}

	public List<CSListing> searchInhouseAdsAround(AdSearchCriteria criteria) {
		return searchAround(createInhouseIndexSearcher(), criteria);
	}
	

	/**
	 * Searches ads around a point.
	 */
	private List<CSListing> searchAround(IndexSearcher searcher, AdSearchCriteria criteria) {
		try {
			
			Analyzer analyzer = new com.dalvevel.commons.feed.citysearch.search.Analyzer();
			BooleanQuery query = new BooleanQuery();
			
			// Publisher exclusion works as in the category search.
			if (criteria.pubid != null) {
				Query pubQuery = new QueryParser(Version.LUCENE_30,"excludedpubs",analyzer).parse(criteria.pubid);
				query.add(pubQuery, Occur.MUST_NOT); 
			}
			
			// Keywords use QueryParser syntax against meta; null or "*" adds no clause, so the
			// location clauses alone then select listings.
			if (!(criteria.keywords == null || criteria.keywords.equals(FIND_ALL))) {
				Query keywordsQuery = new QueryParser(Version.LUCENE_30,"meta",analyzer).parse(criteria.keywords);
				query.add(keywordsQuery, Occur.MUST); 
			}
			
			if (criteria.categoryids != null) {
				// Included ids become "category12 category34" under meta; as one MUST clause of
				// OR'ed terms, a listing needs at least one of them.
				String[] catids = criteria.categoryids.split(" ");
				StringBuffer buffer = new StringBuffer();
				for (String c : catids) {
					buffer.append("category"+c);
					buffer.append(" ");
				}
				Query catQuery = new QueryParser(Version.LUCENE_30,"meta",analyzer).parse(buffer.toString().trim());
				query.add(catQuery, Occur.MUST);
			}
			
			// Excluded ids also drop listings whose parent category matches; unlike the category
			// search, these terms are looked up in meta rather than metacategory.
			if (criteria.excludedCategoryids != null) {
				String[] catids = criteria.excludedCategoryids.split(" ");
				StringBuffer buffer = new StringBuffer();
				for (String c : catids) {
					buffer.append("category"+c);
					buffer.append(" ");
					buffer.append("parentcategory"+c);
					buffer.append(" ");
				}
				Query catQuery = new QueryParser(Version.LUCENE_30,"meta",analyzer).parse(buffer.toString().trim());
				query.add(catQuery, Occur.MUST_NOT);
			}
			
			// TermQuery bypasses the analyzer, so offer must hold exactly the term true.
			if (criteria.offersOnly) {
				Query offerQuery = new TermQuery(new Term("offer","true"));
				query.add(offerQuery, Occur.MUST);
			}
						
			// Uses the same whole-degree and 'm' conversion as getAdvertiserCategoryInfo.
			String latTxt = BigDecimal.valueOf(criteria.lat).toPlainString();
			latTxt = latTxt.substring(0, latTxt.indexOf("."));
			latTxt = latTxt.replace('-', 'm');
			Query latQuery = new QueryParser(Version.LUCENE_30,"latitude",analyzer).parse(latTxt);
			query.add(latQuery, Occur.MUST);
			
			String lngTxt = BigDecimal.valueOf(criteria.lng).toPlainString();
			lngTxt = lngTxt.substring(0, lngTxt.indexOf("."));
			lngTxt = lngTxt.replace('-', 'm');
			Query lngQuery = new QueryParser(Version.LUCENE_30,"longitude",analyzer).parse(lngTxt);
			query.add(lngQuery, Occur.MUST);
			
			QueryWrapperFilter filter1 = new QueryWrapperFilter(query);
			GeoHashDistanceFilter distanceFilter = new GeoHashDistanceFilter(filter1,criteria.lat,criteria.lng,criteria.miles,"geohash");
			// The comparator reads the distances computed by distanceFilter, so the sort must
			// share this filter instance with the search.
			DistanceFieldComparatorSource dsort = new DistanceFieldComparatorSource(distanceFilter);
			// Keeps listings whose nppe lies between minPPE and MAX_PPE, both inclusive; with
			// minPPE left at 0 the range is 0 to 10000, and listings with no nppe value are
			// dropped.
			Filter ppeFilter = NumericRangeFilter.newDoubleRange("nppe", new Double(criteria.minPPE), MAX_PPE, true, true);
			// ChainedFilter.AND requires a listing to pass both the distance filter and the nppe
			// filter.
			ChainedFilter chain = new ChainedFilter(new Filter[]{ distanceFilter, ppeFilter }, ChainedFilter.AND);

			Sort s = null;
			// A null sort or "dist" sorts by distance. "money" sorts by nppe in descending order,
			// so the best paying listings fill max. Any other value sorts by nppe in ascending order.
			if (criteria.sort == null || criteria.sort.equals(SORT_BY_DISTANCE)) {
				s = new Sort(new SortField("foo",dsort));	
			} else {
				s = new Sort(new SortField("nppe",SortField.DOUBLE,criteria.sort.equals(SORT_BY_MONEY)));
			}
			
			// criteria.max limits the hits returned, so totalHits can exceed the length of the
			// list.
			TopFieldDocs docs = searcher.search(query, chain, criteria.max, s);
			if (docs == null || docs.totalHits == 0) {
				// broaden search, if requested
				if (criteria.forceFindAnything && !FIND_ALL.equals(criteria.keywords)) {
					// The retry rewrites the caller's criteria and searches once more; because
					// keywords then equal "*", a second miss returns EMPTY instead of recursing
					// again. Excluded categories, pubid, minPPE and the area stay in force.
					criteria.categoryids = null;
					criteria.offersOnly = false;
					criteria.keywords = FIND_ALL;
					return searchAround(searcher, criteria);
				} else {
					return EMPTY;
				}
			}
			
			List<CSListing> list = new ArrayList<CSListing>();
			for (ScoreDoc sdoc : docs.scoreDocs) {
				Document document = searcher.doc(sdoc.doc);
				String whereid = document.get("whereid");
				
				// check cache first
				CSListing poi = CSListingDocumentFactory.getCSListingFromCache(whereid, cache);
				if (poi == null) {
					poi = CSListingDocumentFactory.createCSListing(document, whereid, cache, false);
				}
				// A listing the factory cannot build is skipped, so the list can be shorter than
				// the hits.
				if (poi != null) {
					// The distance is read back, by Lucene doc id, from the filter that computed
					// it during this search.
					poi.setDistance(distanceFilter.getDistance(sdoc.doc));
					list.add(poi);
				}
			}
			return list;
		} catch (Exception ex) {
			// Any parse or search error is logged and gives the shared empty list, the same as no
			// hits.
			LOGGER.error("Error while searching ads", ex);
			return EMPTY;
		}
	}
	
	
	
	/**
	 * Register click
	 */
	public void registerClick(String listingid) {
		// Only runs the CS advertiser lookup and discards its answer; the lookup through loadDoc
		// and the listing cache is the only effect here.
		isCSAdvertiser(listingid);		
	}
	
	/**
	 * Reopens every main searcher by re-running its setter with the current path, then closes all
	 * category searchers and empties the map so they reopen lazily. The setters take this same
	 * monitor, which Java permits because monitors are reentrant. If the CS, SP or generic
	 * searcher fails to open, the exception skips the remaining steps and false is returned.
	 */
	public synchronized boolean reloadIndices() {
		try {
			this.setCSIndexPath(this.csIndexPath);
			this.setSPIndexPath(this.spIndexPath);
			this.setGenericIndexPath(this.genericIndexPath);
			this.setInhouseIndexPath(this.inhouseIndexPath);


			Collection<IndexSearcher> collection = categorySearchers.values();
			for (Iterator<IndexSearcher> it=collection.iterator(); it.hasNext(); ) {
				try { it.next().close(); } catch (Exception ignore) {}
			}
			categorySearchers.clear();
			
			return true;
		} catch (Exception ex) {
			LOGGER.error("Error while refreshing Indices", ex);
			return false;
		}
	}
	
	
	
	/**
	 * Manual timing run: args give the CS, SP and generic index paths, and no inhouse path is set.
	 * Each of five rounds prints the first hit of four searches and the elapsed milliseconds, then
	 * one category listing for CS_SP follows.
	 */
	public static void main(String[] args) {
		AdSearch s = new AdSearch();
		s.setCSIndexPath(args[0]);
		s.setSPIndexPath(args[1]);
		s.setGenericIndexPath(args[2]);
		
		for (int i=0; i<5; i++) {
		
			// testing SP
			long t1 = System.currentTimeMillis();
			AdSearchCriteria criteria = new AdSearchCriteria();
			criteria.setLat(42.3613);
			criteria.setLng(-71.1454);
			criteria.setMiles(20);
			criteria.setKeywords("autobahn");
			criteria.setMax(15);
			List<CSListing> result = s.searchSPAdsAround(criteria);
			int size = result.size();
			for (int j=0; j<size; j++) {
				CSListing poi = result.get(j);
				if (j == 0) {
					System.out.println(poi.getListingId()+"|"+poi.getName()+"|"+poi.categories().get(0).getName()+"|"+poi.getPpe()+"|"+poi.getOffer()+"|"+poi.getDistance()+"mi");
				}
			}
			System.out.println(System.currentTimeMillis()-t1);
		
			// testing CS
			t1 = System.currentTimeMillis();
			criteria = new AdSearchCriteria();
			criteria.setLat(29.7634);
			criteria.setLng(-95.3634);
			criteria.setMiles(1);
			criteria.setKeywords("restaurant");
			criteria.setMax(15);
			result = s.searchCSAdsAround(criteria);
			size = result.size();
			for (int j=0; j<size; j++) {
				CSListing poi = result.get(j);
				if (j == 0) {
					System.out.println(poi.getListingId()+"|"+poi.getName()+"|"+poi.categories().get(0).getName()+"|"+poi.getPpe()+"|"+poi.getOffer()+"|"+poi.getDistance()+"mi"+" "+poi.getAddress().getCity()+" "+poi.getAddress().getState());
				}
			}
			System.out.println(System.currentTimeMillis()-t1);
		
			
			// testing SP w/o offers
			t1 = System.currentTimeMillis();
			criteria = new AdSearchCriteria();
			criteria.setLat(42.36);
			criteria.setLng(-71.06);
			criteria.setMiles(50);
			criteria.setMax(20);
			result = s.searchSPAdsAround(criteria);
			size = result.size();
			for (int j=0; j<size; j++) {
				CSListing poi = result.get(j);
				if (j == 0) {
					System.out.println(poi.getListingId()+"|"+poi.getName()+"|"+poi.categories().get(0).getName()+"|"+poi.getPpe()+"|"+poi.getOffer()+"|"+poi.getDistance()+"mi");
				}
			}
			System.out.println(System.currentTimeMillis()-t1);
		
			
			// testing CS w/ offers
			t1 = System.currentTimeMillis();
			criteria = new AdSearchCriteria();
			criteria.setLat(42.36);
			criteria.setLng(-71.06);
			criteria.setMiles(50);
			criteria.setMax(20);
			criteria.setOffersOnly(true);
			result = s.searchCSAdsAround(criteria);
			size = result.size();
			for (int j=0; j<size; j++) {
				CSListing poi = result.get(j);
				if (j == 0) {
					System.out.println(poi.getListingId()+"|"+poi.getName()+"|"+poi.categories().get(0).getName()+"|"+poi.getPpe()+"|"+poi.getOffer()+"|"+poi.getDistance()+"mi");
				}
			}
			System.out.println(System.currentTimeMillis()-t1);
			
		}
		
		// test categories
		AdvertiserCategorySearchCriteria criteria = new AdvertiserCategorySearchCriteria();
		// Sets the private fields directly, which the enclosing class may do; CS_SP with all set
		// reads cat_6_all.
		criteria.advertiser = "CS_SP";
		criteria.lat = 42.1; criteria.lng = -71.0; criteria.miles = 50;
		Set<Category> cats = s.getAllAdvertiserCategoryNames(criteria).categories;
		for (Category c : cats) {
			System.out.println(c.getName());
		}
		
	}
	

	
	
	
	
	
	/**
	 * Search criteria
	 */
	public static class AdSearchCriteria implements Serializable {
		
		private static final long serialVersionUID = 6269155892814723490L;

		/**
		 * Center of the search in degrees; only the whole-degree part selects index terms, while
		 * the full value feeds the distance filter.
		 */
		private double lat;
		
		private double lng;
		
		/**
		 * Radius in miles for the geohash distance filter.
		 */
		private double miles;
		
		/**
		 * Inclusive lower bound of the nppe range; it defaults to 0.
		 */
		private double minPPE;
		
		/**
		 * Space-separated category ids, of which a listing must match at least one; set through
		 * setCategoryid and cleared by a broadened retry.
		 */
		private String categoryids;
		
		/**
		 * Space-separated ids whose categories and parent categories are excluded.
		 */
		private String excludedCategoryids;
		
		/**
		 * QueryParser text against meta; null or "*" means no keyword restriction.
		 */
		private String keywords;
		
		private boolean offersOnly;
		
		/**
		 * Number of hits requested from Lucene, which bounds the length of the result list.
		 */
		private int max;
		
		/**
		 * Takes the SORT_BY_ constants; searchAround decides the order each value gives.
		 */
		private String sort;
		
		/**
		 * Publisher text; listings that name it in excludedpubs are left out.
		 */
		private String pubid;
		
		/**
		 * When set, a search with no hits is retried once with keywords "*" and no category or
		 * offer restriction.
		 */
		private boolean forceFindAnything;

		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getLng() {
			return lng;
		}

		public void setLng(double lng) {
			this.lng = lng;
		}

		public double getMiles() {
			return miles;
		}

		public void setMiles(double miles) {
			this.miles = miles;
		}

		public double getMinPPE() {
			return minPPE;
		}

		public void setMinPPE(double minPPE) {
			this.minPPE = minPPE;
		}

		public String getCategoryids() {
			return categoryids;
		}

		/**
		 * Takes the whole space-separated id list, not a single id.
		 */
		public void setCategoryid(String categoryids) {
			this.categoryids = categoryids;
		}

		public String getExcludedCategoryids() {
			return excludedCategoryids;
		}

		public void setExcludedCategoryids(String excludedCategoryids) {
			this.excludedCategoryids = excludedCategoryids;
		}

		public String getKeywords() {
			return keywords;
		}

		public void setKeywords(String keywords) {
			this.keywords = keywords;
		}

		public boolean isOffersOnly() {
			return offersOnly;
		}

		public void setOffersOnly(boolean offersOnly) {
			this.offersOnly = offersOnly;
		}

		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}

		public String getSort() {
			return sort;
		}

		public void setSort(String sort) {
			this.sort = sort;
		}

		public String getPubid() {
			return pubid;
		}

		public void setPubid(String pubid) {
			this.pubid = pubid;
		}

		public boolean shouldForceFindAnything() {
			return forceFindAnything;
		}

		public void setForceFindAnything(boolean forceFindAnything) {
			this.forceFindAnything = forceFindAnything;
		}
		
	}
	
	
	/**
	 * Input for the category searches: advertiser picks the index, all and alternative add the
	 * _all and _alt suffixes, and lat, lng and miles bound the area as in the ad search.
	 */
	public static class AdvertiserCategorySearchCriteria implements Serializable {
		
		private static final long serialVersionUID = 945564971217848758L;
		
		private double lat;
		private double lng;
		private double miles;

		private String advertiser;
		
		private String excludedCategoryids;
		
		/**
		 * Both public category methods overwrite this flag, so a value set through setAll has no
		 * effect through them.
		 */
		private boolean all;
		
		private boolean alternative;

		private String pubid;
		
		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getLng() {
			return lng;
		}

		public void setLng(double lng) {
			this.lng = lng;
		}
		
		public double getMiles() {
			return miles;
		}
		
		public void setMiles(double miles) {
			this.miles = miles;
		}
		
		public String getAdvertiser() {
			return advertiser;
		}
		
		public void setAdvertiser(String advertiser) {
			this.advertiser = advertiser;
		}
		
		public String getExcludedCategoryids() {
			return excludedCategoryids;
		}

		public void setExcludedCategoryids(String excludedCategoryids) {
			this.excludedCategoryids = excludedCategoryids;
		}

		public boolean isAll() {
			return all;
		}

		public void setAll(boolean all) {
			this.all = all;
		}

		public boolean isAlternative() {
			return alternative;
		}

		public void setAlternative(boolean alternative) {
			this.alternative = alternative;
		}

		public String getPubid() {
			return pubid;
		}
		
		public void setPubid(String pubid) {
			this.pubid = pubid;
		}
		
	}
	
	
	/**
	 * Category info
	 */
	public static class CategoryInfo implements Serializable {
		
		private static final long serialVersionUID = -8109906155276495521L;
		
		/**
		 * Each category found, with its parent attached when the stored value carried one;
		 * parentCategories collects those parents separately.
		 */
		private Set<Category> categories = new HashSet<Category>();
		private Set<Category> parentCategories = new HashSet<Category>();
		
		public Set<Category> getCategories() {
			return categories;
		}
		
		public void setCategories(Set<Category> categories) {
			this.categories = categories;
		}
		
		public Set<Category> getParentCategories() {
			return parentCategories;
		}
		
		public void setParentCategories(Set<Category> parentCategories) {
			this.parentCategories = parentCategories;
		}
		
	}
	
}
