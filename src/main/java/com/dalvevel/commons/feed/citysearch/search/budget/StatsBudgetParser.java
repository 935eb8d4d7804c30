/*
 * Reads each entry of a zipped budget feed line by line, splits the text between the locations
 * tags into chunks of location elements, and parses each chunk into a DOM. Every location whose
 * listing is found through the shared Profile gets its reference id, ppe and cap, plus remaining
 * clicks when it has budget. It is then written as one row of budgets.csv, whether or not it still
 * counts as an advertiser. Counts per chunk are summed and only logged. The static writer must be
 * opened by parseBudgetFile before any chunk is parsed, since index writes to it directly.
 */
package com.dalvevel.commons.feed.citysearch.search.budget;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.Category;
import com.dalvevel.commons.feed.citysearch.ParseUtils;
import com.dalvevel.commons.feed.citysearch.search.query.Profile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses a zipped city search budget feed and writes the budget of each known
 * listing to budgets.csv.
 */
public class StatsBudgetParser {
	/**
	 * log
	 */
	private static final Log logger = LogFactory.getLog( BudgetParser.class );
	
	/**
	 * Child element read twice per location: once for the listing's max cap and once for the click
	 * division.
	 */
	private static final String MAX_CAP = "max_allowed_cap";
	
	/**
	 * Compared with compareTo, which ignores scale, so a ppe of "0", "0.0" or "0.00" counts as
	 * zero.
	 */
	private static final BigDecimal ZERO = new BigDecimal(0);
	
	/**
	 * Fewer than 3 whole clicks left marks the listing as below threshold, but it is still written
	 * to the CSV.
	 */
	private static final int CLICK_TRESHOLD = 3;
	
	/**
	 * Opened again by each call of parseBudgetFile and used by index for every row.
	 */
	private static PrintWriter writer;
	
	/**
	 * Created on the first call only, so the index paths of that call stay in use for the rest of
	 * the JVM.
	 */
	private static Profile profile;
	
	private StatsBudgetParser () {
	}
	
	/**
	 * Any failure is logged with the current entry name and rethrown as IllegalStateException.
	 */
	protected static void parseBudgetFile( final String budgetFile,
			final String indexPath, final String adIndexPath ) {

		if (profile == null) {
			profile = new Profile();
			profile.setIndexPath(indexPath);
			profile.setAdIndexPath(adIndexPath);
		}
		
		final BudgetCounter counter = new BudgetCounter();
		
		ZipEntry zipEntry = null;
		ZipInputStream zis = null;
		try {
			// The file is created in the working directory and replaced on every run, and the
			// header matches the column order written by index.
			writer = new PrintWriter(new FileWriter("budgets.csv"));
			writer.println("name,city,zip,state,parentcategory,category,cap,ppe");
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
					
					final int locationEnd = line.indexOf( "</location>" );
					if ( locationEnd > -1 ) {
						// Only the first closing tag on a line is counted, and the counter passes
						// 2000 on the 2001st such line, whose location up to its 11-character
						// closing tag ends the chunk.
						if ( ++locationCounter > 2000 ) {
							buffer.append( line.substring( 0, locationEnd + 11 ) );
							buffer.append( "</locations>" );
							
							final BudgetCounter temp = parse( "<locations>" + buffer.toString() );
							counter.withBudget += temp.withBudget;
							counter.withNoBudget += temp.withNoBudget;
							counter.belowTreshold += temp.belowTreshold;
							counter.notFound += temp.notFound;
							
							buffer.delete( 0, buffer.length() );
							// Text after the closing tag on the same line begins the next chunk.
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
				// The remainder is parsed only if it holds a location start tag, so an entry with
				// no locations adds nothing.
				if (buffer.length() > -1 && buffer.toString().indexOf("<location ") > -1) {
					buffer.append( "</locations>" );
					
					final BudgetCounter temp = parse( "<locations>" + buffer.toString() );
					counter.withBudget += temp.withBudget;
					counter.withNoBudget += temp.withNoBudget;
					counter.belowTreshold += temp.belowTreshold;
					counter.notFound += temp.notFound;
				}
				zis.closeEntry();
			}

			zis.close();

			writer.close();
			
			logger.info( "Done. Extarcted and Indexed " + counter.withBudget + " CS Listings with budget and "
					+ counter.withNoBudget + " CSListings with no budget and below treshold " + counter.belowTreshold 
					+ " Not Found " + counter.notFound);
			
			System.out.println( "wbdg:" + counter.withBudget +" wobdg:" + counter.withNoBudget);

		} catch ( final Exception ex ) {
			logger.error( "Error parsing out cs budget data " + 
					(zipEntry != null ? zipEntry.getName() : ""), ex );
			throw new IllegalStateException(ex);
			
		} finally {
			// After a failure too, the zip stream and the CSV file are closed, so the rows written
			// so far reach the file.
			try { if (zis != null) zis.close(); } catch (Exception ignore) {}
			if (writer != null) writer.close();
		}
		
	}

	/**
	 * Parses a chunk of budget XML
	 * 
	 * @throws Exception
	 */
	private static BudgetCounter parse( final String text )
			throws Exception {
		
		// A new parser is built for each chunk, and each chunk is a complete document wrapped in a
		// locations tag.
		final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db = dbFactory.newDocumentBuilder();
		final Document doc = db.parse( new InputSource( new StringReader(
				text ) ) );

		doc.getDocumentElement().normalize();

		return parse( doc );
	}

	/**
	 * Parse city searh budget document
	 */
	private static BudgetCounter parse( final Document doc ) {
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
			// Every found listing gets a row, including those marked not advertisers, and only
			// unknown ids are skipped.
			if (poi != null) {
				index(poi);
			}
		}

		return counter;
	}

	/**
	 * Each row holds name, city, zip, state, parent category, category, cap and ppe. Text values
	 * are wrapped in quotes, and inner quotes are doubled.
	 */
	private static void index( final CSListing poi ) {
		// Zip and state go inside quotes as they come, and cap and ppe are written unquoted as
		// Java doubles, so a cap of 5 prints as 5.0; a null name prints as "null".
		final StringBuffer buffer = new StringBuffer();
		buffer.append("\"");
		buffer.append(String.valueOf(poi.getName()).replace("\"", "\"\""));
		buffer.append("\",");
		buffer.append("\"");
		buffer.append(String.valueOf(poi.getAddress().getCity()).replace("\"", "\"\""));
		buffer.append("\",");
		buffer.append("\"");
		buffer.append(poi.getAddress().getZip());
		buffer.append("\",");
		buffer.append("\"");
		buffer.append(poi.getAddress().getState());
		buffer.append("\",");
		
		final Category c = getCategory(poi);
		// A missing category or a category without a parent prints as NA.
		final String parent = (c != null && c.getParent() != null ? c.getParent().getName() : "NA");
		final String category = (c == null ? "NA" : c.getName());
		buffer.append("\"");
		buffer.append(String.valueOf(parent).replace("\"", "\"\""));
		buffer.append("\",");
		buffer.append("\"");
		buffer.append(String.valueOf(category).replace("\"", "\"\""));
		buffer.append("\",");
		buffer.append(poi.getMaxCap());
		buffer.append(",");
		buffer.append(poi.getPpe());
		writer.println(buffer.toString());
	}

	/**
	 * Returns the first category that is not a payment one, in the order categories() gives, or
	 * null when there are none or all are payment ones.
	 */
	private static Category getCategory( final CSListing poi ) {
		if (poi.categories().isEmpty()) {
			return null;
		}

		for (final Category c : poi.categories()) {
			if (c.isPayment()) {
				continue;
			}
			return c;
		}
		return null;
	}

	/**
	 * Each found listing lands in exactly one of withBudget, withNoBudget or belowTreshold; an
	 * unknown id counts as notFound and may already have counted as withNoBudget.
	 */
	private static CSListing populateDetail( final Element location, final BudgetCounter counter ) {
		boolean notAdvertiser = false;
		
		final String refId = ParseUtils.getChildValueByName( location, "reference_id" );

		// Boolean.valueOf is true only for "true" in any case, so a missing or different value
		// means no budget.
		final boolean hasBudget = Boolean.valueOf( ParseUtils.getAttributeValue( location, "has_cap_remaining" ) );
		if ( !hasBudget ) {
			counter.withNoBudget++;
			notAdvertiser = true;
		}
		
		final String listingid = ParseUtils.getChildValueByName( location, "id" );

		final CSListing poi = profile.loadProfile( listingid );
		if ( poi == null ) {
			counter.notFound++;
			return null;
		}
		poi.setReferenceId(refId);
		final String ppe = ParseUtils.getChildValueByName( location, "ppe" );
		poi.setPpe(Double.parseDouble(ppe));
		String maxCap = ParseUtils.getChildValueByName( location, MAX_CAP );
		// The cap is parsed for every found listing, so a missing or non-numeric cap fails the run
		// even for listings without budget.
		poi.setMaxCap(Double.parseDouble(maxCap));
		final String cap = ParseUtils.getChildValueByName( location, MAX_CAP );
		final BigDecimal ppeAmount = new BigDecimal(ppe);
		// Excluding zero here keeps the division below from ever having a zero divisor for
		// listings still counted as advertisers.
		if ( ppeAmount.compareTo(ZERO) == 0 && !notAdvertiser) {
			counter.withNoBudget++;
			notAdvertiser = true;
		}
		
		if ( !notAdvertiser) {
			final BigDecimal capAmount = new BigDecimal(cap);
			// Whole clicks only, rounded down whatever the cap's scale: cap "5" or "5.0" with ppe
			// "2" gives 2 clicks.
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
	
	private static class BudgetCounter {

		private int withBudget;
		
		private int withNoBudget;
		
		private int belowTreshold;
		
		private int notFound;
		
	}

	/**
	 * Arguments in order are the budget zip, listing index path and ad index path; fewer than
	 * three throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(final String[] args) throws Exception {
		parseBudgetFile(args[0], args[1], args[2]);
	}
}
