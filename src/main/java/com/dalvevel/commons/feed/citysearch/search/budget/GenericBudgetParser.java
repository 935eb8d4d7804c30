/*
 * Reads a zipped XML budget feed and writes Lucene indexes from it: one index at the given budget
 * path and three category indexes in sibling directories. parseBudgetFile streams each zip entry
 * line by line and cuts the location elements into batches wrapped in a fresh locations root. Each
 * batch is parsed with DOM, and each location goes through populateDetail, which sorts it into
 * counters and marks it as an advertiser or not. parse sends advertisers to the ad index and every
 * loaded listing with categories to storeCategories. The profile and the four indexers are static
 * fields that parseBudgetFile sets up before any parsing, and the helpers read them.
 */
package com.dalvevel.commons.feed.citysearch.search.budget;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.ParseUtils;
import com.dalvevel.commons.feed.citysearch.search.CSListingIndexer;
import com.dalvevel.commons.feed.citysearch.search.query.Profile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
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

/**
 * Parses a zipped budget feed made of <code>&lt;locations&gt;</code> with
 * <code>&lt;location&gt;</code> entries (has_cap_remaining attribute, id, ppe,
 * max_allowed_cap and reference_id children) and indexes the matching listings
 * and their categories.
 */
public class GenericBudgetParser {

  private static final Log logger = LogFactory.getLog(BudgetParser.class);

  /**
   * Reference ids are compared as exact strings. A location whose reference_id is "1" or "6" is
   * skipped before any counter changes.
   */
  protected static final String CS_REFERENCE_ID = "1";
  protected static final String SP_ALTERNATIVE =  "4";
  protected static final String SP_REFERENCE_ID = "6";
  
  private static final String MAX_CAP = "max_allowed_cap";
  /**
   * Compared with compareTo rather than equals, so a ppe of "0.00" counts as zero even though its
   * scale differs from this constant.
   */
  private static final BigDecimal ZERO = new BigDecimal(0);
  /**
   * A listing whose remaining cap buys fewer than this many whole clicks is treated as not an
   * advertiser.
   */
  private static final int CLICK_TRESHOLD = 3;

  /**
   * Created only on the first call. A later call with different index paths keeps using the
   * profile built from the first call's paths.
   */
  private static Profile profile;

  /**
   * Receives the ad documents and, at the end, the version document. It is reassigned on each call
   * to parseBudgetFile.
   */
  private static CSListingIndexer indexer;
  
  /**
   * Category documents of advertisers without an offer. storeCategories reads this static field
   * directly instead of taking it as a parameter.
   */
  private static CSListingIndexer categoryIndexer;
  
  /**
   * Category documents of advertisers that have an offer.
   */
  private static CSListingIndexer categoryOffersIndexer;
  
  /**
   * Category documents of every loaded listing that has categories, whether or not it is an
   * advertiser.
   */
  private static CSListingIndexer categoryAllIndexer;
  
  private GenericBudgetParser() {
    // Do nothing
  }
  
  
  /**
   * The loop over each zip entry skips lines until the opening locations tag. It then gathers
   * location lines into a buffer, parses the buffer as a batch once more than 2000 closing
   * location tags have been seen, and parses any remainder at the end of the entry. Counters from
   * all batches are summed and written as one version document. Any failure is logged with the
   * current entry name and rethrown as an IllegalStateException.
   */
  protected static void parseBudgetFile(String budgetFile, String indexPath, String adIndexPath, String budgetIndexPath, String version) {
    
    if (profile == null) {
      profile = new Profile();
      profile.setIndexPath(indexPath);
      profile.setAdIndexPath(adIndexPath);
    }
    
    BudgetCounter counter = new BudgetCounter();
    
    ZipInputStream zis = null;
    ZipEntry zipEntry =null;
    try {
      indexer = CSListingIndexer.newInstance(budgetIndexPath);
      // The category indexes are sibling directories of the budget index, under the budget path's
      // parent.
      String parentPath = new File(budgetIndexPath).getParent();
      new File(parentPath+"/cat_100").mkdirs();
      new File(parentPath+"/cat_offers_100").mkdirs();
      new File(parentPath+"/cat_offers_100_all").mkdirs();
      new File(parentPath+"/cat_100_all").mkdirs();
      categoryIndexer = CSListingIndexer.newInstance(parentPath+"/cat_100");
      categoryOffersIndexer = CSListingIndexer.newInstance(parentPath+"/cat_offers_100");
      categoryAllIndexer = CSListingIndexer.newInstance(parentPath+"/cat_100_all");

      zis = new ZipInputStream(new FileInputStream(budgetFile));
      // Each entry starts with fresh state, so it must contain its own opening locations tag to be
      // read.
      while ((zipEntry = zis.getNextEntry()) != null) {
    	  boolean startLocationsFound = false;
        // The reader is never closed, because closing it would close the zip stream. Reading stops
        // at the end of the current entry because ZipInputStream reports end of stream there.
        BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
        StringBuffer buffer =new StringBuffer();
        String line = null;
        int locationCounter=0;
        while ((line = reader.readLine())!=null){
        	if(!startLocationsFound){
        		int locationsIndex = line.indexOf("<locations ");
        		if(locationsIndex>-1){
        			// Drops the opening tag and its attributes. If the ">" is not on the same
        			// line, indexOf returns -1, substring(0) keeps the whole line, and the rest of
        			// the tag goes into the buffer.
        			line=line.substring(line.indexOf(">",locationsIndex)+1);
        			startLocationsFound=true;
        		}
        		else{
        			// Lines before the opening tag, such as an XML declaration, are dropped too.
        			continue;
        		}
        	}
        	// Text after the closing root tag on the same line is discarded; the batch code adds
        	// its own closing tag.
        	int locationsIndex = line.indexOf("</locations>");
        	if(locationsIndex>-1){
        		line=line.substring(0,locationsIndex);
        	}
        	// Only the first closing location tag on a line is counted, so a line holding several
        	// locations adds one to locationCounter.
        	int locationEnd = line.indexOf("</location>");
        	if(locationEnd>-1){
        		locationCounter++;
        		// The batch is flushed on the 2001st counted line. The length of "</location>" is
        		// 11, so the cut keeps the closing tag, and any text after it is carried into the
        		// next batch.
        		if(locationCounter>2000){
        			buffer.append(line.substring(0,locationEnd+11));
        			buffer.append("</locations>");
        			//parse locations
        			BudgetCounter temp = parse("<locations>"+buffer.toString(), indexer);
        			counter.withBudget = counter.withBudget + temp.withBudget;
        			counter.withNoBudget = counter.withNoBudget + temp.withNoBudget;
        			counter.belowTreshold = counter.belowTreshold + temp.belowTreshold;
        			counter.notFound = counter.notFound + temp.notFound;
        			buffer.delete(0, buffer.length());
        			if(line.length()>locationEnd+11){
        				buffer.append(line.substring(locationEnd+11));
        			}
        			locationCounter =0;
        		}
        		else{
        			buffer.append(line);
        		}
        	}
        	else{
        		buffer.append(line);
        	}
        }
        
        // After the last line, leftovers are parsed only if they contain "<location " with a
        // trailing space. An attribute-less "<location>" alone would not trigger this.
        if(buffer.length()>-1 && buffer.toString().indexOf("<location ")>-1){
        	buffer.append("</locations>");
        	//parse location
        	BudgetCounter temp = parse("<locations>"+buffer.toString(), indexer);
			counter.withBudget = counter.withBudget + temp.withBudget;
			counter.withNoBudget = counter.withNoBudget + temp.withNoBudget;
			counter.belowTreshold = counter.belowTreshold + temp.belowTreshold;
			counter.notFound = counter.notFound + temp.notFound;
        }
        
        zis.closeEntry();
      }
      
      zis.close();
      // Written only after every entry is read, so the stored totals cover the whole file.
      indexer.index(createBudgetVersionDocument(counter, version));
      
      indexer.close();
      categoryIndexer.close();
      categoryOffersIndexer.close();
      categoryAllIndexer.close();
      
      logger.info("Done. Extarcted and Indexed " + counter.withBudget
          + " CS Listings with budget and " + counter.withNoBudget
          + " CSListings with no budget and below treshold " + counter.belowTreshold
          + " Not Found " + counter.notFound
          );
      System.out.println("wbdg:" +counter.withBudget+" wobdg:" +counter.withNoBudget);
    } catch (Exception ex) {
      logger.error("Error parsing out cs budget data " + (zipEntry!=null ? zipEntry.getName(): ""), ex);
      throw new IllegalStateException(ex);
    } finally {
      // After a failure too, the zip stream and the writers are closed, so their files and index
      // write locks are released. Closing them a second time does nothing.
      try { if (zis != null) zis.close(); } catch (Exception ignore) {}
      for (CSListingIndexer i : new CSListingIndexer[] { indexer, categoryIndexer, categoryOffersIndexer, categoryAllIndexer }) {
        try { if (i != null) i.close(); } catch (Exception ignore) {}
      }
    }
  }
  
  /**
   * Builds a DOM from one batch with DOCTYPE declarations rejected. A batch that contains one
   * fails to parse, and the exception reaches parseBudgetFile.
   */
  private static BudgetCounter parse(String text, CSListingIndexer indexer) throws Exception{
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // no DOCTYPE or external entities in the feed
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    dbf.setExpandEntityReferences(false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.parse(new InputSource(new StringReader(text)));
    // Merges adjacent text nodes so that child values are read as single strings.
    doc.getDocumentElement().normalize();
    return parse(doc, indexer);
  }

  private static BudgetCounter parse(Document doc, CSListingIndexer indexer){
    BudgetCounter counter = new BudgetCounter();
    // Matches location elements at any depth, in document order.
    NodeList list = doc.getDocumentElement().getElementsByTagName("location");
    if ((list == null) || (list.getLength() == 0)) {
      return counter;
    }
    int n = list.getLength();
    for (int i = 0; i < n; i++) {
      Element location = (Element) list.item(i);
      CSListing poi = populateDetail(location, counter);
      if(poi!=null){
        // Only advertisers reach the ad index, but every loaded listing goes on to
        // storeCategories.
        if(!poi.isNotAdvertiser()){
          index(poi,indexer);
        }
        storeCategories(poi);
      }
    }
    return counter;
  }
  
  /**
   * An advertiser with an offer goes to the offers index, any other advertiser to the plain
   * category index, and every listing goes to the all-listings index. Listings with no categories,
   * or whose document comes back null, are not written anywhere.
   */
  private static void storeCategories(CSListing poi) {
    if(poi.categories().isEmpty()){
      return;
    }
    org.apache.lucene.document.Document doc = CSListingDocumentFactory.createCategoryDocument(poi);
    if(doc == null){
      return;
    }
    if(!poi.isNotAdvertiser()){
      if(poi.getOffer() != null){
        categoryOffersIndexer.index(doc);
      }else{
        categoryIndexer.index(doc);
      }
    }
    categoryAllIndexer.index(doc);
  }
  
  private static void index(CSListing poi, CSListingIndexer indexer){
    indexer.index(CSListingDocumentFactory.createAdDocument(poi));
  }

  /**
   * Returns null for skipped reference ids or unknown listings; otherwise returns the loaded
   * listing, marked as not an advertiser if it has no budget. Example: has_cap_remaining "true",
   * ppe "0.50" and cap "1.20" give 1.20/0.50 = 2.4, or 2 clicks, which is counted as below
   * threshold. A cap of "1.50" gives 3 clicks, which is counted as with budget.
   */
  private static CSListing populateDetail(Element location, BudgetCounter counter) {
    boolean notAdvertiser = false;

    String refId = ParseUtils.getChildValueByName(location, "reference_id");
    if (CS_REFERENCE_ID.equals(refId) || SP_REFERENCE_ID.equals(refId)) {
      return null;
    }

    // Boolean.valueOf gives true only for "true", ignoring case. A missing attribute (null) or any
    // other text means no budget.
    boolean hasBudget = Boolean.valueOf(ParseUtils.getAttributeValue(location, "has_cap_remaining"));
    if (!hasBudget) {
      counter.withNoBudget++;
      notAdvertiser = true;
    }

    String listingid = ParseUtils.getChildValueByName(location, "id");

    // A listing with no budget that also fails to load is counted in both withNoBudget and
    // notFound.
    CSListing poi = profile.loadProfile(listingid);
    if (poi == null) {
      counter.notFound++;
      return null; // listing has no item for this unique id
    }

    poi.setReferenceId(refId);

    String ppe = ParseUtils.getChildValueByName(location, "ppe");
    // A missing ppe makes parseDouble throw, which fails the whole run.
    poi.setPpe(Double.parseDouble(ppe));

    String cap = ParseUtils.getChildValueByName(location, MAX_CAP);
    
    BigDecimal ppeAmount = new BigDecimal(ppe);
    
    // The notAdvertiser check keeps a no-budget listing from being counted twice. Because a zero
    // ppe marks the listing here, the division below never divides by zero.
    if (ppeAmount.compareTo(ZERO) == 0 && !notAdvertiser) {
      counter.withNoBudget++;
      notAdvertiser = true;
    }
    
    if(!notAdvertiser){
      BigDecimal capAmount = new BigDecimal(cap);
      // Whole clicks only, rounded down whatever the cap's scale: cap "5" or "5.0" with ppe "2"
      // gives 2 clicks, which is below the threshold.
      long clicks =  capAmount.divide(ppeAmount, 0, BigDecimal.ROUND_DOWN).longValue();
      if (clicks < CLICK_TRESHOLD && !notAdvertiser) {
        counter.belowTreshold++;
        notAdvertiser = true;
      }
      // Stored even when below the threshold, so those listings still carry their click count.
      poi.setClicksRemained(clicks);
    }
    
    if (notAdvertiser) {
      poi.setNotAdvertiser();
    }else{
      counter.withBudget++;
    }
    
    return poi;
  }
  
  /**
   * Stores a marker field with the value "info", the version string and the summary text. The
   * summary uses NOT_ANALYZED, so it is indexed as a single term.
   */
  public static org.apache.lucene.document.Document createBudgetVersionDocument(BudgetCounter counter, String version) {
    org.apache.lucene.document.Document document = new org.apache.lucene.document.Document();
    document.add(new Field("BudgetInfoDocument", "info", Field.Store.YES, Field.Index.ANALYZED));
    document.add(new Field("BudgetVersion", version, Field.Store.YES, Field.Index.ANALYZED));
    String info =  "Extarcted and Indexed " + counter.withBudget
    + " CS Listings with budget and " + counter.withNoBudget
    + " CSListings with no budget and below treshold " + counter.belowTreshold
    + " Not Found " + counter.notFound
    ;
    document.add(new Field("BudgetInfo", info, Field.Store.YES, Field.Index.NOT_ANALYZED));
    return document;
  }

  /**
   * Counts for one batch, summed by parseBudgetFile. One location can raise more than one counter.
   */
  private static class BudgetCounter {
    private int withBudget;
    private int withNoBudget;
    private int belowTreshold;
    private int notFound;
  }

  /**
   * The arguments are, in order: budget zip file, index path, ad index path, budget index path and
   * version.
   */
  public static void main(String[] args) throws Exception {
    GenericBudgetParser.parseBudgetFile(args[0], args[1], args[2], args[3], args[4]);
  }
}
