/*
 * Reads each entry of a zipped budget feed line by line, splits the text between the locations
 * tags into chunks of location elements, and parses each chunk into a small DOM. For every
 * location, the listing is loaded through a shared Profile and given its reference id, ppe and
 * remaining clicks. It is marked as not an advertiser when it lacks budget or clicks. Advertisers
 * go to the budget index as ad documents and, when they have categories, to one of two category
 * indexes chosen by whether they carry an offer. Per-chunk counts are summed and stored at the end
 * as one info document with the feed version.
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
 * Parses a zipped city search budget feed and indexes the listings that still have
 * budget as advertisers. Listings without budget or below the click threshold are
 * marked as not advertisers.
 */
public class InhouseBudgetParser {
	/**
	 * log
	 */
	private static final Log logger = LogFactory.getLog( InhouseBudgetParser.class );
	
	/**
	 * Child element of a location holding the spend cap that is divided by the ppe to get the
	 * remaining clicks.
	 */
	private static final String MAX_CAP = "max_allowed_cap";
	
	/**
	 * A ppe at or below this counts as no budget, which also keeps the click division away from a
	 * zero divisor.
	 */
	private static final double VIRTUAL_ZERO = .1;
	
	/**
	 * Listings with fewer than this many whole clicks left are marked as not advertisers and
	 * counted as below threshold, so 3 clicks pass and 2 do not.
	 */
	private static final int CLICK_TRESHOLD = 3;
	
	/**
	 * Created on the first call only, so the index paths given then stay in use for later calls in
	 * the same JVM.
	 */
	private static Profile profile;

	private static TwitterLocalSearch twitterLocalSearch;
	
	/**
	 * Writer for the budget index, which parse receives as a parameter, while storeCategories
	 * reads the two category writers straight from their fields, so all three must be opened
	 * before any chunk is parsed.
	 */
	private static CSListingIndexer indexer;
	
	/**
	 * Sibling directories of the budget index, created if missing, hold category documents of
	 * advertisers without and with an offer.
	 */
	private static CSListingIndexer categoryIndexer;
	
	private static CSListingIndexer categoryOffersIndexer;

	private InhouseBudgetParser () {
	}
	
	/**
	 * Arguments are the zip feed, the listing and ad index paths used to look up listings, the
	 * budget index directory, and the version stored in the info document; any failure is logged
	 * with the current entry name and rethrown as IllegalStateException.
	 */
	protected static void parseBudgetFile( final String budgetFile,
			final String indexPath, final String adIndexPath, final String budgetIndexPath, final String version ) {

		if (profile == null) {
			profile = new Profile();
			profile.setIndexPath(indexPath);
			profile.setAdIndexPath(adIndexPath);
		}
		if (twitterLocalSearch == null)
		{
			twitterLocalSearch = new TwitterLocalSearch();
			twitterLocalSearch.setProfile( profile );
		}
		
		// Running totals across all entries and chunks; each chunk returns its own counter, which
		// is added in.
		final BudgetCounter counter = new BudgetCounter();
		
		ZipEntry zipEntry = null;
		ZipInputStream zis = null;
		try {
			indexer = CSListingIndexer.newInstance(budgetIndexPath);
			// budgetIndexPath needs a parent directory component, since getParent returns null
			// otherwise and the category paths would then start with "null/".
			final String parent = new File(budgetIndexPath).getParent();
			new File(parent + "/cat_inhouse").mkdirs();
			categoryIndexer = CSListingIndexer.newInstance(parent + "/cat_inhouse");
			new File(parent + "/cat_inhouse_offers").mkdirs();
			categoryOffersIndexer = CSListingIndexer.newInstance(parent + "/cat_inhouse_offers");
			zis = new ZipInputStream( new FileInputStream( budgetFile ) );
			while ( ( zipEntry = zis.getNextEntry() ) != null ) {
				boolean startLocationsFound = false;
				// The reader is never closed here, because closing it would close the zip stream
				// and end the entry loop.
				final BufferedReader reader = new BufferedReader( new InputStreamReader( zis ) );
				final StringBuffer buffer = new StringBuffer();
				String line = null;
				int locationCounter = 0;
				int locationsIndex;
				// locations are parsed in chunks of 2000 to keep the DOM small
				while ( ( line = reader.readLine() ) != null ) {	
					if ( !startLocationsFound ) {
						locationsIndex = line.indexOf( "<locations " );
						if ( locationsIndex > -1 ) {
							// The opening tag and its attributes are cut off, and each chunk is
							// later wrapped in a bare locations tag instead.
							line = line.substring( line.indexOf( ">", locationsIndex ) + 1 );
							startLocationsFound = true;
						}
						else {
							// Lines before the opening tag, such as an XML declaration, are dropped.
							continue;
						}
					}
					
					// The feed's own closing tag is dropped so it is not doubled with the one
					// added to every chunk.
					locationsIndex = line.indexOf( "</locations>" );
					if ( locationsIndex > -1 ) {
						line = line.substring( 0, locationsIndex );
					}
					
					// Only the first closing tag on a line is found, so a line holding several
					// locations counts once toward the chunk size.
					final int locationEnd = line.indexOf( "</location>" );
					if ( locationEnd > -1 ) {
						// The counter passes 2000 on the 2001st line holding a closing tag, and
						// that line, up to and including its 11-character closing tag, ends the
						// chunk.
						if ( ++locationCounter > 2000 ) {
							buffer.append( line.substring( 0, locationEnd + 11 ) );
							buffer.append( "</locations>" );
							
							final BudgetCounter temp = parse( "<locations>" + buffer.toString(), indexer );
							counter.withBudget += temp.withBudget;
							counter.withNoBudget += temp.withNoBudget;
							counter.belowTreshold += temp.belowTreshold;
							counter.notFound += temp.notFound;
							
							buffer.delete( 0, buffer.length() );
							// Text after the closing tag on the same line, such as the start of
							// the next location, begins the next chunk.
							if ( line.length() > locationEnd + 11 ) {
								buffer.append( line.substring( locationEnd + 11 ) );
							}
							
							locationCounter = 0;
						}
						else {
							buffer.append( line );
						}
					}
					else {
						buffer.append( line );
					}
				}
				// What remains after the last full chunk is parsed only if it holds a location
				// start tag, so an entry with no locations adds nothing.
				if (buffer.length() > -1 && buffer.toString().indexOf("<location ") > -1) {
					buffer.append( "</locations>" );
					
					final BudgetCounter temp = parse( "<locations>" + buffer.toString(), indexer );
					counter.withBudget += temp.withBudget;
					counter.withNoBudget += temp.withNoBudget;
					counter.belowTreshold += temp.belowTreshold;
					counter.notFound += temp.notFound;
				}
				zis.closeEntry();
			}

			zis.close();

			// Written after all entries, so the info document carries the totals for the whole
			// feed.
			indexer.index(createBudgetVersionDocument(counter, version));

			indexer.close();
			
			categoryIndexer.close();
			categoryOffersIndexer.close();
			
			logger.info( "Done. Extarcted and Indexed " + counter.withBudget + " CS Listings with budget and "
					+ counter.withNoBudget + " CSListings with no budget and below treshold " + counter.belowTreshold 
					+ " Not Found " + counter.notFound);
			
			System.out.println( "wbdg:" + counter.withBudget +" wobdg:" + counter.withNoBudget);

		} catch ( final Exception ex ) {
			logger.error( "Error parsing out cs budget data " + 
					(zipEntry != null ? zipEntry.getName() : ""), ex );
			// The run stops at the first bad chunk, and the info document is then not written.
			throw new IllegalStateException(ex);
			
		} finally {
			// After a failure too, the zip stream and the writers are closed, so their files and
			// index write locks are released. Closing them a second time does nothing.
			try { if (zis != null) zis.close(); } catch (Exception ignore) {}
			for (CSListingIndexer i : new CSListingIndexer[] { indexer, categoryIndexer, categoryOffersIndexer }) {
				try { if (i != null) i.close(); } catch (Exception ignore) {}
			}
		}
		
	}

	/**
	 * Parses a chunk of budget XML
	 * 
	 * @throws Exception
	 */
	private static BudgetCounter parse( final String text, final CSListingIndexer indexer )
			throws Exception {
		
		// A new parser is built for each chunk, and each chunk is a complete document wrapped in a
		// locations tag by parseBudgetFile.
		final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db = dbFactory.newDocumentBuilder();
		final Document doc = db.parse( new InputSource( new StringReader(
				text ) ) );

		// Merges adjacent text nodes so that each child element's text sits in a single node.
		doc.getDocumentElement().normalize();

		return parse( doc, indexer );
	}

	/**
	 * Parse city searh budget document
	 */
	private static BudgetCounter parse( final Document doc, final CSListingIndexer indexer ) {
		final BudgetCounter counter = new BudgetCounter();
		
		// Finds location elements at any depth in document order; an empty chunk returns a zero
		// counter.
		final NodeList list = doc.getDocumentElement().getElementsByTagName("location");
		if ( list == null || list.getLength() == 0 ) {
			return counter;
		}

		final int n = list.getLength();
		for ( int i = 0; i < n; ++i ) {
			final Element location = ( Element ) list.item(i);
			final CSListing poi = populateDetail( location, counter );
			// Listings unknown to the profile are skipped, while non-advertisers still reach
			// storeCategories, which writes nothing for them.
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
	 * An advertiser with categories gets one category document, placed in the offers index when it
	 * carries an offer and in the plain category index otherwise; a null category document writes
	 * nothing.
	 */
	private static void storeCategories( final CSListing poi ) {
		if (poi.categories().isEmpty()) {
			return;
		}

		final org.apache.lucene.document.Document category = CSListingDocumentFactory.createCategoryDocument( poi );
		if (category == null) {
			return;
		}

		if (!poi.isNotAdvertiser()) {
			if (poi.getOffer() != null) {
				categoryOffersIndexer.index(category);
			}
			else {
				categoryIndexer.index(category);
			}
		}
	}

	/**
	 * Called only for advertisers, so the budget index holds no listing marked as not an
	 * advertiser.
	 */
	private static void index( final CSListing poi, final CSListingIndexer indexer ) {
		indexer.index( CSListingDocumentFactory.createAdDocument( poi ) );
	}

	/**
	 * Each found listing lands in exactly one of withBudget, withNoBudget or belowTreshold,
	 * checked in this order: no cap remaining, ppe too low, then too few clicks. An unknown id
	 * counts as notFound and may already have counted as withNoBudget.
	 */
	private static CSListing populateDetail( final Element location, final BudgetCounter counter ) {
		boolean notAdvertiser = false;
		
		// Boolean.valueOf is true only for "true" in any case, so a missing or different value
		// means no budget.
		final boolean hasBudget = Boolean.valueOf( ParseUtils.getAttributeValue( location, "has_cap_remaining" ) );
		if ( !hasBudget ) {
			counter.withNoBudget++;
			notAdvertiser = true;
		}
		
		final String refId = ParseUtils.getChildValueByName( location, "reference_id" );
		
		final String listingid = ParseUtils.getChildValueByName( location, "id" );

		// Returns null for an unknown id, and the caller then skips the location.
		final CSListing poi = profile.loadProfile( listingid );
		if ( poi == null ) {
			counter.notFound++;
			return null;
		}
		poi.setReferenceId(refId);
		final String ppe = ParseUtils.getChildValueByName( location, "ppe" );
		// A missing or non-numeric ppe throws and ends the whole run through the catch in
		// parseBudgetFile.
		poi.setPpe(Double.parseDouble(ppe));
		
		// The notAdvertiser check keeps a listing already counted for having no cap from being
		// counted twice. Example: ppe 0.05 with cap remaining is counted here.
		if ( poi.getPpe() <= VIRTUAL_ZERO && !notAdvertiser) {
			counter.withNoBudget++;
			notAdvertiser = true;
		}
		
		if ( !notAdvertiser) {
			final String cap = ParseUtils.getChildValueByName( location, MAX_CAP );
			// Both amounts are read from the feed text as BigDecimal, so the division works on
			// exact decimals and not on the double stored in the listing.
			final BigDecimal ppeAmount = new BigDecimal(ppe);
			final BigDecimal capAmount = new BigDecimal(cap);
			// Whole clicks only, rounded down whatever the cap's scale. Example: cap "5.00" / ppe
			// "2.00" and cap "8" / ppe "3" both give 2 clicks, which is below the threshold.
			final long clicks = capAmount.divide(ppeAmount, 0, BigDecimal.ROUND_DOWN).longValue();
			if ( clicks < CLICK_TRESHOLD && !notAdvertiser) {
				counter.belowTreshold++;
				notAdvertiser = true;
			}
			// Set for advertisers and below-threshold listings alike, while no-budget listings
			// skip this step.
			poi.setClicksRemained(clicks);
		}
		
		if (notAdvertiser)
		{
			poi.setNotAdvertiser();
		}
		else
		{
			counter.withBudget++;
		}
		
		return poi;
	}
	
	/**
	 * The marker field BudgetInfoDocument=info sets this document apart from listing documents;
	 * the version is analyzed, and the summary text is stored unanalyzed as one term.
	 */
	public static org.apache.lucene.document.Document createBudgetVersionDocument(final BudgetCounter counter, final String version) {
		final org.apache.lucene.document.Document document = new org.apache.lucene.document.Document();
		document.add(new Field("BudgetInfoDocument", "info", Field.Store.YES, Field.Index.ANALYZED));
		document.add(new Field("BudgetVersion", version, Field.Store.YES, Field.Index.ANALYZED));
		
		final String info = "Extarcted and Indexed " + counter.withBudget + " CS Listings with budget and "
			+ counter.withNoBudget + " CSListings with no budget and below treshold " + counter.belowTreshold 
			+ " Not Found " + counter.notFound;
		document.add(new Field("BudgetInfo", info, Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		return document;
	}
	
	/**
	 * Tallies for one chunk or one run, read and added directly by the enclosing class.
	 */
	private static class BudgetCounter {

		private int withBudget;
		
		private int withNoBudget;
		
		private int belowTreshold;
		
		private int notFound;
		
	}

	/**
	 * Arguments in order are the budget zip, listing index path, ad index path, budget index path
	 * and version; fewer than five throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(final String[] args) throws Exception {
		parseBudgetFile(args[0], args[1], args[2], args[3], args[4]);
	}
}
