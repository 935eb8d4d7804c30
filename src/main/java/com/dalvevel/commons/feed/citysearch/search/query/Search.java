/*
 * Runs Lucene searches for place listings across several indexes: a main listing index with
 * category-name, category and location sub-indexes; a secondary business index in
 * localezeSearcher_; a reloadable SMB index; an ad index; and a spelling index. The path setters
 * must run before any search, because they open the searchers, geohash caches and lookup maps that
 * the query methods read. The query methods combine keyword, category, location-text and
 * latitude/longitude box clauses, often wrap them in a review-count score adjustment and a
 * distance filter, and then page through the hits into CSListing objects inside a SearchResult.
 * smbSearcher_ is replaced under smbLock_'s write lock, while the SMB searches hold its read lock.
 * The type-ahead and did-you-mean methods return suggestion lists, and many of them turn errors
 * into shared empty results.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.CityState;
import com.dalvevel.commons.feed.citysearch.Location;
import com.dalvevel.commons.feed.citysearch.search.NumRecsAdjustmentQuery;
import com.dalvevel.commons.feed.citysearch.search.NumRecsAdjustmentQuery.TanhAdjustor;
import com.dalvevel.commons.feed.spatial.geocoder.Geocoder;
import com.dalvevel.commons.feed.spatial.geocoder.Place;
import com.dalvevel.commons.util.StringUtil;
import com.dalvevel.commons.util.search.LocalezeUtil;
import com.dalvevel.util.cache.ICache;
import com.dalvevel.util.geo.GeoCalc;
import com.dalvevel.util.lucene.NullSafeGeoFilter;
import com.dalvevel.util.lucene.SynchronizedSearcherMap;
import com.dalvevel.util.lucene.WhereDistanceFieldComparatorSource;

import gnu.trove.TIntHashSet;
import gnu.trove.TLongLongHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.misc.ChainedFilter;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.queryParser.QueryParser.Operator;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.spell.JaroWinklerDistance;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search {

	/**
	 * Used only by getListingForDocument, to turn a criteria location string into coordinates when
	 * the criteria carry no usable lat/lng; it must be set before a distance-limited search by
	 * location text.
	 */
	private Geocoder geocoder_;
	

	public static final Integer PRICE_CHEAP = new Integer(1);
	public static final Integer PRICE_MODERATE = new Integer(2);
	public static final Integer PRICE_PRICEY = new Integer(3);
	public static final Integer PRICE_EXPENSIVE = new Integer(4);

	private static Log logger = LogFactory.getLog("Search");
	/**
	 * Shared empty results handed back by filterLocations, the type-ahead methods and didYouMean.
	 * Every caller gets the same mutable instance, so a caller that adds to one changes what later
	 * callers receive.
	 */
	private static final List<CityState> EMPTY_LOCATIONS = new ArrayList<CityState>();
	private static final List<String> EMPTY_RESPELL = new ArrayList<String>();
	/**
	 * Returned by smbTypeAheadName on any error; unlike a normal answer it has no "suggest" key.
	 */
	private static final JSONObject EMPTY_SMB_RESPELL = new JSONObject();

	/**
	 * Guards smbSearcher_. setSmbIndexPath takes the write lock to close and replace it, and the
	 * SMB searches take the read lock so they never run on a searcher that is being closed. The
	 * same lock is passed to Profile together with the searcher.
	 */
	private ReentrantReadWriteLock smbLock_ = new ReentrantReadWriteLock();

	public static final String searchIndexName_ = "searchIndex";
	/**
	 * Weights for location clauses in createLocationQuery and createLocalezeLocationQuery. A full
	 * city-state-zip term weighs most (7.0), then zip (5.0), city-state and neighborhood (4.0),
	 * market (3.7) and city alone (3.0); zipBoost and marketBoost are not final.
	 */
	private static final float cityBoost = 3.0f;
	private static final float cityStateBoost = 4.0f;
	private static final float cityStateZipBoost = 7.0f;
	private static final float nbhBoost = 4.0f;
	private static float zipBoost= 5.0f;
	private static float marketBoost = 3.7f;

	/**
	 * Optional listing cache passed on to CSListingDocumentFactory when hits are turned into
	 * listings; it may stay null.
	 */
	private ICache cache;

	/**
	 * Rebuilds catName2IdMap_ from scratch out of every document in path/cat_index. Each key is
	 * the trimmed, lowercased catname and maps to a one-element array holding its catid; the
	 * synonym file under basePath is merged in afterwards. Two documents with the same name leave
	 * the later catid in place. A document without catname or with a non-numeric catid aborts the
	 * load with an exception.
	 */
	public void loadCatNameMap( String path, String basePath) throws CorruptIndexException, IOException {
		this.catName2IdMap_ = new HashMap<String, int[]>();

		IndexReader reader = IndexReader.open(new NIOFSDirectory(new File(
				path + "/" + "cat_index")));
		int mDoc = reader.maxDoc();
		for (int i = 0; i < mDoc; i++) {
			Document d = reader.document(i);
			String name = d.get("catname");
			int id = Integer.parseInt(d.get("catid"));
			this.catName2IdMap_.put(name.trim().toLowerCase(),
					new int[] { id });
		}
		reader.close();
		// Synonyms must load after the index pass, because a synonym line keeps the category's own
		// id at the front of its array only when that id is already in the map.
		loadCatSyns(basePath);
	}

	/**
	 * synonym file lines are category:id1,id2,id3,...
	 * 
	 * @throws IOException
	 */
	private void loadCatSyns(String path) throws IOException {
		// Worked example: the line "pizza:12,34" when "pizza" already maps to {7} produces
		// {7,12,34}, and produces {12,34} when "pizza" is absent. Each line must contain a colon
		// followed by at least one id, so a blank line throws ArrayIndexOutOfBoundsException and a
		// non-numeric id throws NumberFormatException. A second line for the same name keeps only
		// element 0 of the earlier array, plus the new ids.
		String line;
		BufferedReader br = new BufferedReader(new FileReader(new File(path
				+ "/catremap.txt")));
		try {
			while ((line = br.readLine()) != null) {
				String[] s1 = line.trim().split(":");
				String name = s1[0].toLowerCase().trim();

				String[] ids = s1[1].split(",");
				int[] already = this.catName2IdMap_.get(name);
				// new array has size + 1 because it contains the category it maps
				// to
				int size = ids.length;
				int i = 0;
				int[] mapped;
				if (already != null) {
					mapped = new int[size + 1];
					mapped[i++] = already[0];
				} else {
					mapped = new int[size];
				}
				for (String sid : ids) {
					int id = Integer.parseInt(sid.trim());
					mapped[i++] = id;
				}
				this.catName2IdMap_.put(name, mapped);
			}
		} finally {
			// The reader is closed even when a malformed line throws part way through, and the
			// entries merged before that line stay in the map.
			br.close();
		}
	}

	/**
	 * Serializable holder of one request's parameters. The search methods read its fields directly
	 * rather than through the getters, and searchAround writes normalised keywords and location
	 * back into it. page is zero-based: the hits before page * itemsPerPage are skipped. Several
	 * methods treat a lat or lng of exactly 0 as "no coordinates".
	 */
	public static class SearchCriteria implements Serializable {

		private static final long serialVersionUID = 2841152720366145633L;
		/**
		 * When true, searchAround skips the secondary-index lookup and returns only main-index
		 * listings.
		 */
		private boolean isMobileCall = false;
		private double lat;
		private double lng;

		private String location;
		private String zipcode;
		private String city;
		private String state;
		private String citystate;
		/**
		 * Radius handed to the NullSafeGeoFilter instances. getListingForDocument checks distance
		 * only when this value is above 0.
		 */
		private double miles;
		/**
		 * Space-separated integer ids, each parsed with Integer.parseInt, for example "11036 1622
		 * 122". Any other separator or any non-numeric token throws, and searchAround turns that
		 * into a null result. excludedCategoryids uses the same format.
		 */
		private String categoryids;
		private String excludedCategoryids;
		private String keywords;
		private boolean offersOnly;
		private boolean isCategoryOnly = false;

		private int page;
		private int itemsPerPage;
		private Integer priceLevel;
		/**
		 * When false, geoSearch and searchAround sort by distance through
		 * WhereDistanceFieldComparatorSource instead of by score.
		 */
		private boolean sortByRelevance;
		/**
		 * When true, searchAround keeps only the documents that also pass idFilter_.
		 */
		private boolean filterDocIds_ = false;
		/**
		 * When non-null, searchAround ignores keywords, categories and location and looks up a
		 * single listing by cleaned phone number.
		 */
		private String phone;

		

		/**
		 * The Boolean argument is unboxed, so passing null throws NullPointerException; the same
		 * holds for setIsCategoryOnly.
		 */
		public void setIsMobileCall(Boolean val){
			this.isMobileCall = val;
		}
		
		public boolean getIsMobileCall(){
			return this.isMobileCall;
		}
			
			
		public void setIsCategoryOnly(Boolean val){
			this.isCategoryOnly = val;
		}
		
		public Boolean getIsCategoryOnly(){
			return this.isCategoryOnly;
		}
		
		
		public void setFilterDocIds(boolean val) {
			this.filterDocIds_ = val;
		}

		public boolean getFilterDocIds() {
			return this.filterDocIds_;
		}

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

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getZipCode() {
			return zipcode;
		}

		public void setZipCode(String zip) {
			this.zipcode = zip;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getCityState() {
			return this.citystate;
		}

		public void setCityState(String citystate) {
			this.citystate = citystate;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public double getMiles() {
			return miles;
		}

		public void setMiles(double miles) {
			this.miles = miles;
		}

		public String getCategoryids() {
			return categoryids;
		}

		public void setCategoryids(String categoryids) {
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

		public int getPage() {
			return page;
		}

		public void setPage(int page) {
			this.page = page;
		}

		public int getItemsPerPage() {
			return itemsPerPage;
		}

		public void setItemsPerPage(int itemsPerPage) {
			this.itemsPerPage = itemsPerPage;
		}

		public Integer getPriceLevel() {
			return priceLevel;
		}

		public void setPriceLevel(Integer priceLevel) {
			this.priceLevel = priceLevel;
		}

		public boolean isSortByRelevance() {
			return sortByRelevance;
		}

		public void setSortByRelevance(boolean sortByRelevance) {
			this.sortByRelevance = sortByRelevance;
		}
	}

	/**
	 * Public mutable statics shared by every instance. They boost category-id clauses, and in
	 * searchAround they set the name and location weights handed to the multi-field parser.
	 */
	public static float CSListingDocumentFactory_CATEGORY_BOOST = 1.2f;
	public static float CSListingDocumentFactory_NAME_BOOST = 1.8f;
	public static float CSListingDocumentFactory_LOCATION_BOOST = 3;

	private String csIndexPath;
	private IndexSearcher csSearcher_;
	private IndexSearcher csCategorySearcher_;

	private IndexSearcher csCategoryNameSearcher_;
	/**
	 * Geohash data for the main index, keyed by listingid. Both the type-ahead distance filters
	 * and geoHashCacheMap_ use it.
	 */
	NullSafeGeoFilter.GeoHashCache csGeoCache_;

	private String adIndexPath;
	private IndexSearcher adSearcher_;
	NullSafeGeoFilter.GeoHashCache adGeoCache_;

	private String locationIndexPath;
	private IndexSearcher locationSearcher_;

	private String dymIndexPath;
	private IndexSearcher dymSearcher_;

	private String smbIndexPath;
	private IndexSearcher smbSearcher_;
	/**
	 * Geohash data for the SMB index, keyed by whereid. It is rebuilt together with smbSearcher_
	 * on every reload and is never put into geoHashCacheMap_.
	 */
	NullSafeGeoFilter.GeoHashCache smbGeoCache_;

	private String localezeIndexPath;
	private IndexSearcher localezeSearcher_;
	NullSafeGeoFilter.GeoHashCache localezeGeoCache_;

	/**
	 * Lets searchAround find the geohash cache that belongs to whatever searcher it was given.
	 * Only the main and secondary searchers are registered, so a search through adSearcher_ gets
	 * no distance filter and its listings get no distances.
	 */
	Map<IndexSearcher, NullSafeGeoFilter.GeoHashCache> geoHashCacheMap_ = new HashMap<IndexSearcher, NullSafeGeoFilter.GeoHashCache>();

	/**
	 * Built from where_ids.txt next to the index directory and applied only when
	 * SearchCriteria.filterDocIds_ is set.
	 */
	private FileBasedFilter idFilter_;

	private SpellChecker spell;
	private SpellChecker locSpell;
	/**
	 * Jaro-Winkler similarity runs from 0 to 1, and 1 means identical strings. When a main hit's
	 * name scores above .97 against the secondary listing's name, the two are treated as the same
	 * business and the secondary listing is left out.
	 */
	private JaroWinklerDistance jwDistance_ = new JaroWinklerDistance();
	private static final float jwDistanceCutoff_ = .97f;
	/**
	 * Maps each listingid to its document number in the main index. getResultsByCSId reads it to
	 * fetch documents without running a query.
	 */
	private TLongLongHashMap csId2DocNum_ = new TLongLongHashMap();

	/**
	 * Maps a lowercased category name to one or more category ids. It is null until loadCatNameMap
	 * runs, and matchQuery2CatId dereferences it.
	 */
	protected HashMap<String, int[]> catName2IdMap_;

	public void setCache(ICache cache) {
		this.cache = cache;
	}

	public ICache getCache() {
		return this.cache;
	}

	public boolean hasCache() {
		if (cache != null) {
			return true;
		}
		return false;
	}

	/**
	 * All the results are to be retrieved from this directory.
	 * 
	 * @param indexPath
	 */
	public void setIndexPath(String indexPath) {
		// Order matters here. The main searcher must exist before setFileFilter reads its reader,
		// and the category searchers must exist before loadCatNameMap runs. Each create method
		// builds its searcher only while the field is still null, so calling this again with
		// another path keeps the first searchers but reloads the category map and the id filter.
		this.csIndexPath = indexPath;
		this.createMainSearcher();
		this.createCategorySearcher();
		this.createCategoryNameSearcher();
		String basePath = indexPath;

		// basePath is the parent directory: "/idx/cs/main" gives "/idx/cs". A path with no "/"
		// makes lastIndexOf return -1, and substring then throws.
		int idx = basePath.lastIndexOf("/");
		basePath = basePath.substring(0, idx);

		try {
			this.loadCatNameMap(indexPath, basePath);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		String filterPath = basePath + "/where_ids.txt";
		this.setFileFilter(filterPath);

		String locationIndexPath = indexPath + "/" + "loc_index";
		this.setLocationIndexPath(locationIndexPath);
	}

	// this contains a file of the ids of places that are acceptable for inclusion in search results
	private void setFileFilter(String filterPath) {
		// The filter is built against the main index reader, so this must run after
		// createMainSearcher.
		this.idFilter_ = new FileBasedFilter(filterPath, this.csSearcher_.getIndexReader());
	}

	public void setLocationIndexPath(String locationIndexPath) {
		// The location searcher is created only on the first call; later calls change only the
		// stored path.
		this.locationIndexPath = locationIndexPath;
		this.createLocationSearcher();
	}

	public void setLocalezeIndexPath(String localezeIndexPath) {
		// As with the location index, the secondary searcher and its geohash cache are built only
		// on the first call.
		this.localezeIndexPath = localezeIndexPath;
		this.createLocalEzeSearcher();
	}

	public void setSmbIndexPath(String smbIndexPath) {
		// The path is stored before the lock is taken, so smbReload() reopens whatever path was
		// set most recently.
		this.smbIndexPath = smbIndexPath;
		try {
			smbLock_.writeLock().lock();
			if (smbSearcher_ != null) {
				// Profile gets a null searcher before the old one is closed, so it cannot hand out
				// a closed searcher during the swap.
				Profile.setSmbSearcher(null, null);
				try {
					// Errors from closing the old searcher are ignored, so a bad old index never
					// prevents loading the new one.
					smbSearcher_.close();
				} catch (Exception ex) {
				}
			}
			smbSearcher_ = null;
			// If opening the new index fails, smbSearcher_ stays null and the finally block still
			// releases the write lock.
			createSmbSearcher();
		} finally {
			smbLock_.writeLock().unlock();
		}
	}

	public void setAdIndexPath(String adIndexPath) {
		// Unlike most of the other setters, this fetches the searcher again on every call.
		this.adIndexPath = adIndexPath;
		this.createAdSearcher();
	}

	public void setDymIndexPath(String dymIndexPath) {
		this.dymIndexPath = dymIndexPath;
		// The spell checker is created only when spell is null, so a later call with a new path
		// updates dymSearcher_ while spell keeps reading the first directory.
		this.createSpellChecker();
		try {
			this.createDymSearcher();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setGeocoder(Geocoder geocoder) {
		this.geocoder_ = geocoder;
	}

	private void createDymSearcher() throws IOException {
		// The searcher belongs to SynchronizedSearcherMap, which hands the same one to every
		// caller of the path, so it is dropped here but not closed.
		dymSearcher_ = null;

		try {
			dymSearcher_ = SynchronizedSearcherMap.instance()
					.getOrCreateValue(dymIndexPath);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error while creating searcher for "
					+ dymIndexPath, ex);
		}
	}

	/**
	 * Suggestions are ranked by Levenshtein distance over the spelling index stored at
	 * dymIndexPath.
	 */
	private void createSpellChecker() {
		try {
			if (spell == null) {
				spell = new SpellChecker(FSDirectory.open(new File(dymIndexPath)),
						new LevensteinDistance());
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException(
					"Error while creating spellchecker for " + dymIndexPath,
					ex);
		}
	}

	private void createCategorySearcher() {
		if (csCategorySearcher_ == null) {
			// Converting the path to a File first drops a trailing separator, so "idx/" and "idx"
			// both lead to idx/cat_ba.
			String categoryIndexPath = new File(this.csIndexPath) + "/cat_ba";
			try {
				csCategorySearcher_ = SynchronizedSearcherMap
						.instance().getOrCreateValue(categoryIndexPath);
			} catch (Exception ex) {
				throw new IllegalArgumentException(
						"Error while creating searcher for " + categoryIndexPath,
						ex);
			}
		}
	}

	private void createCategoryNameSearcher() {
		if (csCategoryNameSearcher_ == null) {
			String categoryIndexPath = new File(this.csIndexPath) + "/" + "cat_index";
			try {
				csCategoryNameSearcher_ = SynchronizedSearcherMap
						.instance().getOrCreateValue(categoryIndexPath);
			} catch (Exception ex) {
				throw new IllegalArgumentException(
						"Error while creating searcher for " + categoryIndexPath,
						ex);
			}
		}
	}

	/**
	 * Reopens the SMB index through setSmbIndexPath, closing the previous searcher, so that
	 * changes written to the index become visible.
	 */
	public void smbReload(String input) {
		this.setSmbIndexPath(input);
	}

	public void smbReload() {
		this.smbReload(this.smbIndexPath);
	}

	/**
	 * Resolves each incoming listing in order, so the result has exactly as many entries as the
	 * input. A listingId found in csId2DocNum_ yields a fresh listing built from the main
	 * document, and only the caller's distance is copied onto it. Any other listing is itself
	 * mutated and added: if the secondary index confirms it, its id is cleared and its source
	 * becomes sourceEnum.Localeze; otherwise its source becomes sourceEnum.Where. A null or
	 * non-numeric listingId throws NumberFormatException to the caller.
	 */
	public SearchResult getResultsByCSId(List<CSListing> places) throws Exception {
		SearchResult res = new SearchResult();
		ArrayList<CSListing> pois = new ArrayList<CSListing>();
		res.setPois(pois);
		IndexReader reader = this.csSearcher_.getIndexReader();
		for (CSListing place : places) {
			long csId = Long.parseLong(place.getListingId());
			if (csId2DocNum_.contains(csId)) {
				long docId = csId2DocNum_.get(csId);
				Document document = reader.document((int) docId);
				String whereid = document.get("whereid");

				CSListing listing = CSListingDocumentFactory
						.createCSListing(document, whereid);
				listing.setDistance(place.getDistance());
				pois.add(listing);
			} else {
				// not found in citysearch, check in Localeze
				if (checkCSListingInLocaleze(place)) {
					// this is really a Localeze record
					place.setListingId(null); // no citysearch id
					place.setSource(CSListing.sourceEnum.Localeze);
					pois.add(place);
				} else {
					// still not found
					place.setSource(CSListing.sourceEnum.Where);
					pois.add(place);
				}
			}
		}
		res.setTotalItems(pois.size());
		return res;
	}

	/**
	 * Looks for the listing in the secondary index. The name is parsed against companyname with
	 * SimpleAnalyzer. When a phone is present the phone term must match and the name only adds to
	 * the score; without a phone the name alone must match. A hit must also fall inside the ±2
	 * degree box and within 1.0 mile of the listing's coordinates. Only the top hit is used, and
	 * it fills in the listing's blank address fields only. Query syntax in the name can throw
	 * ParseException.
	 */
	private boolean checkCSListingInLocaleze(CSListing listing)
			throws IOException, ParseException {
		Query rawlocalezeQuery = null;
		Query companyNameQuery = new QueryParser(Version.LUCENE_30, "companyname",
				new SimpleAnalyzer()).parse(listing.getName());
		if (!StringUtil.isEmpty(listing.getPhone())) {
			rawlocalezeQuery = new BooleanQuery();
			((BooleanQuery) rawlocalezeQuery).add(companyNameQuery,
					BooleanClause.Occur.SHOULD);
			Query phoneQuery = new TermQuery(new Term("phone",
					listing.getPhone()));
			((BooleanQuery) rawlocalezeQuery).add(phoneQuery,
					BooleanClause.Occur.MUST);
		} else {
			rawlocalezeQuery = companyNameQuery;
		}
		BooleanQuery localezeQuery = new BooleanQuery();
		localezeQuery.add(rawlocalezeQuery, BooleanClause.Occur.MUST);
		// A listing with no address has the coordinates of an empty Location.
		Location at = listing.getAddress() != null ? listing.getAddress() : new Location();
		this.addLatLongQueryFromCriteria(localezeQuery,
				at.getLat(), at.getLng());
		Filter localezeWrapper = new QueryWrapperFilter(localezeQuery);

		Filter localezeDistanceFilter = new NullSafeGeoFilter(localezeWrapper,
				at.getLat(), at.getLng(),
				1.0, localezeGeoCache_, "geohash");

		// A limit of 1 is enough, because only the existence and the fields of the best hit
		// matter.
		TopDocs ltdocs = this.localezeSearcher_.search(localezeQuery,
				localezeDistanceFilter, 1);
		ScoreDoc[] ldocs = ltdocs.scoreDocs;
		if (ldocs.length > 0) {
			// there's a result. Fill in from localeze
			Document ltDoc = this.localezeSearcher_.getIndexReader().document(
					ldocs[0].doc);

			String lwhereid = ltDoc.get("whereid");
			if (!StringUtil.isEmpty(lwhereid))
				listing.setWhereId(ltDoc.get("whereid"));
			Location loc = listing.getAddress();
			if (loc == null) {
				loc = new Location();
				listing.setAddress(loc);
			}
			String addr = ltDoc.get("address");
			if (StringUtil.isEmpty(loc.getAddress1()) && !StringUtil.isEmpty(addr))
				loc.setAddress1(addr);
			String city = ltDoc.get("city");
			if (StringUtil.isEmpty(loc.getCity()) && !StringUtil.isEmpty(city))
				loc.setCity(city);
			String state = ltDoc.get("state");
			if (StringUtil.isEmpty(loc.getState()) && !StringUtil.isEmpty(state))
				loc.setState(state);
			String zip = ltDoc.get("zip");
			if (StringUtil.isEmpty(loc.getZip()) && !StringUtil.isEmpty(zip))
				loc.setZip(zip);

			String slng = ltDoc.get("longitude_range");
			// A coordinate is replaced only when it is exactly 0.0, which is read as unset. A
			// value that fails to parse is logged, and the existing coordinate is kept.
			if (loc.getLng() == 0.0 && !StringUtil.isEmpty(slng)) {
				try {
					loc.setLng(Double.parseDouble(slng));
				} catch (Exception e) {
					logger.warn(e.getMessage());
				}
			}

			String slat = ltDoc.get("latitude_range");
			if (loc.getLat() == 0.0 && !StringUtil.isEmpty(slat)) {
				try {
					loc.setLat(Double.parseDouble(slat));
				} catch (Exception e) {
					logger.warn(e.getMessage());
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * FieldCache.getLongs returns one value per document number, so index i of the array is
	 * document i. Documents without a listingid read as 0 and share that key, and when listingids
	 * repeat, the highest document number wins.
	 */
	private void loadCsId2DocIdMap() throws IOException {
		IndexReader reader = csSearcher_.getIndexReader();
		csId2DocNum_ = new TLongLongHashMap(reader.maxDoc());
		long[] fc = FieldCache.DEFAULT.getLongs(reader, "listingid");
		for (int i = 0, len = fc.length; i < len; i++) {
			csId2DocNum_.put(fc[i], i);
		}
	}

	/**
	 * Runs only once. Besides the searcher it builds csGeoCache_, fills csId2DocNum_ and registers
	 * the cache in geoHashCacheMap_; any failure is rethrown as IllegalArgumentException naming
	 * the path.
	 */
	private void createMainSearcher() {
		if (csSearcher_ == null) {
			try {
				csSearcher_ = SynchronizedSearcherMap.instance()
						.getOrCreateValue(this.csIndexPath);
				csGeoCache_ = new NullSafeGeoFilter.GeoHashCache(
						"latitude_range", "longitude_range", "listingid",
						csSearcher_.getIndexReader());
				loadCsId2DocIdMap();
				geoHashCacheMap_.put(csSearcher_, csGeoCache_);
			} catch (Exception ex) {
				throw new IllegalArgumentException(
						"Error while creating searcher for " + this.csIndexPath,
						ex);
			}
		}
	}

	/**
	 * Opens the index directly rather than through SynchronizedSearcherMap, so this class owns the
	 * searcher and setSmbIndexPath may close it. Callers hold smbLock_'s write lock, and the new
	 * searcher and its cache are published to Profile together with that lock.
	 */
	private void createSmbSearcher() {
		try {
			smbSearcher_ = new IndexSearcher(new NIOFSDirectory(new File(
					smbIndexPath)));
			smbGeoCache_ = new NullSafeGeoFilter.GeoHashCache("latitude_range",
					"longitude_range", "whereid", smbSearcher_.getIndexReader());
			Profile.setSmbSearcher(smbSearcher_, this.smbLock_);
		} catch (Exception ex) {
			throw new IllegalArgumentException(
					"Error while creating searcher for " + smbIndexPath, ex);
		}
	}

	/**
	 * Runs only once, and registers the searcher's cache in geoHashCacheMap_ so that searchAround
	 * can attach distance filters to it.
	 */
	private void createLocalEzeSearcher() {
		if (localezeSearcher_ == null) {
			try {
				localezeSearcher_ = SynchronizedSearcherMap
						.instance().getOrCreateValue(this.localezeIndexPath);
				localezeGeoCache_ = new NullSafeGeoFilter.GeoHashCache(
						"latitude_range", "longitude_range", "whereid",
						localezeSearcher_.getIndexReader());
				geoHashCacheMap_.put(localezeSearcher_, localezeGeoCache_);
			} catch (Exception ex) {
				throw new IllegalArgumentException(
						"Error while creating searcher for "
								+ this.localezeIndexPath, ex);
			}
		}
	}

	private void createLocationSearcher() {
		if (locationSearcher_ == null) {
			try {
				locationSearcher_ = SynchronizedSearcherMap
						.instance().getOrCreateValue(this.locationIndexPath);
			} catch (Exception ex) {
				throw new IllegalArgumentException(
						"Error while creating searcher for "
								+ this.locationIndexPath, ex);
			}
		}
	}

	private void createAdSearcher() {
		try {
			adSearcher_ = SynchronizedSearcherMap.instance()
					.getOrCreateValue(this.adIndexPath);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error while creating searcher for "
					+ this.adIndexPath, ex.fillInStackTrace());
		}
	}

	/**
	 * Suggests up to 10 city/state pairs: the keyword plus "*" is parsed against "meta" with the
	 * package's own Analyzer, so "bos" becomes the prefix query "bos*". A null or blank keyword,
	 * no hits, or any exception all return the shared empty list.
	 */
	public List<CityState> filterLocations(String keyword) {
		if (keyword == null || keyword.trim().length() == 0) {
			return EMPTY_LOCATIONS;
		}

		try {
			Analyzer analyzer = new com.dalvevel.commons.feed.citysearch.search.Analyzer();
			Query query = new QueryParser(Version.LUCENE_30,
					"meta", analyzer).parse(keyword + "*");
			TopDocs docs = this.locationSearcher_.search(query, 10);
			if (docs == null || docs.totalHits == 0) {
				return EMPTY_LOCATIONS;
			}
			List<CityState> list = new ArrayList<CityState>();
			ScoreDoc[] sdocs = docs.scoreDocs;
			for (ScoreDoc sdoc : sdocs) {
				Document document = this.locationSearcher_.doc(sdoc.doc);
				CityState cs = new CityState();
				cs.setCity(document.get("city"));
				cs.setState(document.get("state"));
				list.add(cs);
			}
			return list;
		} catch (Exception ignored) {
		}

		return EMPTY_LOCATIONS;
	}

	/**
	 * Runs the searchAround logic against the ad index. adSearcher_ has no entry in
	 * geoHashCacheMap_, so no distance filter is applied.
	 */
	public SearchResult searchOffersAround(SearchCriteria criteria) {
		return this.searchAround(adSearcher_, criteria);
	}

	public SearchResult searchAround(SearchCriteria criteria) {
		return this.searchAround(null, criteria);
	}

	/**
	 * An empty category adds no category clause.
	 */
	public SearchResult geoSearch(Search.SearchCriteria criteria)
	throws CorruptIndexException, IOException, ParseException {
		return this.geoSearch(criteria, "");
	}

	public SearchResult geoSearch(Search.SearchCriteria criteria, String category)
	throws CorruptIndexException, IOException, ParseException {
		// Fetches every hit up to the end of the requested page. With page 2 and itemsPerPage 10,
		// max is 30: the first 20 are skipped and hits 21 to 30 become listings.
		int max = (criteria.page * criteria.itemsPerPage)
		+ criteria.itemsPerPage;

		IndexSearcher s = this.csSearcher_;
		Analyzer analyzer = CSListingDocumentFactory.getAnalyzerWrapper();
		NumRecsAdjustmentQuery finalCustomQuery = null;
		NullSafeGeoFilter distanceFilter = null;

		QueryParser qp = new QueryParser(Version.LUCENE_30, "name", analyzer);
		qp.setDefaultOperator(QueryParser.Operator.OR);

		BooleanQuery mergedQ = new BooleanQuery();

		// Every clause below is MUST. Category, keywords, the coordinate box and location text
		// must all match, and within a single parsed string the OR default lets any word match.
		if (!StringUtil.isEmpty(category)) {
			QueryParser qp2 = new QueryParser(Version.LUCENE_30, "category", analyzer);
			Query catQuery = qp2.parse(category);
			mergedQ.add(catQuery, Occur.MUST);
		}

		if (!StringUtil.isEmpty(criteria.keywords)) {
			Query searchQuery = qp.parse(criteria.keywords);
			mergedQ.add(searchQuery, Occur.MUST);
		}

		// ±2 degrees of latitude is about 138 miles either way, and a degree of longitude shrinks
		// toward the poles. A miles value beyond the box's reach is still bounded by the box.
		Query latQ = NumericRangeQuery.newDoubleRange("latitude_range", criteria.lat - 2.0d,
				criteria.lat + 2.0d, true, true);
		Query longQ = NumericRangeQuery.newDoubleRange("longitude_range", criteria.lng - 2.0d,
				criteria.lng + 2.0d, true, true);
		mergedQ.add(latQ, Occur.MUST);
		mergedQ.add(longQ, Occur.MUST);

		Query locQuery = null;
		if (criteria.location != null) {
			QueryParser lp = new QueryParser(Version.LUCENE_30, "location", analyzer);
			locQuery = lp.parse(criteria.location);
		}
		if (locQuery != null) {
			mergedQ.add(locQuery, Occur.MUST);
		}

		// Wraps the query so that the "reviews" field adjusts scores through TanhAdjustor in
		// strict mode. The same wrapped query is reused inside the filter.
		finalCustomQuery = NumRecsAdjustmentQuery.makeNumRecsIntAdjustmentQuery(
				mergedQ, "reviews", new TanhAdjustor());
		finalCustomQuery.setStrict(true);
		QueryWrapperFilter filter = new QueryWrapperFilter(finalCustomQuery);
		distanceFilter = new NullSafeGeoFilter(filter, criteria.lat, criteria.lng,
				criteria.miles, this.geoHashCacheMap_.get(s), "geohash");

		Sort sort = null;
		if (!criteria.sortByRelevance) {
			WhereDistanceFieldComparatorSource dsort = new WhereDistanceFieldComparatorSource(
					distanceFilter);
			// The field name given to SortField is not read for ordering; the comparator source
			// takes its values from distanceFilter.
			sort = new Sort(new SortField("foo", dsort));
		}

		TopDocs docs = (sort != null) ? s.search(finalCustomQuery, distanceFilter, max, sort)
				: s.search(finalCustomQuery, distanceFilter, max);

		if (docs != null && docs.totalHits != 0) {
			List<CSListing> list = new ArrayList<CSListing>();
			ScoreDoc[] sdocs = docs.scoreDocs;
			// counter is 1-based, so with start 20 the 21st hit is the first one kept.
			int start = criteria.page * criteria.itemsPerPage;
			int counter = 0;
			for (ScoreDoc sdoc : sdocs) {
				if (++counter > start) {
					Document document = s.doc(sdoc.doc);
					String whereid = document.get("whereid");

					CSListing poi = null;

					if (whereid != null) {
						CSListingDocumentFactory.getCSListingFromCache(whereid, cache);
					}

					// Documents without a whereid produce no listing and are skipped.
					if (poi == null && whereid != null) {
						poi = CSListingDocumentFactory.createCSListing(document, whereid,
								cache, false);
					}

					if (poi != null) {
						if (distanceFilter != null) {
							Double d = distanceFilter.getDistance(sdoc.doc);
							// A document the filter has no distance for is reported as 0.0.
							poi.setDistance(d == null ? 0.0d : d.doubleValue());
						}
						list.add(poi);
					}
				}
			}
			SearchResult result = new SearchResult();
			result.setPage(criteria.page);
			result.setItemsPerPage(criteria.itemsPerPage);
			// totalItems counts every matching hit, not just the hits on this page.
			result.setTotalItems(docs.totalHits);
			result.setPois(list);
			return result;
		}
		return SearchResult.nullResult();
	}

	/**
	 * Looks up the exact text, so keywords must already be lowercased and trimmed to match the
	 * map's keys. On a match it returns one boosted SHOULD clause per mapped id on the numeric
	 * "category" field, so a listing in any of those categories qualifies; otherwise it returns
	 * null.
	 */
	private BooleanQuery matchQuery2CatId(String q) {
		if (catName2IdMap_.containsKey(q)) {
			BooleanQuery bq = new BooleanQuery();
			int[] ids = catName2IdMap_.get(q);
			for (int id : ids) {
				Query tmp = NumericRangeQuery.newIntRange("category", id, id,
						true, true);
				tmp.setBoost(Search.CSListingDocumentFactory_CATEGORY_BOOST);
				bq.add(tmp, Occur.SHOULD);
			}
			return bq;
		}
		return null;
	}

	/**
	 * Adds inclusive MUST ranges of ±2 degrees. lat 42.36 gives 40.36 to 44.36, and coordinates of
	 * 0,0 give a box around 0,0 rather than no limit.
	 */
	protected void addLatLongQueryFromCriteria(BooleanQuery busLogicQueryRaw,
			double lat, double lng) {
		Query latQ = NumericRangeQuery.newDoubleRange("latitude_range",
				lat - 2.0d, lat + 2.0d, true, true);
		Query longQ = NumericRangeQuery.newDoubleRange("longitude_range",
				lng - 2.0d, lng + 2.0d, true, true);
		busLogicQueryRaw.add(latQ, Occur.MUST);
		busLogicQueryRaw.add(longQ, Occur.MUST);
	}

	/**
	 * Treats the whole lowercased, trimmed keyword string as one term on "rawname", with minimum
	 * similarity 0.8 and no required common prefix. The exact phone term is an alternative, and
	 * either clause can match. Empty keywords give null, and any other failure is logged and
	 * rethrown.
	 */
	private static Query createFuzzyLocalezeQuery(String keywords, String phone) {
		try {
			if (StringUtil.isEmpty(keywords))
				return null;
			Term theTerm = new Term("rawname", keywords.toLowerCase().trim());
			FuzzyQuery fq = new FuzzyQuery(theTerm, .8f, 0);
			BooleanQuery output = new BooleanQuery();
			output.add(fq, Occur.SHOULD);
			Term phoneTerm = new Term("phone", phone);
			output.add(new TermQuery(phoneTerm), Occur.SHOULD);
			return output;

		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * SimpleAnalyzer splits on non-letters and lowercases, and the parser's default OR means any
	 * word matches unless the caller quotes a phrase. Empty keywords give null, and parse errors
	 * become RuntimeException.
	 */
	private static Query createLocalezeNameQuery(String keywords) {

		try {
			if (StringUtil.isEmpty(keywords))
				return null;
			QueryParser qp = new QueryParser(Version.LUCENE_30,
					"companyname", new SimpleAnalyzer());
			return qp.parse(keywords.toLowerCase().trim());

		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	public SearchResult nameSearch(SearchCriteria criteria) throws ParseException,
	IOException {
		return this.nameSearch(null, criteria);
	}

	/**
	 * Quotes the keywords unless they already contain a quote, so joe pizza becomes the phrase
	 * "joe pizza"; null keywords throw NullPointerException. The phrase is matched in the main
	 * index together with createLocationQuery's clause. One secondary hit may be appended when the
	 * main index returns few hits, and it is left out when a kept main hit has a near-identical
	 * name.
	 */
	protected SearchResult nameSearch(IndexSearcher s, SearchCriteria criteria)
	throws ParseException, IOException {
		long startTime = System.currentTimeMillis();

		if (s == null)
			s = this.csSearcher_;

		String namePhrase = criteria.keywords;
		if (!namePhrase.contains("\""))
			namePhrase = "\"" + namePhrase + "\"";

		int max = (criteria.page * criteria.itemsPerPage)
		+ criteria.itemsPerPage;
		Query query = new QueryParser(Version.LUCENE_30, "name",
				new SimpleAnalyzer()).parse(namePhrase);

		Query localezeQuery = createLocalezeNameQuery(namePhrase);
		BooleanQuery locQuery = createLocationQuery(criteria);
		BooleanQuery mq = new BooleanQuery();
		mq.add(locQuery, Occur.MUST);
		mq.add(query, Occur.MUST);
		TopDocs docs = s.search(mq, max);

		int numGotten = docs.totalHits;

		CSListing LEListing = null;
		// if there's no results from cs or there are results from cs but not
		// many
		if ((localezeQuery != null && numGotten == 0)
				|| ((max - numGotten) > 2)) {
			// The localeze hit must lie in the location too, in the form the localeze index takes
			// where there is one ("city, st", a zip).
			Query localezeLocQuery = createLocalezeLocationQuery(criteria);
			BooleanQuery lq = new BooleanQuery();
			lq.add(localezeLocQuery != null ? localezeLocQuery : locQuery, Occur.MUST);
			lq.add(localezeQuery, Occur.MUST);
			TopDocs ltdocs = this.localezeSearcher_.search(lq, 1);
			ScoreDoc[] ldocs = ltdocs.scoreDocs;
			if (ldocs.length > 0) {
				Document ltDoc = this.localezeSearcher_.getIndexReader()
				.document(ldocs[0].doc);
				if (ltDoc != null) {
					LEListing = this.getListingForDocument(
							CSListing.sourceEnum.Localeze, ltDoc, criteria);
				}
			}
		}

		boolean includeLocaleze = LEListing != null;

		List<CSListing> list = new ArrayList<CSListing>();
		ScoreDoc[] sdocs = docs.scoreDocs;
		int start = criteria.page * criteria.itemsPerPage;
		int counter = 0;
		if (sdocs != null) {
			for (ScoreDoc sdoc : sdocs) {
				if (++counter > start) {
					Document document = s.doc(sdoc.doc);
					String whereid = document.get("whereid");
					CSListing poi = null;

					if (whereid != null) {
						poi = CSListingDocumentFactory.getCSListingFromCache(
								whereid, cache);
					}

					if (poi == null && whereid != null) {
						poi = CSListingDocumentFactory.createCSListing(
								document, whereid, cache, false);
					}

					if (poi != null) {
						poi.setSource(CSListing.sourceEnum.Citysearch);
						// Any kept main hit whose name is near-identical to the secondary
						// listing's name, or a secondary listing without a name, rules the
						// secondary listing out as a likely duplicate.
						if (LEListing == null || StringUtil.isEmpty(LEListing.getName()) || (!StringUtil.isEmpty(poi.getName())
								&& jwDistance_.getDistance(LEListing.getName(), poi.getName()) > jwDistanceCutoff_)) {
							includeLocaleze = false;
						}
						list.add(poi);
					}
				}
			}
		}

		// Here the secondary listing is appended after the main hits, whereas searchAround puts it
		// first.
		if (LEListing != null && includeLocaleze) {
			ArrayList<CSListing> tmp = new ArrayList<CSListing>(
					list.size() + 1);

			tmp.addAll(list);

			tmp.add(LEListing);
			list = tmp;
		} else if (list.size() == 0) {
			return SearchResult.nullResult();
		}

		SearchResult result = new SearchResult();
		result.setPage(criteria.page);
		result.setItemsPerPage(criteria.itemsPerPage);
		// totalItems is the number of listings returned on this page, not the main index's
		// totalHits.
		result.setTotalItems(list.size());
		result.setPois(list);

		long endTime = System.currentTimeMillis();
		logger.debug("finished search for '" + criteria.keywords + "' "
				+ (endTime - startTime));
		return result;
	}

	/**
	 * Replaces each backslash, ampersand and apostrophe with a space, so joe's becomes "joe s".
	 * smbNameSearch's handling of a lone " s" follows from this.
	 */
	public static String stripPunct(String in) {
		return in == null ? null : in.replaceAll("[\\\\&']", " ");
	}

	/**
	 * Suggests companies whose names start with the keywords. Every word must match, and the last
	 * word is treated as a prefix. Location text limits both indexes by
	 * createLocalezeLocationQuery's clause and falls back to the name alone when neither index
	 * finds anything. Coordinates of exactly 0,0 mean no limit, and other coordinates add the box
	 * and a distance filter. SMB hits come first and secondary hits fill the remaining slots; any
	 * exception returns EMPTY_SMB_RESPELL.
	 */
	public JSONObject smbTypeAheadName(SearchCriteria criteria)
	throws IOException {
		try {
			Analyzer la = new SimpleAnalyzer();

			int howMany = criteria.itemsPerPage;

			QueryParser qpl = new QueryParser(Version.LUCENE_30,
					"companyname", la);

			qpl.setDefaultOperator(QueryParser.Operator.AND);

			// prepare query
			String qstring = stripPunct(criteria.keywords);
			if (qstring == null)
				qstring = "";

			// With the AND default, "pizza pl" is parsed as pizza AND pl*.
			Query lq = qpl.parse(qstring + "*");
			BooleanQuery q = new BooleanQuery();
			q.add(lq, Occur.MUST);

			double d = criteria.lat;
			double d1 = criteria.lng;
			TopDocs ltdocs = null;
			TopDocs smbdocs = null;
			if (!StringUtil.isEmpty(criteria.location)) {
				Query locQuery = createLocalezeLocationQuery(criteria);
				// A location createLocalezeLocationQuery does not recognise gives null, and the
				// search then runs on the name alone.
				if (locQuery != null)
					q.add(locQuery, Occur.MUST);
				try {
					smbLock_.readLock().lock();
					ltdocs = this.localezeSearcher_.search(q, howMany);
					smbdocs = this.smbSearcher_.search(q, howMany);
					// if nothing found try without a location restriction
					if ((ltdocs == null || ltdocs.totalHits < 1)
							&& (smbdocs == null || smbdocs.totalHits < 1)) {
						ltdocs = this.localezeSearcher_.search(lq, howMany);
						smbdocs = this.smbSearcher_.search(lq, howMany);
					}
				} finally {
					smbLock_.readLock().unlock();
				}
			} else if (criteria.lat == 0.0 && criteria.lng == 0.0) {
				try {
					smbLock_.readLock().lock();
					ltdocs = this.localezeSearcher_.search(q, howMany);
					smbdocs = this.smbSearcher_.search(q, howMany);
				} finally {
					smbLock_.readLock().unlock();
				}
			} else {
				try {
					addLatLongQueryFromCriteria(q, criteria.lat,
							criteria.lng);

					// Both distance filters wrap the same query filter, but each reads its own
					// index's geohash cache.
					Filter localezeWrapper = new QueryWrapperFilter(q);
					Filter localezeDistanceFilter = new NullSafeGeoFilter(
							localezeWrapper, criteria.lat, criteria.lng,
							criteria.miles, this.localezeGeoCache_,
					"geohash");
					Filter smbDistanceFilter = new NullSafeGeoFilter(
							localezeWrapper, criteria.lat, criteria.lng,
							criteria.miles, this.smbGeoCache_, "geohash");
					smbLock_.readLock().lock();
					ltdocs = this.localezeSearcher_.search(q,
							localezeDistanceFilter, howMany);
					smbdocs = this.smbSearcher_.search(q, smbDistanceFilter,
							howMany);
				} finally {
					smbLock_.readLock().unlock();
				}
			}
			JSONArray results = new JSONArray();

			int maxCnt = howMany;

			if (smbdocs.scoreDocs != null) {
				ScoreDoc[] smbd = smbdocs.scoreDocs;
				if (smbd != null) {
					addCompanyData(smbd, this.smbSearcher_, howMany, results);
				}
				// Worked example: with howMany 10 and 4 SMB hits, maxCnt becomes 6, so at most 6
				// secondary hits are added.
				maxCnt = maxCnt - smbd.length;
			}

			if (maxCnt > 0) {
				ScoreDoc[] sd = ltdocs.scoreDocs;
				if (sd != null) {
					addCompanyData(sd, this.localezeSearcher_, maxCnt, results);
				}
			}
			JSONObject retval = new JSONObject();
			retval.put("suggest", results);
			return retval;
		} catch (Exception ex) {
			return EMPTY_SMB_RESPELL;
		}
	}

	public SearchResult smbNameSearch(SearchCriteria criteria) throws ParseException,
	IOException {
		// Asks both indexes for every hit up to the end of the requested page.
		return this.smbNameSearch(criteria, false,
				(criteria.page * criteria.itemsPerPage) + criteria.itemsPerPage);
	}

	/**
	 * Searches the SMB index, and the secondary index too unless smbOnly is set, by company name,
	 * limited by location text or coordinates. The keywords are first normalised into a primary
	 * query and, for multi-word input, an optional looser secondary query that is tried only when
	 * both indexes return nothing. When neither location text nor coordinates are given, no search
	 * runs and the null result comes back. All max hits are returned, including those of earlier
	 * pages.
	 */
	public SearchResult smbNameSearch(SearchCriteria criteria, boolean smbOnly,
			int max) throws ParseException, IOException {
		long startTime = System.currentTimeMillis();
		String primaryMatch = stripPunct(criteria.keywords);
		String secondaryMatch = null;
		if (primaryMatch == null)
			primaryMatch = "";
		else if (primaryMatch.contains(" ")) {
			// Worked cases after stripPunct. joe s pizza, an apostrophe name with words after it,
			// fails this test, and the else branch makes it "joe pizza". pizza place passes, and
			// becomes the phrase "pizza place" with the unquoted words kept as the fallback.
			if (!primaryMatch.matches("\".+ s\\s.+\"")
					&& (primaryMatch.contains("\"") || !primaryMatch
							.matches("\\S+ s\\s+\\S.+"))) {
				// Removes a lone " s" just before a closing quote, so "joe s" in quotes becomes
				// "joe" in quotes. Each pass shortens the string, so the loop ends.
				while (primaryMatch.contains(" s\"")) {
					int idx = primaryMatch.indexOf(" s\"");
					primaryMatch = primaryMatch.substring(0, idx)
					+ primaryMatch.substring(idx + 2, primaryMatch.length());
				}
				if (primaryMatch.endsWith(" s"))
					primaryMatch = primaryMatch.substring(0,
							primaryMatch.length() - 2);
				// A quoted query falls back to the same words unquoted, which the parser ORs
				// together.
				if (primaryMatch.contains("\""))
					secondaryMatch = primaryMatch.replaceAll("\"", "");
				else if (primaryMatch.contains(" ")) {
					secondaryMatch = primaryMatch;
					primaryMatch = "\"" + primaryMatch + "\"";
				}
			} else {
				primaryMatch = primaryMatch.replaceAll("\"", "");
				String stripped = "";
				// Splits on "s" standing as a whole word, so "joe s pizza" gives "joe " and "
				// pizza", which are rejoined as "joe pizza".
				String[] segments = primaryMatch.split("\\bs\\b");
				for (String segment : segments) {
					stripped = stripped + segment.trim() + " ";
				}
				primaryMatch = stripped.trim();
			}
		} else {
			primaryMatch = primaryMatch.replaceAll("\"", "");
		}

		// A query that normalises to nothing leaves termQuery null, and the method ends with the
		// null result.
		Query termQuery = createLocalezeNameQuery(primaryMatch);

		List<CSListing> list = new ArrayList<CSListing>();
		SearchResult result = new SearchResult();
		if (termQuery != null) {

			BooleanQuery q = new BooleanQuery();
			q.add(termQuery, Occur.MUST);

			TopDocs ltDocs = null;
			TopDocs smbDocs = null;
			if (!StringUtil.isEmpty(criteria.location)) {
				Query locQuery = createLocalezeLocationQuery(criteria);

				if (locQuery != null)
					q.add(locQuery, Occur.MUST);
				try {
					smbLock_.readLock().lock();
					smbDocs = this.smbSearcher_.search(q, max);
					if (!smbOnly)
						ltDocs = this.localezeSearcher_.search(q, max);

					if (secondaryMatch != null
							&& (smbDocs == null || smbDocs.totalHits == 0)
							&& (ltDocs == null || ltDocs.totalHits == 0)) {

						termQuery = createLocalezeNameQuery(secondaryMatch);
						q = new BooleanQuery();
						q.add(termQuery, Occur.MUST);
						if (locQuery != null)
							q.add(locQuery, Occur.MUST);
						smbDocs = this.smbSearcher_.search(q, max);
						if (!smbOnly)
							ltDocs = this.localezeSearcher_.search(q, max);
					}
				} finally {
					smbLock_.readLock().unlock();
				}
			} else if (criteria.lat != 0 || criteria.lng != 0) {
				try {
					addLatLongQueryFromCriteria(q, criteria.lat,
							criteria.lng);

					Filter localezeWrapper = new QueryWrapperFilter(q);
					Filter smbDistanceFilter = new NullSafeGeoFilter(
							localezeWrapper, criteria.lat, criteria.lng,
							criteria.miles, this.smbGeoCache_, "geohash");
					smbLock_.readLock().lock();
					smbDocs = this.smbSearcher_.search(q, smbDistanceFilter,
							max);
					if (!smbOnly) {
						Filter localezeDistanceFilter = new NullSafeGeoFilter(
								localezeWrapper, criteria.lat, criteria.lng,
								criteria.miles, this.localezeGeoCache_,
						"geohash");
						ltDocs = this.localezeSearcher_.search(q,
								localezeDistanceFilter, max);
					}

					// retry with the secondary match
					if (secondaryMatch != null
							&& (smbDocs == null || smbDocs.totalHits == 0)
							&& (ltDocs == null || ltDocs.totalHits == 0)) {

						termQuery = createLocalezeNameQuery(secondaryMatch);
						q = new BooleanQuery();
						q.add(termQuery, Occur.MUST);
						addLatLongQueryFromCriteria(q, criteria.lat,
								criteria.lng);
						localezeWrapper = new QueryWrapperFilter(q);
						smbDistanceFilter = new NullSafeGeoFilter(localezeWrapper, criteria.lat,
								criteria.lng, criteria.miles, this.smbGeoCache_, "geohash");
						smbDocs = this.smbSearcher_.search(q, smbDistanceFilter,
								max);
						if (!smbOnly) {
							Filter localezeDistanceFilter = new NullSafeGeoFilter(
									localezeWrapper, criteria.lat, criteria.lng,
									criteria.miles, this.localezeGeoCache_,
							"geohash");
							ltDocs = this.localezeSearcher_.search(q,
									localezeDistanceFilter, max);
						}
					}
				} finally {
					smbLock_.readLock().unlock();
				}
			}

			if (smbDocs != null) {
				for (ScoreDoc smbScoreDoc : smbDocs.scoreDocs) {
					Document doc = this.smbSearcher_.getIndexReader().document(
							smbScoreDoc.doc);
					if (doc != null) {
						// SMB hits are tagged with the same source as the secondary index's hits.
						// getListingForDocument may return null for a hit beyond criteria.miles,
						// and that hit is dropped.
						CSListing listing = this.getListingForDocument(
								CSListing.sourceEnum.Localeze, doc, criteria);
						if (listing != null)
							list.add(listing);
					}
				}
			}

			if (ltDocs != null) {
				for (ScoreDoc ltScoreDoc : ltDocs.scoreDocs) {
					Document doc = this.localezeSearcher_.getIndexReader()
					.document(ltScoreDoc.doc);
					if (doc != null) {
						CSListing listing = this.getListingForDocument(
								CSListing.sourceEnum.Localeze, doc, criteria);
						if (listing != null)
							list.add(listing);
					}
				}
			}
		}
		if (list.size() == 0) {
			return SearchResult.nullResult();
		}

		result.setPage(criteria.page);
		result.setItemsPerPage(criteria.itemsPerPage);
		result.setTotalItems(list.size());
		result.setPois(list);

		long endTime = System.currentTimeMillis();
		logger.debug("finished search for '" + criteria.keywords + "' "
				+ (endTime - startTime));
		return result;
	}

	/**
	 * Builds a listing without any distance check, with its distance left at 0.0.
	 */
	private CSListing getListingForDocument(CSListing.sourceEnum source,
			Document doc) {
		return this.getListingForDocument(source, doc, null);
	}

	/**
	 * Parses the document's stored coordinates; missing or unparseable values mean the listing has
	 * none. When criteria.miles is above 0, the criteria's own lat/lng are used unless either is 0
	 * or Double.MIN_VALUE (the smallest positive double), and otherwise criteria.location is
	 * geocoded. If both sides have coordinates and the distance exceeds miles, the method returns
	 * null so the caller drops the listing.
	 */
	private CSListing getListingForDocument(CSListing.sourceEnum source,
			Document doc, SearchCriteria criteria) {
		double distance = 0.0;
		boolean listingHasLatLng = false;
		double listingLat = 0.0;
		double listingLng = 0.0;
		boolean criteriaHasLatLng = false;
		double criteriaLat = 0.0;
		double criteriaLng = 0.0;
		if (!StringUtil.isEmpty(doc.get("latitude_range"))
				&& !StringUtil.isEmpty(doc.get("longitude_range"))) {
			try {
				listingLat = Double.parseDouble(doc.get("latitude_range"));
				listingLng = Double.parseDouble(doc.get("longitude_range"));
				listingHasLatLng = true;
			} catch (NumberFormatException nfe) {
				// do nothing
			}
		}

		if (criteria != null && criteria.getMiles() > 0) {
			// check for distance criteria
			if (criteria.getLat() != Double.MIN_VALUE && criteria.getLat() != 0
					&& criteria.getLng() != Double.MIN_VALUE
					&& criteria.getLng() != 0) {
				criteriaLat = criteria.getLat();
				criteriaLng = criteria.getLng();
				criteriaHasLatLng = true;
			} else if (criteria.getLocation() != null) {
				Place criteriaPlace = geocoder_.getPlaceByAnything(criteria
						.getLocation());
				if (criteriaPlace != null) {
					criteriaLat = criteriaPlace.getLat();
					criteriaLng = criteriaPlace.getLng();
					criteriaHasLatLng = true;
				}
			}

			if (listingHasLatLng && criteriaHasLatLng) {
				distance = GeoCalc.getDistanceAccurate(criteriaLng, criteriaLat,
						listingLng, listingLat, 1.0);
				// Worked example: with miles 5, a computed distance of 7.2 returns null, while 3.1
				// keeps the listing with distance 3.1.
				if (distance > criteria.getMiles()) {
					return null;
				}
			}
		}

		CSListing listing = LocalezeUtil.generateListing(doc, distance);
		listing.setSource(source);
		return listing;
	}

	private void updateGeoSynonyms(SearchCriteria criteria) {
		// This writes into the caller's criteria, so the substituted location is what later steps
		// and the caller see.
		criteria.setLocation(GeoSynonym.substituteCityAbbrevs(criteria
				.getLocation()));
	}

	/**
	 * Main listing search. A phone number alone gives an exact lookup. Otherwise keywords,
	 * category rules and either coordinates (box, distance filter, distance sort) or location text
	 * (createLocationQuery clauses, score order) build a review-adjusted query. One
	 * secondary-index hit may be put first unless a main hit has a near-identical name. Any
	 * exception is logged and gives the null result.
	 */
	private SearchResult searchAround(IndexSearcher s, SearchCriteria criteria) {
		long startTime = System.currentTimeMillis();
		logger.debug("starting search for '" + criteria.keywords + "' "
				+ startTime);

		// From here on the caller's criteria are modified: the location gets city synonyms, and
		// the keywords are lowercased by formatKeywords below.
		updateGeoSynonyms(criteria);

		boolean useLocaleze = !criteria.getIsMobileCall();

		if (s == null)
			s = this.csSearcher_;

		// max covers every hit up to the end of the page, so page 1 with 10 per page fetches 20
		// hits and keeps hits 11 to 20.
		int max = (criteria.page * criteria.itemsPerPage)
		+ criteria.itemsPerPage;

		try {

			TIntHashSet incCats = new TIntHashSet();
			TIntHashSet excCats = new TIntHashSet();

			Analyzer analyzer = CSListingDocumentFactory.getAnalyzerWrapper();
			// this one's for searching csListings
			BooleanQuery busLogicQueryRaw = new BooleanQuery();

			// this one's for searching for localeze names

			BooleanQuery localezeQueryRaw = new BooleanQuery();

			NumRecsAdjustmentQuery finalCustomQuery = null;

			if (criteria.phone == null) {
				criteria.keywords = formatKeywords(criteria.keywords);

				// Any listed id on the numeric "catid" field excludes a listing, because the
				// SHOULD group is added as MUST_NOT.
				if (criteria.excludedCategoryids != null) {
					BooleanQuery excluded = new BooleanQuery();
					for (String c : criteria.excludedCategoryids.split(" ")) {
						int catId = Integer.parseInt(c);
						Query tmp = NumericRangeQuery.newIntRange("catid", catId, catId,
								true, true);
						excluded.add(tmp, Occur.SHOULD);
						excCats.add(catId);
					}
					busLogicQueryRaw.add(excluded, Occur.MUST_NOT);
				}

				// At least one listed id must match the "category" field, because the group of
				// SHOULD clauses is itself MUST.
				if (criteria.categoryids != null) {
					BooleanQuery included = new BooleanQuery();
					for (String c : criteria.categoryids.split(" ")) {
						int catId = Integer.parseInt(c);
						Query tmp = NumericRangeQuery.newIntRange("category", catId,
								catId, true, true);
						tmp.setBoost(Search.CSListingDocumentFactory_CATEGORY_BOOST);
						included.add(tmp, Occur.SHOULD);
						incCats.add(catId);
					}
					busLogicQueryRaw.add(included, Occur.MUST);
				}

				if (criteria.offersOnly) {
					busLogicQueryRaw.add(new TermQuery(new Term("offer", "true")),
							Occur.MUST);
				}
			}

			TopDocs docs;

			BooleanQuery localezeQuery = null;
			NullSafeGeoFilter localezeDistanceFilter = null;
			NullSafeGeoFilter distanceFilter = null;

			if (criteria.phone != null) {

				// Phone mode ignores keywords, location and distance, and takes only the top hit
				// for the cleaned number.
				busLogicQueryRaw.add(new TermQuery(new Term("phone",
						CSListingDocumentFactory.cleanPhone(criteria.phone))),
						Occur.MUST);

				docs = s.search(busLogicQueryRaw, 1);
			} else {
				HashMap<String, Float> boosts = new HashMap<String, Float>();
				boosts.put("name", CSListingDocumentFactory_NAME_BOOST);
				boosts.put("location", CSListingDocumentFactory_LOCATION_BOOST);
				// Only "name" is searched, with CSListingDocumentFactory_NAME_BOOST from the
				// boosts map applied to it.
				String[] fields = { "name" };
				MultiFieldQueryParser qp = new MultiFieldQueryParser(
						Version.LUCENE_30, fields, analyzer, boosts);
				qp.setDefaultOperator(QueryParser.Operator.OR);

				Query searchQuery = null;
				BooleanQuery catQuery = null;

				// Check to see if this is an exact match to a category
				// and then add the results from that sub-query to the full
				// query.
				if ((catQuery = matchQuery2CatId(criteria.keywords)) != null) {

					// When the keywords are exactly a category name, a listing qualifies by being
					// in any mapped category or by matching the keywords in its name.
					catQuery.add(qp.parse(criteria.keywords), Occur.SHOULD);
					searchQuery = catQuery;

				} else {
					if (!StringUtil.isEmpty(criteria.keywords)) {
						try {
							// A parse failure is only logged and leaves searchQuery null, so the
							// search then runs on the category and offer rules alone.
							searchQuery = qp.parse(criteria.keywords);
						} catch (Exception ex) {
							logger.warn("Bad query '" + criteria.keywords
									+ "' in searchAround");
						}
					}
				}

				// Coordinate path, taken when there is no location text. A lat/lng of 0,0 is not
				// treated specially here and limits results to a box around 0,0.
				if (criteria.location == null) {
					this.addLatLongQueryFromCriteria(busLogicQueryRaw,
							criteria.lat, criteria.lng);
				

					Query rawlocalezeQuery = createLocalezeNameQuery(criteria.keywords);
					if (rawlocalezeQuery != null) {
						localezeQuery = new BooleanQuery();

						localezeQuery.add(rawlocalezeQuery, Occur.MUST);
						addLatLongQueryFromCriteria(localezeQuery,
								criteria.lat, criteria.lng);

						Filter localezeWrapper = new QueryWrapperFilter(
								localezeQuery);

						// The secondary lookup uses a fixed 30-mile radius, not criteria.miles.
						localezeDistanceFilter = new NullSafeGeoFilter(
								localezeWrapper, criteria.lat, criteria.lng,
								30.0, this.localezeGeoCache_, "geohash");

					}

					BooleanQuery mergedQ = new BooleanQuery();
					if (searchQuery != null)
						mergedQ.add(searchQuery, Occur.MUST);
					mergedQ.add(busLogicQueryRaw, Occur.MUST);

					finalCustomQuery = NumRecsAdjustmentQuery
					.makeNumRecsIntAdjustmentQuery(mergedQ, "reviews",
							new TanhAdjustor());
					finalCustomQuery.setStrict(true);

					Filter filter = new QueryWrapperFilter(finalCustomQuery);

					// if filterIds is set to true, go search only places with
					// whereids specified in the where_ids.txt file (see
					// setIndexPath())
					if (criteria.getFilterDocIds()) {
						// ChainedFilter.AND keeps only the documents that pass both the
						// where_ids.txt filter and the query filter.
						Filter[] filters = new Filter[] { this.idFilter_,
								filter };
						ChainedFilter chained = new ChainedFilter(filters,
								ChainedFilter.AND);
						filter = chained;
					}
					NullSafeGeoFilter.GeoHashCache geoCache = geoHashCacheMap_
					.get(s);
					// Without a cache for this searcher there is no distance filter; hits are then
					// unlimited by radius and get no distance.
					if (geoCache != null) {
						distanceFilter = new NullSafeGeoFilter(filter,
								criteria.lat, criteria.lng, criteria.miles,
								geoCache, "geohash");
					}

					Sort sort = null;
					if (!criteria.sortByRelevance) {
						WhereDistanceFieldComparatorSource dsort = new WhereDistanceFieldComparatorSource(
								distanceFilter);
						sort = new Sort(new SortField("foo", dsort));

					}

					docs = (sort != null) ? s.search(finalCustomQuery,
							distanceFilter, max, sort) : s.search(
									finalCustomQuery, distanceFilter, max);

				}

				else {
					// Location-text path: no coordinate box, no distance filter and no distance
					// sort, so hits stay in score order.
					if (criteria.location != null) {
						BooleanQuery locQuery = createLocationQuery(criteria);
						busLogicQueryRaw.add(locQuery, Occur.MUST);
						// The secondary query gets its own instance of the same location clauses
						// instead of sharing the main query's.
						localezeQueryRaw = createLocationQuery(criteria);
					}

					// Without keywords localezeQuery stays null, so no secondary lookup happens on
					// this path.
					if (searchQuery != null) {
						busLogicQueryRaw.add(searchQuery, Occur.MUST);
						localezeQuery = new BooleanQuery();
						localezeQuery.add(
								createLocalezeNameQuery(criteria.keywords),
								Occur.MUST);

						localezeQuery.add(localezeQueryRaw, Occur.MUST);

					}
					finalCustomQuery = NumRecsAdjustmentQuery
					.makeNumRecsIntAdjustmentQuery(busLogicQueryRaw,
							"reviews", new TanhAdjustor());
					finalCustomQuery.setStrict(true);

					if (criteria.getFilterDocIds()) {
						docs = s.search(finalCustomQuery, this.idFilter_, max);
					} else {
						docs = s.search(finalCustomQuery, max);
					}
				}

			}

			CSListing LEListing = null;
			if (localezeQuery != null && useLocaleze) {

				// Only the single best secondary hit is used, and it is filtered by distance only
				// on the coordinate path.
				TopDocs ltdocs = (localezeDistanceFilter != null) ? this.localezeSearcher_
						.search(localezeQuery, localezeDistanceFilter, 1)
						: this.localezeSearcher_.search(localezeQuery, 1);

				ScoreDoc[] ldocs = ltdocs.scoreDocs;

				if (ldocs.length > 0) {
					Document ltDoc = this.localezeSearcher_.getIndexReader()
					.document(ldocs[0].doc);

					if (ltDoc != null) {
						LEListing = this.getListingForDocument(
								CSListing.sourceEnum.Localeze, ltDoc, criteria);
						// Only the coordinate path has a distance filter, so on the location-text
						// path the secondary listing keeps the distance from
						// getListingForDocument.
						if (LEListing != null && localezeDistanceFilter != null) {
							LEListing.setDistance(localezeDistanceFilter
									.getDistance(ldocs[0].doc));
						}
					}
				}

			}

			boolean includeLocaleze = LEListing != null;

			List<CSListing> list = new ArrayList<CSListing>();
			ScoreDoc[] sdocs = docs.scoreDocs;
			int start = criteria.page * criteria.itemsPerPage;
			int counter = 0;
			if (sdocs != null) {
				for (ScoreDoc sdoc : sdocs) {
					if (++counter > start) {
						Document document = s.doc(sdoc.doc);
						String whereid = document.get("whereid");

						CSListing poi = null;

						if (whereid != null) {
							poi = CSListingDocumentFactory.getCSListingFromCache(
									whereid, cache);
						}

						if (poi == null && whereid != null) {
							poi = CSListingDocumentFactory.createCSListing(
									document, whereid, cache, false);
						}

						if (poi != null) {
							poi.setSource(CSListing.sourceEnum.Citysearch);
							// One near-identical main hit on this page is enough to drop the
							// secondary listing as a duplicate; main hits with empty names never
							// count.
							if (LEListing == null 
									|| StringUtil.isEmpty(LEListing.getName()) 
									|| (!StringUtil.isEmpty(poi.getName()) &&
											jwDistance_.getDistance(LEListing.getName(), poi.getName()) > jwDistanceCutoff_)) {
								includeLocaleze = false;
							}
							if (distanceFilter != null) {
								Double d = distanceFilter.getDistance(sdoc.doc);
								poi.setDistance((d == null) ? 0.0d : d
										.doubleValue());
							}
							list.add(poi);
						}
					}
				}
			}

			if (LEListing != null && includeLocaleze) {
				ArrayList<CSListing> tmp = new ArrayList<CSListing>(
						list.size() + 1);
				tmp.add(LEListing);
				// Inserting at index 1 puts the main hits after the secondary listing, which stays
				// first.
				tmp.addAll(1, list);
				list = tmp;
			} else if (list.size() == 0) {
				return SearchResult.nullResult();
			}

			SearchResult result = new SearchResult();
			result.setPage(criteria.page);
			result.setItemsPerPage(criteria.itemsPerPage);
			// totalItems counts the main index hits only; an added secondary listing is not
			// included.
			result.setTotalItems(docs.totalHits);
			result.setPois(list);

			long endTime = System.currentTimeMillis();
			logger.debug("finished search for '" + criteria.keywords + "' "
					+ (endTime - startTime));
			return result;

		} catch (Exception ex) {
			logger.error(
					"Error while searching for " + criteria.keywords + " around "
					+ criteria.lat + " " + criteria.lng + " "
					+ criteria.miles, ex);
			long endTime = System.currentTimeMillis();
			logger.info("finished search for '" + criteria.keywords + "' "
					+ (endTime - startTime));
			logger.info("starting search for '" + criteria.keywords + "' "
					+ startTime);
			return SearchResult.nullResult();

		}
	}

	/**
	 * "02446" and "02446-1234" match, while "AS02446" and "02446A" do not.
	 */
	private static boolean isZip(String input) {
		return zipPattern.matcher(input).matches();
	}

	/**
	 * Requires whitespace and then exactly two letters at the end, with an optional comma before
	 * them. "boston, ma" and "boston ma" match, while "boston" and "north end boston" do not.
	 */
	private static boolean isCityState(String input) {
		return cityStatePattern.matcher(input).matches();
	}

	/**
	 * "boston ma 02109", "boston, ma 02109" and "boston, ma02109" all match, because the space
	 * before the zip is optional.
	 */
	private static boolean isCityStateZip(String input) {
		return cityStateZipPattern.matcher(input).matches();
	}

	private static Pattern zipPattern = Pattern.compile("^\\d{5}(-\\d{4})?$");
	private static Pattern cityStatePattern = Pattern
	.compile(".*,{0,1}\\s+[a-zA-Z]{2}$");

	private static Pattern cityStateZipPattern = Pattern
	.compile(".*,{0,1}\\s*[a-zA-Z]{2}\\s*\\d{5}(-\\d{4})?$");

	static {
		// Lifts Lucene's JVM-wide clause limit, so queries with many clauses, such as prefix
		// expansions or long category lists, do not throw TooManyClauses. Every BooleanQuery in
		// the process is affected.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	}

	/**
	 * WhitespaceAnalyzer does not lowercase, which is why createLocalezeLocationQuery lowercases
	 * the location before these parsers see it.
	 */
	private QueryParser cityParser = new QueryParser(
			Version.LUCENE_30, "city", new WhitespaceAnalyzer());
	private QueryParser stateParser = new QueryParser(
			Version.LUCENE_30, "state", new WhitespaceAnalyzer());

	/**
	 * Turns trimmed, lowercased location text into clauses for the secondary and SMB indexes. A
	 * bare zip gives only a zip-prefix query; "boston, ma" gives city boston AND state ma; "boston
	 * ma 02109" adds an optional zip prefix. Text matching neither pattern, or containing more
	 * than one comma, returns null, and callers then search without a location clause or use their
	 * own.
	 */
	private Query createLocalezeLocationQuery(SearchCriteria criteria)
	throws ParseException {
		String location = criteria != null && criteria.location != null ? criteria.location
				.trim().toLowerCase()
				: "";
		String city = "";
		String state = "";

		String zip = null;

		if (isZip(location)) {
			// If this is just a zipcode then use it as the only criteria
			Query theQ = new PrefixQuery(new Term("zip", location));
			theQ.setBoost(zipBoost);
			return theQ;

		} else if (isCityState(location) || isCityStateZip(location)) {
			// If this includes a city and state then search for it and use
			// only this as criteria
			if (location.contains(",")) {
				String[] cityState = location.split(",");
				if (cityState.length != 2) {
					return null;
				}
				city = cityState[0].trim();
				if (isCityState(location))
					state = cityState[1].trim();
				else {
					// "boston, ma 02109" fails isCityState because it ends in digits, so the part
					// after the comma is split at its last space into state "ma" and zip "02109".
					String stateZip = cityState[1].trim();
					int loc = stateZip.lastIndexOf(" ");
					state = stateZip.substring(0, loc).trim();
					zip = stateZip.substring(loc + 1, stateZip.length()).trim();
				}
			} else if (location.contains(" ")) {
				// Without a comma the last space separates the state, or the zip when there is
				// one; a multi-word city such as "st louis mo" keeps "st louis" as the city.
				int loc = location.lastIndexOf(" ");
				if (isCityState(location)) {
					city = location.substring(0, loc).trim();
					state = location.substring(loc + 1, location.length()).trim();
				}

				else { // must be city state zip
					zip = location.substring(loc + 1, location.length()).trim();
					String cityState = location.substring(0, loc).trim();

					loc = cityState.lastIndexOf(" ");
					city = cityState.substring(0, loc).trim();
					state = cityState.substring(loc + 1, cityState.length())
					.trim();

				}
			} else
				return null;

			BooleanQuery theQuery = new BooleanQuery();
			Query cityQ = cityParser.parse(city);
			cityQ.setBoost(cityBoost);
			theQuery.add(cityQ, Occur.MUST);
			Query stateQ = stateParser.parse(state);
			stateQ.setBoost(cityStateBoost);
			theQuery.add(stateQ, Occur.MUST);

			if (zip != null) {
				Query zipQ = new PrefixQuery(new Term("zip", zip));
				zipQ.setBoost(zipBoost);
				// The zip is optional here, so a wrong zip only lowers the score and never
				// excludes the city match.
				theQuery.add(zipQ, Occur.SHOULD);

			}

			return theQuery;
		} else
			return null;
	}

	/**
	 * Explicit zip, city and city-state values become required exact terms. The normalised
	 * free-text location is tried as optional terms on zip, city, city_state, city_state_zip,
	 * neighborhood and market, so text like "boston" can match whichever field holds it. When
	 * every clause is SHOULD, Lucene still requires at least one of them to match.
	 */
	private static BooleanQuery createLocationQuery(SearchCriteria criteria) {
		BooleanQuery bq = new BooleanQuery();
		String toSearch = CSListingDocumentFactory.raw2addressFormat(criteria.location);
		TermQuery theQ = null;

		String zipcode = criteria.getZipCode();
		if (zipcode != null) {
			theQ = new TermQuery(new Term("zip", zipcode));
			theQ.setBoost(zipBoost);
			bq.add(theQ, Occur.MUST);
		} else if (toSearch != null) {
			theQ = new TermQuery(new Term("zip", toSearch));
			theQ.setBoost(zipBoost);
			bq.add(theQ, Occur.SHOULD);
		}

		String city = criteria.getCity();
		if (city != null) {
			theQ = new TermQuery(new Term("city", city));
			theQ.setBoost(cityBoost);
			bq.add(theQ, Occur.MUST);
		} else if (toSearch != null) {
			theQ = new TermQuery(new Term("city", toSearch));
			theQ.setBoost(cityBoost);
			bq.add(theQ, Occur.SHOULD);
		}

		String state = criteria.getState();
		// With both city and state given, the required city_state term is "city state" joined by
		// one space, for example "boston ma".
		if (state != null && city != null) {
			theQ = new TermQuery(new Term("city_state", city + " " + state));
			theQ.setBoost(cityStateBoost);
			bq.add(theQ, Occur.MUST);
		} else {
			String citystate = criteria.getCityState();
			if (citystate != null) {
				theQ = new TermQuery(new Term("city_state", citystate));
				theQ.setBoost(cityStateBoost);
				bq.add(theQ, Occur.MUST);
			} else if (toSearch != null) {
				theQ = new TermQuery(new Term("city_state", toSearch));
				theQ.setBoost(cityStateBoost);
				bq.add(theQ, Occur.SHOULD);
			}
		}

		if (toSearch != null) {
			theQ = new TermQuery(new Term("city_state_zip", toSearch));
			theQ.setBoost(cityStateZipBoost);
			bq.add(theQ, Occur.SHOULD);

			theQ = new TermQuery(new Term("neighborhood", toSearch));
			theQ.setBoost(nbhBoost);
			bq.add(theQ, Occur.SHOULD);

			theQ = new TermQuery(new Term("market", toSearch));
			theQ.setBoost(marketBoost);
			bq.add(theQ, Occur.SHOULD);

		}

		return bq;
	}

	/**
	 * Matches category names against the prefix with every word required, so "grand can" becomes
	 * grand AND can*. Exceptions propagate to the caller.
	 */
	private ScoreDoc[] typeAheadCats(String prefix, int howMany)
	throws ParseException, IOException {

		IndexSearcher catS = this.csCategoryNameSearcher_;
		Analyzer stda = new StandardAnalyzer(Version.LUCENE_30);
		QueryParser qp = new QueryParser(Version.LUCENE_30,
				"catname", stda);
		qp.setDefaultOperator(QueryParser.Operator.AND);

		Query query = qp.parse(prefix + "*");

		return catS.search(query, howMany).scoreDocs;

	}

	private void addCatNames(ScoreDoc[] docs, IndexSearcher s, int howMany,
			ArrayList<String> output) throws CorruptIndexException, IOException {
		// Caps the count at the hits actually present, so a howMany larger than the array cannot
		// index past its end.
		int maxId = Math.min(docs.length, howMany);
		addFieldValues(docs, s, maxId, output, "catname");

	}

	private void addPlaceNames(ScoreDoc[] docs, IndexSearcher s, int howMany,
			ArrayList<String> output) throws CorruptIndexException, IOException {
		int maxId = Math.min(docs.length, howMany);
		addFieldValues(docs, s, maxId, output, "name");

	}

	/**
	 * Each of these stored fields becomes one key in each type-ahead JSON object, and the same
	 * list serves both the SMB and the secondary index.
	 */
	private static String[] companyDataNames = new String[] { "companyname",
			"address", "city", "state", "zip", "whereid" };

	private void addCompanyData(ScoreDoc[] docs, IndexSearcher s, int howMany,
			JSONArray output) throws CorruptIndexException, IOException,
			JSONException {

		int maxId = Math.min(docs.length, howMany);

		this.addMultiFieldValues(docs, s, maxId, output, companyDataNames);
	}

	/**
	 * maxId must not exceed docs.length; addCompanyData ensures that with Math.min.
	 */
	private void addMultiFieldValues(ScoreDoc[] docs, IndexSearcher s,
			int maxId, JSONArray results, String[] fieldNames)
	throws CorruptIndexException, IOException, JSONException {
		IndexReader reader = s.getIndexReader();
		Document doc;
		String val;
		JSONObject obj;
		for (int i = 0; i < maxId; ++i) {
			obj = new JSONObject();
			doc = reader.document(docs[i].doc);
			int max = fieldNames.length;
			for (int j = 0; j < max; ++j) {
				val = doc.get(fieldNames[j]);
				// A field missing from the document gives a null value, and org.json then leaves
				// that key out.
				obj.put(fieldNames[j], val);
			}
			results.put(obj);
		}
	}

	/**
	 * A document without the field adds null to the list rather than being skipped.
	 */
	private void addFieldValues(ScoreDoc[] docs, IndexSearcher s, int maxId,
			ArrayList<String> results, String fieldName)
	throws CorruptIndexException, IOException {
		String val;
		IndexReader reader = s.getIndexReader();
		Document doc;
		for (int i = 0; i < maxId; ++i) {
			doc = reader.document(docs[i].doc);
			val = doc.get(fieldName);
			results.add(val);
		}
	}

	/**
	 * Fills up to howMany suggestions, category names first and then place names for the remaining
	 * slots. With howMany 10 and 3 category hits, up to 7 place names follow. Any exception
	 * returns the shared empty list.
	 */
	public List<String> typeAhead(String prefix, int howMany) throws IOException {
		try {
			IndexSearcher s = this.csSearcher_;
			ScoreDoc[] sdcats = this.typeAheadCats(prefix, howMany);
			ScoreDoc[] sd = null;
			if (sdcats.length < howMany) {
				Analyzer analyzer = CSListingDocumentFactory.getAnalyzerWrapper();
				QueryParser qp = new QueryParser(Version.LUCENE_30,
						typeAheadField, analyzer);
				qp.setDefaultOperator(QueryParser.Operator.AND);

				Query pq = qp.parse(prefix + "*");
				sd = s.search(pq, howMany - sdcats.length).scoreDocs;
			}

			if ((sdcats.length == 0) && (sd.length == 0)) {
				return EMPTY_RESPELL;
			}
			ArrayList<String> results = new ArrayList<String>();

			addCatNames(sdcats, this.csCategoryNameSearcher_, howMany, results);
			if (sd != null) {
				addPlaceNames(sd, s, howMany - sdcats.length, results);
			}
			return results;
		} catch (Exception ex) {
		}
		return EMPTY_RESPELL;
	}

	/**
	 * The raw text is normalised by raw2addressFormat before it becomes a prefix term on the
	 * location index's "location" field.
	 */
	public List<String> typeAheadLocation(String rawQuery, int howMany)
	throws ParseException, IOException {

		IndexSearcher s = this.locationSearcher_;
		String prefix = CSListingDocumentFactory.raw2addressFormat(rawQuery);

		Query query = new PrefixQuery(new Term("location", prefix));
		// Suggestions are ordered by the "count" field, highest first. The whole prefix is one
		// term. Unlike the other type-ahead methods, exceptions reach the caller here.
		SortField sf = new SortField("count", SortField.INT, true);
		ScoreDoc[] sd = s.search(query, null, howMany, new Sort(sf)).scoreDocs;
		int maxId = Math.min(sd.length, howMany);
		ArrayList<String> results = new ArrayList<String>();
		addFieldValues(sd, s, maxId, results, "location");

		return results;
	}

	/**
	 * Field searched by the place-name type-ahead methods that take only a prefix and a count.
	 */
	private static String typeAheadField = "name";

	/**
	 * Place-name prefix suggestions from the whole main index, with no location limit and every
	 * word required. Any exception or no hit returns the shared empty list.
	 */
	public List<String> typeAheadPlaceList(String prefix, int howMany)
	throws ParseException, IOException {
		try {
			IndexSearcher s = this.csSearcher_;
			ScoreDoc[] sd = null;

			Analyzer analyzer = CSListingDocumentFactory.getAnalyzerWrapper();
			QueryParser qp = new QueryParser(Version.LUCENE_30,
					typeAheadField, analyzer);
			qp.setDefaultOperator(QueryParser.Operator.AND);
			Query pq = qp.parse(prefix + "*");
			sd = s.search(pq, howMany).scoreDocs;
			if (sd.length == 0) {
				return EMPTY_RESPELL;
			}
			ArrayList<String> results = new ArrayList<String>();
			addPlaceNames(sd, s, howMany, results);
			return results;
		} catch (Exception ex) {
		}
		return EMPTY_RESPELL;
	}

	/**
	 * Place-name suggestions from the "meta" field near the criteria's coordinates. All (page + 1)
	 * * itemsPerPage hits are returned, earlier pages included.
	 */
	public List<String> typeAheadPlaceList(SearchCriteria criteria)
	throws ParseException, IOException {
		try {

			int howMany = (criteria.page * criteria.itemsPerPage)
			+ criteria.itemsPerPage;

			IndexSearcher s = this.csSearcher_;
			ScoreDoc[] sd = typeAheadBasic(criteria, "meta", howMany);

			if (sd.length == 0) {
				return EMPTY_RESPELL;
			}
			ArrayList<String> results = new ArrayList<String>();

			addPlaceNames(sd, s, howMany, results);

			return results;
		} catch (Exception e) {
		}
		return EMPTY_RESPELL;
	}

	/**
	 * Requires every word of the keywords, with the last as a prefix, inside the ±2 degree box and
	 * then the criteria.miles distance filter. It always searches the main index with csGeoCache_,
	 * and exceptions reach the caller.
	 */
	public ScoreDoc[] typeAheadBasic(SearchCriteria criteria, String searchFieldName,
			int num) throws ParseException, IOException {

		BooleanQuery baseQuery = new BooleanQuery();
		Query latQ = NumericRangeQuery.newDoubleRange("latitude_range",
				criteria.lat - 2.0, criteria.lat + 2.0, true, true);
		Query longQ = NumericRangeQuery.newDoubleRange("longitude_range",
				criteria.lng - 2.0, criteria.lng + 2.0, true, true);
		baseQuery.add(latQ, Occur.MUST);
		baseQuery.add(longQ, Occur.MUST);

		Analyzer analyzer = CSListingDocumentFactory.getAnalyzerWrapper();
		QueryParser qp = new QueryParser(Version.LUCENE_30, searchFieldName,
				analyzer);
		qp.setDefaultOperator(Operator.AND);

		Query pq = qp.parse(criteria.keywords + "*");
		baseQuery.add(pq, Occur.MUST);

		QueryWrapperFilter filter = new QueryWrapperFilter(baseQuery);
		Filter distanceFilter = new NullSafeGeoFilter(filter, criteria.lat,
				criteria.lng, criteria.miles, csGeoCache_, "geohash");

		return csSearcher_.search(baseQuery, distanceFilter, num).scoreDocs;

	}


	/**
	 * Category names come first and are not limited by location. Place names fill the remaining
	 * slots and must lie in the box and radius, ranked with the review-count adjustment. With page
	 * 0 and itemsPerPage 10, up to 10 suggestions are returned.
	 */
	public List<String> typeAhead(SearchCriteria criteria) throws ParseException,
	IOException {
		try {
			int howMany = (criteria.page * criteria.itemsPerPage)
			+ criteria.itemsPerPage;

			ScoreDoc[] sdcats = this.typeAheadCats(criteria.keywords, howMany);
			ScoreDoc[] sd = null;
			IndexSearcher s = this.csSearcher_;

			if (sdcats.length < howMany) {

				BooleanQuery baseQuery = new BooleanQuery();
				Query latQ = NumericRangeQuery.newDoubleRange("latitude_range",
						criteria.lat - 2.0, criteria.lat + 2.0, true, true);
				Query longQ = NumericRangeQuery.newDoubleRange("longitude_range",
						criteria.lng - 2.0, criteria.lng + 2.0, true, true);
				baseQuery.add(latQ, Occur.MUST);
				baseQuery.add(longQ, Occur.MUST);

				Analyzer analyzer = CSListingDocumentFactory.getAnalyzerWrapper();
				QueryParser qp = new QueryParser(Version.LUCENE_30,
						"name", analyzer);
				qp.setDefaultOperator(Operator.AND);

				Query pq = qp.parse(criteria.keywords + "*");
				baseQuery.add(pq, Occur.MUST);

				NumRecsAdjustmentQuery finalCustomQuery = NumRecsAdjustmentQuery
				.makeNumRecsIntAdjustmentQuery(baseQuery, "reviews",
						new TanhAdjustor());
				finalCustomQuery.setStrict(true);

				QueryWrapperFilter filter = new QueryWrapperFilter(
						finalCustomQuery);
				Filter distanceFilter = new NullSafeGeoFilter(filter,
						criteria.lat, criteria.lng, criteria.miles,
						this.csGeoCache_, "geohash");
				sd = s.search(finalCustomQuery, distanceFilter,
						howMany - sdcats.length).scoreDocs;

			}

			if ((sdcats.length == 0) && (sd.length == 0)) {
				return EMPTY_RESPELL;
			}
			ArrayList<String> results = new ArrayList<String>();
			addCatNames(sdcats, this.csCategoryNameSearcher_, howMany, results);
			if (sd != null) {
				addPlaceNames(sd, s, howMany - sdcats.length, results);
			}

			return results;
		} catch (Exception e) {
		}
		return EMPTY_RESPELL;
	}

	public List<String> didYouMean(String word, int howMany) {
		try {
			return didYouMean(word, howMany, this.spell);
		} catch (Exception ex) {
		}
		return EMPTY_RESPELL;
	}

	public List<String> didYouMeanLocation(String word, int howMany) {
		try {
			return didYouMean(word, howMany, this.locSpell);
		} catch (Exception ex) {
		}
		return EMPTY_RESPELL;
	}

	/**
	 * Lowercases the word and asks the spell checker for at most 10 candidates from the "word"
	 * field of the spelling index, limited to words more frequent than the input. So howMany above
	 * 10 still yields 10 or fewer. The list returned by Arrays.asList has a fixed size, so callers
	 * cannot add to it.
	 */
	public List<String> didYouMean(String word, int howMany, SpellChecker sp) {
		String[] respell;
		if (word == null) {
			return EMPTY_RESPELL;
		}
		word = word.toLowerCase();
		try {
			respell = sp.suggestSimilar(word, 10,
					this.dymSearcher_.getIndexReader(), "word", true);
			if ((respell == null) || (respell.length == 0)) {
				return EMPTY_RESPELL;
			}
			if (respell.length > howMany) {
				respell = Arrays.copyOf(respell, howMany);
			}
			return Arrays.asList(respell);
		} catch (Exception ex) {
		}
		return EMPTY_RESPELL;
	}

	/**
	 * Keywords are lowercased before the replacements, so the matches are case-insensitive.
	 * QueryParser also no longer sees AND, OR or NOT as operators. Each replacement removes the
	 * word and leaves one space, so the words beside it stay apart.
	 */
	private static String formatKeywords(String keywords) {
		if (keywords == null) {
			return null;
		}
		// Only words with a space on each side are removed: "pizza and beer" becomes "pizza beer",
		// but a leading "and pizza" is left as it is.
		return keywords.toLowerCase().replaceAll(" and ", " ")
		.replaceAll(" or ", " ").replace(" not ", " ");
	}

	

	/**
	 * Prints the query, the total count, the milliseconds elapsed since t1 and each listing name
	 * between separator lines.
	 */
	private static void printResults(String query, long t1, SearchResult result,
			boolean printDistances) {
		System.out
		.println("===============================================================");
		System.out.println("results for search on query: \"" + query + "\""
				+ " count: " + result.getTotalItems());
		System.out.println("elapsed time in millis: "
				+ (System.currentTimeMillis() - t1));
		System.out
		.println("===============================================================");
		for (CSListing poi : result.pois()) {
			System.out.println(poi.getName());
		}
		System.out
		.println("===============================================================");
	}

	/**
	 * Manual driver: args[0] is the main index path and args[1] the spelling index path, while the
	 * secondary and SMB paths are fixed. It runs a series of sample searches and suggestions,
	 * printing some results and discarding others.
	 */
	public static void main(String[] args) throws Exception {
		boolean zip = Search.isZip("02446");
		zip = Search.isZip("AS02446");
		zip = Search.isZip("02446A");
		boolean cityState = Search.isCityState("St Pigeon, AK");
		cityState = Search.isCityState("St Pigeon, AK47");
		cityState = Search.isCityState("St Pigeon AK47");

		Search search = new Search();
		search.setIndexPath(args[0]);
		search.setDymIndexPath(args[1]);

		search.setLocalezeIndexPath("/idx/localeze");

		search.setSmbIndexPath("/idx/smb");

		SearchCriteria criteria = new SearchCriteria();
		criteria = new SearchCriteria();

		criteria.setKeywords("pizza");
		criteria.setItemsPerPage(100);
		search.smbTypeAheadName(criteria);

		criteria = new SearchCriteria();
		criteria.setKeywords("upper crust pizza");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		criteria.setFilterDocIds(true);
		criteria.setLocation("boston, ma");
		SearchResult res = search.smbNameSearch(criteria);

		criteria = new SearchCriteria();
		criteria.setKeywords("upper crust pizza");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		criteria.setFilterDocIds(true);
		criteria.setLocation("02109");
		res = search.smbNameSearch(criteria);

		criteria = new SearchCriteria();
		criteria.setMiles(5.0);
		criteria.setKeywords("5 Star Pizza");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		criteria.setLat(42.363835);
		criteria.setLng(-71.059377);
		criteria.setMiles(100);
		criteria.setFilterDocIds(true);
		long t1 = System.currentTimeMillis();
		SearchResult result = search.searchAround(criteria);
		printResults(criteria.getKeywords(), t1, result, true);

		criteria = new SearchCriteria();
		criteria.setCategoryids("11036 1622 122");
		criteria.setMiles(5.0);
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(false);
		criteria.setLat(42.363835);
		criteria.setLng(-71.059377);
		criteria.setMiles(100);
		criteria.setFilterDocIds(false);
		t1 = System.currentTimeMillis();
		result = search.searchAround(criteria);
		printResults(criteria.getKeywords(), t1, result, true);

		criteria = new SearchCriteria();
		criteria.setKeywords("coppa");
		criteria.setItemsPerPage(1);
		criteria.setSortByRelevance(false);
		criteria.setLocation("Boston");
		result = search.searchAround(criteria);

		printResults(criteria.getKeywords(), t1, result, true);

		criteria = new SearchCriteria();
		criteria.setMiles(5.0);
		criteria.setKeywords("pizza");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		criteria.setLocation("north end boston");
		t1 = System.currentTimeMillis();
		result = search.searchAround(criteria);
		printResults(criteria.getKeywords(), t1, result, true);

		criteria = new SearchCriteria();
		criteria.setMiles(5.0);
		criteria.setKeywords("pizza");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		criteria.setLocation("boston");
		t1 = System.currentTimeMillis();
		result = search.searchAround(criteria);
		printResults(criteria.getKeywords(), t1, result, true);

		criteria = new SearchCriteria();

		criteria.setMiles(5.0);
		criteria.setKeywords("pizza");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		criteria.setLocation("boston ma");
		t1 = System.currentTimeMillis();
		result = search.searchAround(criteria);
		printResults(criteria.getKeywords(), t1, result, true);

		System.out.println("\nType ahead location\n==================================");
		search.typeAheadLocation("bost", 15);

		List<String> respell;

		respell = search.typeAhead("bost", 50);
		System.out.println(respell.isEmpty() ? "no suggestion"
				: (respell.get(0) + " " + respell.get(1) + " "
						+ respell.get(2) + " " + respell
						.get(3)) + " " + respell.get(4));

		System.out.println("\nType ahead\n==================================");
		respell = search.typeAhead("bost", 50);
		System.out.println(respell.isEmpty() ? "no suggestion"
				: (respell.get(0) + " " + respell.get(1) + " "
						+ respell.get(2) + " " + respell
						.get(3)) + " " + respell.get(4));

		respell = search.typeAheadLocation("bost", 50);
		System.out.println(respell.isEmpty() ? "no suggestion"
				: (respell.get(0) + " " + respell.get(1) + " "
						+ respell.get(2) + " " + respell
						.get(3)) + " " + respell.get(4));

		respell = search.typeAhead("notable", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));

		criteria = new SearchCriteria();
		criteria.setLat(42.363774);
		criteria.setLng(-71.059436);
		criteria.setMiles(5.0);

		criteria.setKeywords("bost");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		respell = search.typeAhead(criteria);
		System.out.println(respell.isEmpty() ? "no suggestion"
				: (respell.get(0) + " " + respell.get(1) + " "
						+ respell.get(2) + " " + respell
						.get(3)) + " " + respell.get(4));

		respell = search.typeAhead("photo", 50);
		System.out.println(respell.isEmpty() ? "no suggestion"
				: (respell.get(0) + " " + respell.get(1) + " "
						+ respell.get(2) + " " + respell
						.get(3)) + " " + respell.get(4));
		respell = search.typeAhead("grand can", 50);
		System.out.println(respell.isEmpty() ? "no suggestion"
				: (respell.get(0) + " " + respell.get(1) + " "
						+ respell.get(2) + " " + respell
						.get(3)) + " " + respell.get(4));

		criteria = new SearchCriteria();
		criteria.setLat(42.24);
		criteria.setLng(-71.41);
		criteria.setMiles(5.0);

		criteria.setKeywords("grand can");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		respell = search.typeAhead(criteria);

		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		criteria = new SearchCriteria();
		criteria.setLat(40.47);
		criteria.setLng(-73.58);
		criteria.setMiles(100.0);

		criteria.setKeywords("notable win");
		criteria.setItemsPerPage(10);
		criteria.setSortByRelevance(true);
		respell = search.typeAhead("notable win", 100);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		criteria = new SearchCriteria();
		criteria.setLat(42.363774);
		criteria.setLng(-71.059436);
		criteria.setMiles(5.0);

		criteria.setKeywords("photo");
		criteria.setItemsPerPage(50);
		criteria.setSortByRelevance(true);
		respell = search.typeAhead(criteria);

		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));

		System.out.println("\nDid you mean?\n==================================");
		respell = search.didYouMean("Resturannt", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("pizz", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("grand can", 5);
		System.out.println(respell.isEmpty() ? "no suggestion"
				: (respell.get(0) + " " + respell.get(1) + " "
						+ respell.get(2) + " " + respell
						.get(3)) + " " + respell.get(4));
		respell = search.didYouMean("barbekue", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("the grand c", 5);
		System.out.println(respell.isEmpty() ? "no suggestion"
				: (respell.get(0) + " " + respell.get(1) + " "
						+ respell.get(2) + " " + respell
						.get(3)) + " " + respell.get(4));
		respell = search.didYouMean("bostn ber werks", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("pumbing servic", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("neptun ojsters", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("ojsters", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("nick varano deli", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("muligan's", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("neptune oyster", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
		respell = search.didYouMean("susho", 5);
		System.out.println(respell.isEmpty() ? "no suggestion" : respell
				.get(0));
	}
}
