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
 * Looks up listings across several Lucene indexes: the ad index first, then the main index, then,
 * for WHERE ids only, the shared smb index and finally the localeze index. The first hit wins.
 */
public class Profile {
	public static enum Types { CS, WHERE };
	
	private static final String CS_ADVERTISER="1";
	private static final String SP_ADVERTISER="6";

	private IndexSearcher searcher;
	private IndexSearcher adSearcher;
	private IndexSearcher localezeSearcher;
	private ICache cache;
	
	private static ReentrantReadWriteLock smbLock_;
	private static IndexSearcher smbSearcher_;

	/**
	 * Static, so shared by every Profile. Smb lookups run only when both the searcher and the lock
	 * are set, and they search under the read lock.
	 */
	public static void setSmbSearcher(IndexSearcher smbSearcher, ReentrantReadWriteLock lock) {
		Profile.smbLock_ = lock;
		Profile.smbSearcher_ = smbSearcher;
	}
	
	private String indexPath;
	private String adIndexPath;
	private String localezeIndexPath;

	private AdSearch adSearch;
	
	public void setCache(ICache cache) {
		this.cache = cache;
	}
	
	public ICache getCache() {
		return this.cache;
	}
	
	public boolean hasCache() {
		if(this.cache!=null)
			return true;
		else
			return false;
	}
	
	public void setAdSearch(AdSearch adSearch) {
		this.adSearch = adSearch;
	}
	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}
	public void setAdIndexPath(String adIndexPath) {
		this.adIndexPath = adIndexPath;
		// The old ad searcher is closed and nulled under the instance monitor so that
		// createAdIndexSearcher, which holds the same reentrant monitor, opens one for the new
		// path.
		synchronized (this) {
			if (this.adSearcher != null) {
				try {
					adSearcher.close();
				} catch (Exception ignore) {
				}
				adSearcher = null;
			}
			createAdIndexSearcher();
		}
	}
	/**
	 * Stores the path only; the searcher opens lazily on first lookup.
	 */
	public void setLocalezeIndexPathOnly(String localezeIndexPath) {
		this.localezeIndexPath = localezeIndexPath;
	}
	
	public void setLocalezeIndexPath(String localezeIndexPath) {
		this.localezeIndexPath = localezeIndexPath;
		createLocalEzeSearcher();
	}
	
	/**
	 * Opened once and kept; later calls, including setLocalezeIndexPath with a new path, return
	 * the existing searcher. An open failure surfaces as IllegalArgumentException.
	 */
	private synchronized IndexSearcher createLocalEzeSearcher() {
		if(localezeSearcher==null) {
			try {
				this.localezeSearcher = (IndexSearcher)SynchronizedSearcherMap.instance().getOrCreateValue(this.localezeIndexPath);
			} catch(Exception ex) {
				throw new IllegalArgumentException("Error while creating searcher for "+localezeIndexPath,ex);
			}
		}
		return this.localezeSearcher;
	}
	
	private synchronized IndexSearcher createIndexSearcher() {
		if(searcher==null) {
			try {
				this.searcher = (IndexSearcher)SynchronizedSearcherMap.instance().getOrCreateValue(this.indexPath);
			} catch(Exception ex) {
				throw new IllegalArgumentException("Error while creating searcher for " +indexPath,ex);
			}
		}
		return this.searcher;
	}
	
	private synchronized IndexSearcher createAdIndexSearcher() {
		if(adSearcher==null) {
			try {
				this.adSearcher = (IndexSearcher)SynchronizedSearcherMap.instance().getOrCreateValue(this.adIndexPath);
			} catch(Exception ex) {
				throw new IllegalArgumentException("Error while creating searcher for "+adIndexPath,ex);
			}
		}
		return this.adSearcher;
	}
	
	public CSListing loadProfile(String listingid) {
		return loadProfileByField(listingid,"listingid");
	}

	public CSListing loadProfile(String listingid, String listingType) {
		// The id is prefixed with the type, so type "X" with id "42" queries dirlistingid "X42".
		return loadProfileByField(listingType + listingid,"dirlistingid");
	}
	public CSListing loadProfileByPhone(String phone) {
		return loadProfileByField(CSListingDocumentFactory.cleanPhone(phone), "phone");
	}

	public double[] getLatLng(String id,Types type) {
		double[] latlng=(double[])null;
		// WHERE ids are matched on whereid and are the only ones that fall through to the smb and
		// localeze indexes; CS ids are matched on listingid.
		boolean multi=(type.equals(Types.WHERE)?true:false);
		
		// Only one prefix is removed: "w123" becomes "123" and "cs456" becomes "456". The
		// remainder is parsed as a query on the chosen field.
		if(id.startsWith("w"))
			id=id.substring(1);
		else
			if(id.startsWith("cs"))
				id=id.substring(2);
						
		Query query=null;
		TopDocs docs=null;
		
		adSearcher = createAdIndexSearcher();
		if(adSearcher!=null) {
			try {
				query = new QueryParser(Version.LUCENE_30,
							(multi?"whereid":"listingid"), new Analyzer())
							.parse(id);
				docs = adSearcher.search(query, 1);
				if(docs!=null && docs.totalHits>0) {
					Document document = adSearcher.doc(docs.scoreDocs[0].doc);
					String lats=document.get("latitude_range");
					String lngs=document.get("longitude_range");
					if(lats!=null && lngs!=null) {
						// Only the top hit is read. The pair is [latitude, longitude], taken from
						// the *_range fields. If either field is missing the pair stays null and
						// the next index is tried.
						latlng=new double[2];
						latlng[0]=Double.parseDouble(lats);
						latlng[1]=Double.parseDouble(lngs);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				latlng=(double[])null;
			}
		}
		if(latlng==null) {
			searcher = createIndexSearcher();
			if(searcher!=null) {
				try {
					query = new QueryParser(Version.LUCENE_30,
								(multi?"whereid":"listingid"), new Analyzer())
								.parse(id);
					docs = searcher.search(query, 1);
					if(docs!=null && docs.totalHits>0) {
						Document document = searcher.doc(docs.scoreDocs[0].doc);
						String lats=document.get("latitude_range");
						String lngs=document.get("longitude_range");
						if(lats!=null && lngs!=null) {
							latlng=new double[2];
							latlng[0]=Double.parseDouble(lats);
							latlng[1]=Double.parseDouble(lngs);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					latlng=(double[])null;
				}
			}
			if(multi && latlng==null && smbSearcher_ != null && smbLock_ != null) {
				try {
					smbLock_.readLock().lock();
					query = new QueryParser(Version.LUCENE_30,"whereid", new Analyzer()).parse(id);
					docs = smbSearcher_.search(query, 1);
					if(docs!=null && docs.totalHits>0) {
						Document document = smbSearcher_.doc(docs.scoreDocs[0].doc);
						String lats=document.get("latitude_range");
						String lngs=document.get("longitude_range");
						if(lats!=null && lngs!=null) {
							latlng=new double[2];
							latlng[0]=Double.parseDouble(lats);
							latlng[1]=Double.parseDouble(lngs);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					latlng=(double[])null;
				} finally {
					smbLock_.readLock().unlock();
				}
				if(latlng==null) {
					this.localezeSearcher = createLocalEzeSearcher();
					try {
						query = new QueryParser(Version.LUCENE_30,"whereid", new Analyzer()).parse(id);
						docs = localezeSearcher.search(query, 1);
						if(docs!=null && docs.totalHits!=0) {
							Document document = localezeSearcher.doc(docs.scoreDocs[0].doc);							
							String lats=document.get("latitude_range");
							String lngs=document.get("longitude_range");
							if(lats!=null && lngs!=null) {
								latlng=new double[2];
								latlng[0]=Double.parseDouble(lats);
								latlng[1]=Double.parseDouble(lngs);
							}
						} else {
							// Zero localeze hits returns null directly; after that only null or a
							// parsed pair can come back.
							return null;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						latlng=(double[])null;
					}
				}
			}
		}
		return latlng;
	}	
		
	public CSListingLite getLite(String id,Types type, ICache cache) {
		if(id.startsWith("w"))
			id=id.substring(1);
		else
			if(id.startsWith("cs"))
				id=id.substring(2);
		
		CSListingLite poi=null;

		// The cache is consulted before any index, keyed by the stripped id and the WHERE flag. A
		// cached entry skips all searches.
		if(cache!=null)
			poi=CSListingLite.getCSListingLiteFromCache(type.equals(Types.WHERE)?true:false,id,cache);
		if(poi!=null)
			return poi;

		boolean multi=(type.equals(Types.WHERE)?true:false);
		
		Query query=null;
		TopDocs docs=null;
		
		adSearcher = createAdIndexSearcher();
		if(adSearcher!=null) {
			try {
				query = new QueryParser(Version.LUCENE_30, (multi?"whereid":"listingid"), new Analyzer())
							.parse(id);
				docs = adSearcher.search(query, 1);
				if(docs!=null && docs.totalHits>0) {
					Document document = adSearcher.doc(docs.scoreDocs[0].doc);
					poi=CSListingLite.createCSListingLite(document,id,cache,multi,true);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				poi=null;
			}
		}
		if(poi==null) {
			searcher = createIndexSearcher();
			if(searcher!=null) {
				try {
					query = new QueryParser(Version.LUCENE_30, (multi?"whereid":"listingid"), new Analyzer())
								.parse(id);
					docs = searcher.search(query, 1);
					if(docs!=null && docs.totalHits>0) {
						Document document = searcher.doc(docs.scoreDocs[0].doc);
						poi=CSListingLite.createCSListingLite(document, id, cache, multi, true);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					poi=null;
				}
			}
			if(multi && poi==null && smbSearcher_ != null && smbLock_ != null) {
				try {
					smbLock_.readLock().lock();
					query = new QueryParser(Version.LUCENE_30,"whereid", new Analyzer()).parse(id);
					docs = smbSearcher_.search(query, 1);
					if(docs!=null && docs.totalHits>0) {
						Document document = smbSearcher_.doc(docs.scoreDocs[0].doc);
						poi=CSListingLite.createCSListingLite(document, id, cache, multi, true);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					poi=null;
				} finally {
					smbLock_.readLock().unlock();
				}
				if(poi==null) {
					this.localezeSearcher = createLocalEzeSearcher();
					try {
						query = new QueryParser(Version.LUCENE_30,"whereid", new Analyzer()).parse(id);
						docs = localezeSearcher.search(query, 1);
						if(docs!=null && docs.totalHits!=0) {
							Document document = localezeSearcher.doc(docs.scoreDocs[0].doc);
							poi=CSListingLite.createCSListingLite(document, id, cache, multi, true);
						} else {
							return null;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						poi=null;
					}
				}
			}
		}
		return poi;
	}	
	
	/**
	 * All three searchers are opened up front. Any failure, including an open failure, is printed
	 * and returns null.
	 */
	@SuppressWarnings("deprecation")
	private CSListing loadProfileByField(String text,String field) {
		try {
			searcher = createIndexSearcher();
			adSearcher = createAdIndexSearcher();
			localezeSearcher = createLocalEzeSearcher();
			
			Query query=null;
			TopDocs docs=null;

			if(smbSearcher_ != null && smbLock_ != null) {
				CSListing poi = null;
				try {
					// The smb index is tried first whatever the field, queried by whereid with one
					// leading "w" removed. A phone lookup is therefore also run against whereid
					// there.
					smbLock_.readLock().lock();
					query = new QueryParser(Version.LUCENE_30,"whereid", new Analyzer()).parse(text.startsWith("w")?text.substring(1):text);
					docs = smbSearcher_.search(query, 1);
					if(docs!=null && docs.totalHits>0) {
						Document document = smbSearcher_.doc(docs.scoreDocs[0].doc);
						String whereid = document.get("whereid");
						poi = CSListingDocumentFactory.createCSListing(document, whereid, null, false);
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					smbLock_.readLock().unlock();
				}
				if(poi != null) {
					return poi;
				}
			}

			// Both the ad and main index are searched with the same field query, ad index first,
			// so an ad listing shadows a main-index one.
			query = new QueryParser(Version.LUCENE_30, field, new Analyzer()).parse(text);			

			docs = adSearcher.search(query, 1);
			if(docs!=null && docs.totalHits>0)
				return loadPoi(adSearcher,docs);

			docs = searcher.search(query, 1);
			if(docs!=null && docs.totalHits>0)
				return loadPoi(searcher,docs);
			
			// For listingid and dirlistingid, localeze is searched by whereid with a leading "w"
			// removed. For any other field, such as phone, the field query is reused unchanged.
			if(field.equals("listingid") || field.equals("dirlistingid")) {
					query = new QueryParser(Version.LUCENE_30,"whereid", new Analyzer())
									.parse(text.startsWith("w") ? text.substring(1) : text);			
			}
			
			docs = localezeSearcher.search(query, 1);
			if(docs!=null && docs.totalHits!=0) {
				return loadPoi(localezeSearcher, docs);
			} else {
				return null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private CSListing loadPoi(IndexSearcher indexSearcher,TopDocs topDocs) throws Exception {
		CSListing poi = loadDoc(indexSearcher,topDocs,this.cache);
		// Reference id precedence: CS advertiser ("1"), then SP advertiser ("6"), then the generic
		// id from AdSearch. Without an AdSearch it is cleared to null.
		if(adSearch!=null) {
			if(adSearch.isCSAdvertiser(poi.getListingId())){
				poi.setReferenceId(CS_ADVERTISER);
			} else {
				if(adSearch.isSPAdvertiser(poi.getListingId())){
					poi.setReferenceId(SP_ADVERTISER);
				}else{
					String refId = adSearch.getGenericAdvertiserReferenceId(poi.getListingId());
					poi.setReferenceId(refId);
				}
			}
		} else {
			poi.setReferenceId(null);
		}
		return poi;
	}

	/**
	 * Uses only the top-scoring hit.
	 */
	private static CSListing loadDoc(IndexSearcher indexSearcher,TopDocs topDocs,ICache cache) throws Exception {
		Document document = indexSearcher.doc(topDocs.scoreDocs[0].doc);
		if(document==null)
			return null;
		String whereid=document.get("whereid");
		return CSListingDocumentFactory.createCSListing(document,whereid,cache,false);
	}
	
	/**
	 * Reopens the ad searcher at its current path.
	 */
	public synchronized void reloadIndex() {
		setAdIndexPath(adIndexPath);
	}
	
	/**
	 * Reads one phone per line and skips blank lines. Each is written as pipe-separated listing
	 * fields or "not found", followed by totals.
	 */
	public static void main(String[] args) throws Exception {
		Profile profile = new Profile();
		profile.setIndexPath(args[0]);
		profile.setAdIndexPath(args[1]);
		PrintWriter writer = new PrintWriter(new FileWriter("/Users/someuser/Desktop/phones1.txt"));
		BufferedReader reader = new BufferedReader(new FileReader("/Users/someuser/Desktop/phones.txt"));
		String phone = null;
		CSListing poi;
		int count = 0;
		int notfound = 0;
		while ((phone = reader.readLine()) != null) {
			if (phone.trim().length() > 0) {
				count++;
				poi = profile.loadProfileByPhone(phone);
				if (poi != null) {
					writer.println(phone + "|" + poi.getListingId() + "|"
							+ poi.getName() + "|"
							+ poi.getAddress().getAddress1() + "|"
							+ poi.getAddress().getCity() + "|"
							+ poi.getAddress().getState() + "|"
							+ poi.getAddress().getZip());
				} else {
					notfound++;
					writer.println(phone + "|not found");
				}
			}
		}
		reader.close();
		writer.close();
		System.out.println("processed " + count + " not found " + notfound);
	}
}
