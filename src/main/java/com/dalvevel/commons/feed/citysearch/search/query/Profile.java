/*
 * Looks up listing profiles, lite listings and coordinates in several Lucene indexes, trying them
 * in a fixed order and stopping at the first usable top hit. The main, ad and localeze searchers
 * belong to each instance and are opened lazily from paths given to setters, through the shared
 * SynchronizedSearcherMap keyed by path. The smb searcher and its read-write lock are static, so
 * every instance shares them, and they are read under the read lock. Every profile method funnels
 * into loadProfileByField, which tries the smb, ad, main and localeze indexes in that order.
 * getLatLng and getLite try the ad and main indexes, then the smb and localeze indexes only for
 * WHERE lookups. Index paths must be set before a lookup, since searchers are created from them on
 * demand.
 */
package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.CSListingLite;
import com.dalvevel.commons.feed.citysearch.search.Analyzer;
import com.dalvevel.util.cache.ICache;
import com.dalvevel.util.lucene.SynchronizedSearcherMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

/**
 * Used to load a profile associated with a listing.
 */
public class Profile {
	
	/**
	 * WHERE marks a multi-location lookup, which searches the whereid field and falls back to the
	 * smb and localeze indexes; CS searches listingid and stops after the main index.
	 */
	public enum Types {CS, WHERE};
	
    /**
     * Reference ids that loadPoi puts on a loaded listing when adSearch reports a CS or an SP
     * advertiser.
     */
    private static final String CS_ADVERTISER = "1";
    private static final String SP_ADVERTISER = "6";
    /**
     * Each searcher stays null until its create method opens it, and is then reused for the
     * instance's lifetime unless setAdIndexPath replaces the ad one.
     */
    private IndexSearcher searcher;
    private IndexSearcher adSearcher;
    private IndexSearcher localezeSearcher;
    private ICache cache;
    
    // smb searcher
    private static ReentrantReadWriteLock smbLock_;
    /**
     * Lookups use the smb index only when both this and smbLock_ are non-null.
     */
    private static IndexSearcher smbSearcher_;
    
    /**
     * Stores the searcher and lock for all instances; lookups keep skipping the smb index until
     * both are set.
     */
    public static void setSmbSearcher(IndexSearcher s,ReentrantReadWriteLock lock)
    {
    	smbLock_ = lock;
    	smbSearcher_ = s;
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
        }

        return false;
    }

    public void setAdSearch(AdSearch adSearch) {
        this.adSearch = adSearch;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    /**
     * Under the instance lock, the open ad searcher is closed, close errors are ignored so the
     * reopen still runs, and a searcher for the new path is opened. If opening fails, an
     * IllegalArgumentException escapes and adSearcher stays null, so the next lookup retries.
     */
    public void setAdIndexPath(String adIndexPath) {
    	this.adIndexPath = adIndexPath;
    	synchronized(this) {
    		if(adSearcher != null) {
    			try{adSearcher.close();} catch(Exception ex){};
    		}
    		adSearcher = null;
    		createAdIndexSearcher();    		
    	}
    }

    /**
     * Only records the path. An already opened localeze searcher is kept, because
     * createLocalEzeSearcher opens a new one only while the field is null.
     */
    public void setLocalezeIndexPathOnly(String path)
    {
    	 this.localezeIndexPath = path;
    }

    /**
     * Opens the localeze searcher at once, so a bad path fails here with an
     * IllegalArgumentException rather than on the first lookup.
     */
    public void setLocalezeIndexPath(String path) {
       this.localezeIndexPath = path;
       createLocalEzeSearcher();
    }

    /**
     * Each create method returns the cached searcher, or fetches one from the shared map keyed by
     * its path. A failure is wrapped with the path in an IllegalArgumentException and leaves the
     * field null, so the next call tries again.
     */
    private synchronized IndexSearcher createLocalEzeSearcher() {
    	
        if (localezeSearcher == null) {
            try {
                localezeSearcher = SynchronizedSearcherMap.instance().getOrCreateValue(localezeIndexPath);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Error while creating searcher for " + localezeIndexPath, ex);
            }
        }

        return localezeSearcher;
    }
    
    private synchronized IndexSearcher createIndexSearcher() {
        if (searcher == null) {
            try {
                searcher = SynchronizedSearcherMap.instance().getOrCreateValue(indexPath);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Error while creating searcher for " + indexPath, ex);
            }
        }

        return searcher;
    }

    private synchronized IndexSearcher createAdIndexSearcher() {

        if (adSearcher == null) {
            try {
                adSearcher = SynchronizedSearcherMap.instance().getOrCreateValue(adIndexPath);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Error while creating searcher for " + adIndexPath, ex);
            }
        }

        return adSearcher;
    }

    public CSListing getMiniDetail(String listingid) {
        return loadProfileByField(listingid, "listingid", true);
    }
    
    /**
     * The type is prefixed to the id and matched against dirlistingid, e.g. type "w" and id "42"
     * search "w42".
     */
    public CSListing getMiniDetail(String listingid, String type) {
        return loadProfileByField(type+listingid, "dirlistingid", true);
    }


    public CSListing loadProfile(String listingid) {
        return loadProfileByField(listingid, "listingid", false);
    }

    public CSListing loadProfile(String listingid, String listingtype) {
        return loadProfileByField(listingtype+listingid, "dirlistingid", false);
    }

    /**
     * The phone is normalized by cleanPhone first. Phone lookups skip the smb index, and the
     * localeze index is searched on the phone field too.
     */
    public CSListing loadProfileByPhone(String phone) {
        return loadProfileByField(CSListingDocumentFactory.cleanPhone(phone),"phone",false);
    }
    
    /**
     * Returns {latitude, longitude} from the first index whose top hit has both range fields, or
     * null. A hit lacking either field does not stop the search; the next index is tried. Only a
     * leading "w" or "cs" is stripped, e.g. "w42" and "cs42" both search "42".
     */
    public double[] getLatLng(String id, Types type)
    {
    	// determine multi-location listing
    	double[] latlng = null;
    	boolean multi = type.equals(Types.WHERE);
    	if(id.startsWith("w"))
    		id = id.substring(1);
    	else if(id.startsWith("cs"))
    		id = id.substring(2);
    	
    	Query query = null;
    	TopDocs docs = null;
    	
    	// Ad index, held locally so a concurrent setAdIndexPath cannot null it mid-lookup
    	IndexSearcher adSearcher = createAdIndexSearcher();
    	if(adSearcher != null) {
    		try {
    			// A parse, search or number-format error is printed and clears latlng, so the main
    			// index is tried next.
    			query = new QueryParser(Version.LUCENE_30, (multi) ? "whereid" : "listingid", new Analyzer()).parse(id);
    			docs = adSearcher.search(query, 1);
    			if(docs != null && docs.totalHits > 0) {
    				Document doc = adSearcher.doc(docs.scoreDocs[0].doc);
    				String lat = doc.get("latitude_range");
    				String lng = doc.get("longitude_range");
    				
    				if(lat != null && lng != null) {
    					latlng = new double[2];
    					latlng[0] = Double.parseDouble(lat);
    					latlng[1] = Double.parseDouble(lng);
    				}
    			}
    		} catch (Exception ex) {
    			// cannot create query
    			ex.printStackTrace();
    			latlng = null;
    		}
    	}
    	
    	if(latlng == null) {
    		// Main index
	    	searcher = createIndexSearcher();
	    	if(searcher != null) {
	    		try {
		    		query = new QueryParser(Version.LUCENE_30, (multi) ? "whereid" : "listingid", new Analyzer()).parse(id);
		    		docs = searcher.search(query, 1);
		    		if(docs != null && docs.totalHits > 0) {
		    			Document doc = searcher.doc(docs.scoreDocs[0].doc);
	    				String lat = doc.get("latitude_range");
	    				String lng = doc.get("longitude_range");
	    				
	    				if(lat != null && lng != null) {
	    					latlng = new double[2];
	    					latlng[0] = Double.parseDouble(lat);
	    					latlng[1] = Double.parseDouble(lng);
	    				}
		    		}
	    		} catch (Exception ex) {
	    			// cannot create query
	    			ex.printStackTrace();
	    			latlng = null;
	    		}
	    	}
	    	
	    	// smb index
	    	if(multi && (latlng == null) && (smbSearcher_ != null) && (smbLock_ != null)) {
	    		try {
	    			smbLock_.readLock().lock();
	    			query = new QueryParser(Version.LUCENE_30, "whereid", new Analyzer()).parse(id);
	    			docs = smbSearcher_.search(query, 1);
	    			if(docs != null && docs.totalHits > 0) {
		    			Document doc = smbSearcher_.doc(docs.scoreDocs[0].doc);
	    				String lat = doc.get("latitude_range");
	    				String lng = doc.get("longitude_range");
	    				
	    				if(lat != null && lng != null) {
	    					latlng = new double[2];
	    					latlng[0] = Double.parseDouble(lat);
	    					latlng[1] = Double.parseDouble(lng);
	    				}
		    		}
	    		} catch (Exception ex) {
	    			// cannot create query
	    			ex.printStackTrace();
	    			latlng = null;
	    		} finally {
	    			smbLock_.readLock().unlock();
	    		}
	    	}
	    		
	    	if(multi && latlng == null) {
		    	// Localeze index, also when no smb searcher is set. A localeze searcher that
		    	// cannot be opened is caught below like a failed query.
	    		try {
			    	localezeSearcher = createLocalEzeSearcher();
	    			query = new QueryParser(Version.LUCENE_30, "whereid", new Analyzer()).parse(id);
	    			docs = localezeSearcher.search(query, 1);
	    			// A miss in the last index returns null at once. A hit without coordinates
	    			// also ends as null, since latlng was still null.
	    			if(docs == null || docs.totalHits == 0)
	    				return null;
	    			
	    			Document doc = localezeSearcher.doc(docs.scoreDocs[0].doc);
    				String lat = doc.get("latitude_range");
    				String lng = doc.get("longitude_range");
    				
    				if(lat != null && lng != null) {
    					latlng = new double[2];
    					latlng[0] = Double.parseDouble(lat);
    					latlng[1] = Double.parseDouble(lng);
    				}
	    		} catch (Exception ex) {
	    			// cannot create query
	    			ex.printStackTrace();
	    			latlng = null;
	    		}
	    	}
    	}
    	
    	return latlng;
    }
    
    /**
     * Uses the cache argument, not the instance cache, for both the lookup and the creation of
     * lite listings. A cached entry is keyed by the WHERE flag and the stripped id, and when found
     * it skips every index.
     */
    public CSListingLite getLite(String id, Types type, ICache cache) {
    	
    	if(id.startsWith("w"))
    		id = id.substring(1);
    	else if(id.startsWith("cs"))
    		id = id.substring(2);

    	// check cache
    	CSListingLite poi = null;
    	if(cache != null)
    		poi = CSListingLite.getCSListingLiteFromCache(type.equals(Types.WHERE), id, cache);

    	if(poi != null)
    		return poi;

    	// determine multi-location listing
    	boolean multi = type.equals(Types.WHERE);
    	Query query = null;
    	TopDocs docs = null;

    	// Ad index, held locally so a concurrent setAdIndexPath cannot null it mid-lookup
    	IndexSearcher adSearcher = createAdIndexSearcher();
    	if(adSearcher != null) {
    		try {
    			// For CS lookups null is passed in place of the id, whereas the smb and localeze
    			// branches always pass the stripped id.
    			query = new QueryParser(Version.LUCENE_30, (multi) ? "whereid" : "listingid", new Analyzer()).parse(id);
    			docs = adSearcher.search(query, 1);
    			if(docs != null && docs.totalHits > 0) {
    				Document doc = adSearcher.doc(docs.scoreDocs[0].doc);
    				poi = CSListingLite.createCSListingLite(doc, (multi) ? id : null, cache, multi, true);
    			}
    		} catch (Exception ex) {
    			// cannot create query
    			ex.printStackTrace();
    			poi = null;
    		}
    	}

    	if(poi == null) {
    		// Main index
	    	searcher = createIndexSearcher();
	    	if(searcher != null) {
	    		try {
		    		query = new QueryParser(Version.LUCENE_30, (multi) ? "whereid" : "listingid", new Analyzer()).parse(id);
		    		docs = searcher.search(query, 1);
		    		if(docs != null && docs.totalHits > 0) {
		    			Document doc = searcher.doc(docs.scoreDocs[0].doc);
	    				poi = CSListingLite.createCSListingLite(doc, (multi) ? id : null, cache, multi, true);
		    		}
	    		} catch (Exception ex) {
	    			// cannot create query
	    			ex.printStackTrace();
	    			poi = null;
	    		}	    		
	    	}
	    	
	    	// smb index
	    	if(multi && (poi == null) && (smbSearcher_ != null) && (smbLock_ != null)) {
	    		try {
	    			smbLock_.readLock().lock();
	    			query = new QueryParser(Version.LUCENE_30, "whereid", new Analyzer()).parse(id);
	    			docs = smbSearcher_.search(query, 1);
	    			if(docs != null && docs.totalHits > 0) {
		    			Document doc = smbSearcher_.doc(docs.scoreDocs[0].doc);
	    				poi = CSListingLite.createCSListingLite(doc, id, cache, multi, true);
		    		}
	    		} catch (Exception ex) {
	    			// cannot create query
	    			ex.printStackTrace();
	    			poi = null;
	    		} finally {
	    			smbLock_.readLock().unlock();
	    		}
	    	}
	    		
	    	if(multi && poi == null) {
		    	// Localeze index, also when no smb searcher is set. A localeze searcher that
		    	// cannot be opened is caught below like a failed query.
	    		try {
			    	localezeSearcher = createLocalEzeSearcher();
	    			query = new QueryParser(Version.LUCENE_30, "whereid", new Analyzer()).parse(id);
	    			docs = localezeSearcher.search(query, 1);
	    			// Unlike the earlier indexes, a localeze miss returns directly rather than
	    			// falling through.
	    			if(docs == null || docs.totalHits == 0)
	    				return null;
	    			
	    			Document doc = localezeSearcher.doc(docs.scoreDocs[0].doc);
    				poi = CSListingLite.createCSListingLite(doc, id, cache, multi, true);
	    		} catch (Exception ex) {
	    			// cannot create query
	    			ex.printStackTrace();
	    			poi = null;
	    		}
	    	}
    	}

		return poi;
	}

	/**
	 * Every exception, including failure to open the main or ad searcher at the start, is caught
	 * at the bottom, printed and turned into a null result. Both searchers are opened before any
	 * search, so either one failing aborts the lookup.
	 */
	private CSListing loadProfileByField(String listingid, String field, boolean mini) {
    	
    	try {
    	
    	IndexSearcher searcher = createIndexSearcher();
    	IndexSearcher adSearcher = createAdIndexSearcher();
    	
    	Query query = null;
    	TopDocs docs = null;
    	
    	// smb index first, searched by whereid with any leading "w" stripped; a phone is no whereid
    	if(!field.equals("phone") && (smbSearcher_ != null) && (smbLock_ != null)) {
    		
    		CSListing poi = null;
    		try {
    			smbLock_.readLock().lock();
    			// Only a leading "w" is stripped here, so a "cs"-prefixed dirlistingid reaches the
    			// smb index unchanged.
    			query = new QueryParser(Version.LUCENE_30, "whereid", new Analyzer()).parse((listingid.startsWith("w")) ? listingid.substring(1) : listingid);
    			docs = smbSearcher_.search(query, 1);
    			if(docs != null && docs.totalHits > 0) {
	    			Document doc = smbSearcher_.doc(docs.scoreDocs[0].doc);
    				String whereid = doc.get("whereid");
    				if(!mini)
    					poi = CSListingDocumentFactory.createCSListing(doc, whereid, null, false);
    				else
    					poi = CSListingDocumentFactory.createMiniCSListing(doc, whereid, null, false);
	    		}
    		} catch (Exception ex) {
    			// cannot create query
    			ex.printStackTrace();
    		} finally {
    			smbLock_.readLock().unlock();
    		}
    		// An smb hit is returned as built, without a cache and without loadPoi, so its
    		// reference id is never set from adSearch.
    		if(poi != null)
    			return poi;
    	}
    	// The same query on the original field is run against the ad index, then the main index.
    	// Only a hit goes through loadPoi.
    	query = new QueryParser(Version.LUCENE_30, field, new Analyzer()).parse(listingid);
    	docs = adSearcher.search(query, 1);
    	if(docs != null && docs.totalHits > 0) {
    		return loadPoi(adSearcher,docs,mini);
    	}
    	docs = searcher.search(query, 1);
    	if(docs != null && docs.totalHits > 0) {
    		return loadPoi(searcher,docs,mini);
    	}

    	// For id lookups, localeze is searched on whereid instead, e.g. loadProfile("42","w")
    	// searches dirlistingid "w42" and then whereid "42". For phone lookups the phone query is
    	// reused unchanged.
    	if(field.equals("listingid") || field.equals("dirlistingid")) {
    		// try localeze with whereid, we might get a hit even though its no in CS
    		if(listingid.startsWith("w"))
    			listingid = listingid.substring(1);

    		query = new QueryParser(Version.LUCENE_30, "whereid", new Analyzer()).parse(listingid);
    	}
    	
    	localezeSearcher = createLocalEzeSearcher();
    	docs = localezeSearcher.search(query, 1);
    	if(docs == null || docs.totalHits == 0) {
    		return null;
    	} else {
    		return loadPoi(localezeSearcher,docs,mini);
    	}

    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return null;
    }

    /**
     * The reference id is "1" for a CS advertiser, "6" for an SP advertiser, and otherwise
     * whatever adSearch returns as generic. Without an adSearch it is set to null.
     */
    private CSListing loadPoi(IndexSearcher s, TopDocs td, boolean mini)  throws Exception {  
        
    	CSListing poi = loadDoc(s, td, cache, mini);
        
        if (adSearch != null) {
            if (adSearch.isCSAdvertiser(poi.getListingId())) {
                poi.setReferenceId(CS_ADVERTISER);
            } else if (adSearch.isSPAdvertiser(poi.getListingId())) {
                poi.setReferenceId(SP_ADVERTISER);
            }else {
                poi.setReferenceId(adSearch.getGenericAdvertiserReferenceId(poi.getListingId()));
            }
        } else {
            poi.setReferenceId(null);
        }
        
        return poi;
    }

    private static CSListing loadDoc(IndexSearcher s, TopDocs td, ICache cache, boolean mini) throws Exception {

        // Only the top-ranked hit is read. Its whereid field becomes the listing id, and the
        // instance cache is handed to the factory.
        Document d = s.doc(td.scoreDocs[0].doc);
        if(d==null) {
            return null;
        }
        String listingid = d.get("whereid");
        if(!mini)
            return CSListingDocumentFactory.createCSListing(d, listingid, cache, true);
        else
            return CSListingDocumentFactory.createMiniCSListing(d, listingid, cache, true);
    }
 
    /**
     * Only the ad searcher is reopened, from its current path; the main and localeze searchers
     * stay as first opened.
     */
    public synchronized void reloadIndex() {
    	setAdIndexPath(this.adIndexPath);
    }

    /**
     * Paths read by the create methods. Nothing checks them for null before a searcher is opened.
     */
    private String indexPath;
    private String adIndexPath;
    private String localezeIndexPath;
    private AdSearch adSearch;

    //Used for debugging
    public static void main(String[] args) throws Exception {

        // args[0] is the main index path and args[1] the ad index path. Each non-blank line of the
        // input file is looked up as a phone and written as a pipe-separated row, or as "not
        // found".
        Profile profile = new Profile();
        profile.setIndexPath(args[0]);
        profile.setAdIndexPath(args[1]);

        PrintWriter out = new PrintWriter(new FileWriter("/Users/someuser/Desktop/phones1.txt"));
        BufferedReader phones = new BufferedReader(new FileReader("/Users/someuser/Desktop/phones.txt"));

        String phone = null;

        int count = 0;
        int notfound = 0;
        while((phone = phones.readLine())!=null) {
            if(phone.trim().length()>0) {
                // Blank lines are neither looked up nor counted, so count equals found plus
                // notfound.
                count++;
                CSListing poi = profile.loadProfileByPhone(phone);
                if(poi!=null) {
                    // Assumes every found listing has an address; a null address would end the run
                    // with an exception.
                    out.println(phone+"|"+poi.getListingId()+"|"+poi.getName()+"|"+poi.getAddress().getAddress1()+"|"+poi.getAddress().getCity()+"|"+poi.getAddress().getState()+"|"+poi.getAddress().getZip());
                } else {
                    notfound++;
                    out.println(phone+"|not found");
                }
            }
        }

        phones.close();

        out.close();

        // Reports how many phones were processed and how many had no match.
        System.out.println("processed "+count+" not found "+notfound);
    }
}
