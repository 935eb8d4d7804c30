/*
 * Reads a zipped XML budget feed of listing locations and writes Lucene indexes of advertisers and
 * of their categories. Each zip entry is read line by line and cut into chunks of about 2000
 * location elements. Each chunk is wrapped in a locations root, parsed to DOM and walked.
 * Locations with the configured reference id are loaded through the shared Profile and marked as
 * non-advertisers when they lack remaining cap, a price above 0.1 or at least three whole clicks.
 * They are then indexed into the ad index and the category indexes. Counts from all chunks are
 * summed and stored as a version info document; the indexers live in static fields, so calls must
 * not overlap.
 */
package com.dalvevel.commons.feed.citysearch.search.budget;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.ParseUtils;
import com.dalvevel.commons.feed.citysearch.search.CSListingIndexer;
import com.dalvevel.commons.feed.citysearch.search.query.Profile;
import com.dalvevel.commons.feed.citysearch.search.query.twitter.TwitterLocalSearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Field;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BudgetParser {
	private static final Log logger = LogFactory.getLog(BudgetParser.class);
	private static final String MAX_CAP = "max_allowed_cap";
	/**
	 * A ppe at or below this counts as no price. The listing is still kept but is marked as not an
	 * advertiser.
	 */
	private static final double VIRTUAL_ZERO = 0.1;
	/**
	 * A listing whose cap buys fewer whole clicks than this is marked as not an advertiser.
	 */
	private static final int CLICK_TRESHOLD = 3;
	
	/**
	 * Created on the first call only, so later calls keep its index paths even when they pass
	 * different ones.
	 */
	private static Profile profile;
	
	private static TwitterLocalSearch twitterLocalSearch;
	/**
	 * Reassigned on each call. storeCategories reads the category writers from these fields, not
	 * from parameters.
	 */
	private static CSListingIndexer indexer;
	private static CSListingIndexer categoryIndexer;
	private static CSListingIndexer categoryOffersIndexer;
	private static CSListingIndexer categoryAllIndexer;
	
	private BudgetParser() {
	}
	
	/**
	 * allowedRefId both selects which locations are kept and names the category index folders. Any
	 * failure is logged with the current entry name and rethrown as IllegalStateException.
	 */
	protected static void parseBudgetFile(String budgetFile,String indexPath,String adIndexPath, String budgetIndexPath, String allowedRefId, String version) {
		
		if (profile == null) {
			profile = new Profile();
			profile.setIndexPath(indexPath);
			profile.setAdIndexPath(adIndexPath);
		}
		
		if (twitterLocalSearch == null) {
			twitterLocalSearch = new TwitterLocalSearch();
			twitterLocalSearch.setProfile(profile);
		}
		
		BudgetCounter counter = new BudgetCounter();
		ZipEntry zipEntry = null;
		ZipInputStream zis = null;
		try {
			indexer = CSListingIndexer.newInstance(budgetIndexPath);

			// budgetIndexPath needs a parent directory, because the category folders are created
			// beside it. With ref id 7 they are cat_7, cat_offers_7, cat_offers_7_all and
			// cat_7_all.
			File f = new File(budgetIndexPath);
			String parentPath = f.getParent();
			f = new File(parentPath +"/cat_"+allowedRefId);
			f.mkdirs();
			f = new File(parentPath +"/cat_offers_"+allowedRefId);
			f.mkdirs();
			f = new File(parentPath +"/cat_offers_"+allowedRefId+"_all");
			f.mkdirs();
			f = new File(parentPath +"/cat_"+allowedRefId+"_all");
			f.mkdirs();
			
			categoryIndexer = CSListingIndexer.newInstance(parentPath +"/cat_"+allowedRefId);
			categoryOffersIndexer = CSListingIndexer.newInstance(parentPath +"/cat_offers_"+allowedRefId);
			categoryAllIndexer = CSListingIndexer.newInstance(parentPath +"/cat_"+allowedRefId+"_all");

			BufferedReader reader = null;
			zis = new ZipInputStream(new FileInputStream(budgetFile));
            // Each entry is handled as one XML document, with its own flag, buffer and location
            // counter.
            while ((zipEntry = zis.getNextEntry()) != null) {
            	boolean startLocationsFound = false;
                // The reader wraps the shared zip stream and is never closed, since closing it
                // would also close the stream for the entries that follow.
                reader = new BufferedReader(new InputStreamReader(zis));
             
                StringBuffer buffer = new StringBuffer();
                
                String line = null;
                int locationsIndex;
                int locationEnd;
                int locationCounter = 0;
                
                while ((line=reader.readLine()) != null) {
                	// Everything up to and including the opening <locations ...> tag is dropped,
                	// along with its attributes, such as an XML declaration on a line of its own.
                	if (!startLocationsFound) {
	                	locationsIndex = line.indexOf("<locations ");
	                	if (locationsIndex > -1) {
	                		// If the tag's '>' sits on a later line, indexOf gives -1 and
	                		// substring(0) keeps the whole line, attributes included.
	                		locationsIndex = line.indexOf(">", locationsIndex);
	                		line = line.substring(locationsIndex + 1);
	                		startLocationsFound = true;
	                	} else {
	                		continue;
	                	}
                	}
                	//trim off </locations>
                	locationsIndex = line.indexOf("</locations>");
                	if (locationsIndex > -1) {
                		line = line.substring(0, locationsIndex);
                	}
                	
                	// Only the first closing tag on a line is seen, so a line holding several
                	// locations counts as one.
                	locationEnd = line.indexOf("</location>");  
                	if (locationEnd > -1) {
                		// A chunk is flushed on the 2001st counted closing tag, and the count then
                		// restarts at 0.
                		locationCounter++;
                		//append "</location>" to the buffer
                		if (locationCounter > 2000){
                			
                			// 11 is the length of "</location>", so the chunk ends right after the
                			// tag. With locationEnd 40, characters 0 to 50 are kept.
                			buffer.append(line.substring(0,locationEnd + 11));
                			buffer.append("</locations>");
                			// The bare <locations> root lets each chunk parse as a document of its
                			// own, since the original opening tag and its attributes were dropped.
                			BudgetCounter temp = parse("<locations>" + buffer.toString(), indexer, allowedRefId);
                			counter.withBudget += temp.withBudget;
                			counter.withNoBudget += temp.withNoBudget;
                			counter.allowedRefIdSum += temp.allowedRefIdSum;
                			counter.belowTreshold += temp.belowTreshold;
                			counter.notFound += temp.notFound;
                			buffer.delete(0, buffer.length());
                			if (line.length() > locationEnd + 11)
                			   buffer.append(line.substring(locationEnd + 11)); //put the tail of the last line in the buffer
                			locationCounter = 0;
                		} else {
                			buffer.append(line);
                			
                		}
                	} else {
                		buffer.append(line);
                	}
                }
                if (buffer.length() > -1) {
                	// The remainder after the last flush is parsed only if it holds a location
                	// start tag. A chunk that ended exactly at the last location adds nothing
                	// more.
                	if (buffer.toString().indexOf("<location ") >-1 ) {
                		 buffer.append("</locations>");
                		 BudgetCounter temp = parse("<locations>" + buffer.toString(), indexer, allowedRefId);
                		 counter.withBudget += temp.withBudget;
                		 counter.withNoBudget += temp.withNoBudget;
                		 counter.allowedRefIdSum += temp.allowedRefIdSum;
                		 counter.belowTreshold += temp.belowTreshold;
                		 counter.notFound += temp.notFound;
                	}
                }
                
                zis.closeEntry();
            }
            zis.close();
            

            //index a document holding the counter metadata
            org.apache.lucene.document.Document infoDocument = createBudgetVersionDocument(counter, version);
            indexer.index(infoDocument);
            indexer.close();
            categoryIndexer.close();
	        categoryOffersIndexer.close();
            categoryAllIndexer.close();
            
			logger.info("Done. Extarcted and Indexed " + counter.withBudget + " CS Listings with budget and " + counter.withNoBudget + " CSListings with no budget and below treshold " + counter.belowTreshold + " Not Found " + counter.notFound);
			System.out.println("wbdg:" + counter.withBudget + " wobdg:" + counter.withNoBudget);
		} catch (Exception ex) {
			// Callers see the cause wrapped in an unchecked IllegalStateException.
			logger.error("Error parsing out cs budget data " + (zipEntry != null ? zipEntry.getName() : ""), ex);
			throw new IllegalStateException(ex);
		} finally {
			// After a failure too, the zip stream and the writers are closed, so their files and
			// index write locks are released. Closing them a second time does nothing.
			try { if (zis != null) zis.close(); } catch (Exception ignore) {}
			for (CSListingIndexer i : new CSListingIndexer[] { indexer, categoryIndexer, categoryOffersIndexer, categoryAllIndexer }) {
				try { if (i != null) i.close(); } catch (Exception ignore) {}
			}
		}
	}
	
	
	private static BudgetCounter parse(String text, CSListingIndexer indexer, String allowedRefId) throws Exception {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Doctype declarations are refused, so a chunk carrying a DOCTYPE fails the whole run.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(text));
            Document doc = db.parse(is);
            // Merges adjacent text nodes so that child values are read whole.
            doc.getDocumentElement().normalize();
            return parse(doc, indexer, allowedRefId);
	}
	
	/**
	 * Marks the record with BudgetInfoDocument=info so that it can be found, and stores the
	 * analyzed version with an unanalyzed summary of the counts.
	 */
	public static org.apache.lucene.document.Document createBudgetVersionDocument(BudgetCounter counter, String version) {
		  org.apache.lucene.document.Document document = new org.apache.lucene.document.Document();
		  document.add(new Field("BudgetInfoDocument", "info", Field.Store.YES, Field.Index.ANALYZED));
		  document.add(new Field("BudgetVersion", version, Field.Store.YES, Field.Index.ANALYZED));
	      String info = "Extarcted and Indexed " + counter.withBudget + " CS Listings with budget and " + counter.withNoBudget + " CSListings with no budget and below treshold " + counter.belowTreshold + " Not Found " + counter.notFound;
		  document.add(new Field("BudgetInfo", info, Field.Store.YES, Field.Index.NOT_ANALYZED));
		  return document;
	}

	/**
	 * Every loaded listing goes into the category indexes, but only advertisers go into the ad
	 * index.
	 */
	private static BudgetCounter parse(Document doc, CSListingIndexer indexer, String allowedRefId) {
		BudgetCounter counter = new BudgetCounter();
		NodeList list = doc.getDocumentElement().getElementsByTagName("location");
		
		if (list == null || list.getLength() == 0) {
			return counter;
		}
		
		int n = list.getLength();
		for (int i = 0; i < n; i++) {
			Element location = (Element) list.item(i);

			CSListing poi = populateDetail(location, counter, allowedRefId);
			if (poi != null) {
				if (!poi.isNotAdvertiser()) {
					index(poi, indexer);
				}
				storeCategories(poi);
			}
		}
		return counter;
	}

	
	
	/**
	 * Advertisers with an offer go to the offers index and other advertisers to the plain category
	 * index. Every listing with categories, advertiser or not, goes to the all index.
	 */
	private static void storeCategories(CSListing poi) {
		if (poi.categories().isEmpty()) {
			return;
		}
		
		org.apache.lucene.document.Document doc = CSListingDocumentFactory.createCategoryDocument(poi);
		if (doc == null) {
			return;
		}
		if (!poi.isNotAdvertiser()) {
			if (poi.getOffer() != null) {
				categoryOffersIndexer.index(doc);
			} else {
				categoryIndexer.index(doc);
			}
		}
		
		categoryAllIndexer.index(doc);
	}
	
	private static void index(CSListing poi, CSListingIndexer indexer) {
		indexer.index(CSListingDocumentFactory.createAdDocument(poi));
	}

	/**
	 * Returns null for a location of another reference id or a listing that the profile cannot
	 * load. Otherwise it returns the listing, marked as not an advertiser when a budget rule
	 * fails; only the first failing rule is counted.
	 */
	private static CSListing populateDetail(Element location, BudgetCounter counter, String allowedRefId) {
		boolean notAdvertiser = false;
		
		String hasBudgetStr = ParseUtils.getAttributeValue(location, "has_cap_remaining");
		// Any value other than "true", ignoring case, reads as no budget.
		boolean hasBudget = Boolean.valueOf(hasBudgetStr);
		
		// This is counted before the reference id check, so no-budget locations of other ids add
		// to withNoBudget too.
		if (!hasBudget) {
			counter.withNoBudget++;
			notAdvertiser = true;
		}

		// The comparison is exact, and a missing reference id never matches.
		String refId = ParseUtils.getChildValueByName(location, "reference_id");
		if (!allowedRefId.equals(refId)) {
			return null;
		}
		counter.allowedRefIdSum++;
		
		String listingid = ParseUtils.getChildValueByName(location, "id"); 
		
		CSListing poi = profile.loadProfile(listingid);		
		if (poi == null) {
			counter.notFound++;
			return null;
		}
		poi.setReferenceId(refId);
		String ppe = ParseUtils.getChildValueByName(location, "ppe");
		// A missing or non-numeric ppe throws here and aborts the whole run.
		poi.setPpe(Double.parseDouble(ppe));
		
		// !notAdvertiser keeps a listing that already lacks budget from being counted twice.
		if (poi.getPpe() <= VIRTUAL_ZERO && !notAdvertiser) {
			counter.withNoBudget++;
			notAdvertiser = true;
		}
		
		if (!notAdvertiser) {
			String cap =  ParseUtils.getChildValueByName(location, MAX_CAP);
			
			// Both strings are parsed again as BigDecimal so the click count is exact. ppe is
			// above 0.1 here, so the division never divides by zero.
			BigDecimal ppeAmount = new BigDecimal(ppe);
			BigDecimal capAmount = new BigDecimal(cap);
			
			// Whole clicks only, rounded down whatever the cap's scale. Cap 12.50 with ppe 4.00
			// gives 3 clicks and the listing stays. Cap 10.00 gives 2 clicks, below the threshold.
			long clicks = capAmount.divide(ppeAmount, 0, BigDecimal.ROUND_DOWN).longValue();
			
			if (clicks < CLICK_TRESHOLD && !notAdvertiser) {
				counter.belowTreshold++;
				notAdvertiser = true;

			}
			// The click count is stored even when it falls below the threshold.
			poi.setClicksRemained(clicks);
		}
		
		if (notAdvertiser) {
			poi.setNotAdvertiser();
		} else {
			// Only listings that pass every rule count as withBudget.
			counter.withBudget++;
		}
		return poi;
	}

	/**
	 * Per-chunk tallies that parseBudgetFile adds into one total for the whole run.
	 */
	private static class BudgetCounter implements Serializable {
		private static final long serialVersionUID = 2450853676149648769L;
		private int withBudget;
		private int withNoBudget;
		private int belowTreshold;
		private int notFound;
		private int allowedRefIdSum;
	}
	
	 
	/**
	 * Arguments in order: budget zip, listing index, ad index, budget index, reference id and an
	 * optional version that defaults to "na". Fewer than five arguments throw.
	 */
	public static void main(String[] args) throws Exception {
			parseBudgetFile(args[0], args[1], args[2],args[3], args[4], (args.length > 5 ? args[5] : "na"));
	}
	

}
