package com.dalvevel.commons.feed.citysearch.search.budget;

import com.dalvevel.commons.feed.citysearch.CSListing;
import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.testutil.Sample;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import junit.framework.TestCase;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * The budget parsers on the sample feed (run by Sample), and on a feed of edge cases.
 */
public class BudgetParsersTest extends TestCase {

	/** the listing ids of an index, and its budget info line under the key "info" */
	private static Set<String> ids(String index) throws Exception {
		Set<String> ids = new TreeSet<String>();
		IndexReader reader = IndexReader.open(new NIOFSDirectory(new File(index)));
		for (int i = 0; i < reader.maxDoc(); i++) {
			Document d = reader.document(i);
			ids.add(d.get("listingid") != null ? d.get("listingid") : d.get("BudgetVersion") + ": " + d.get("BudgetInfo"));
		}
		reader.close();
		return ids;
	}

	private static Set<String> set(String... values) {
		return new TreeSet<String>(java.util.Arrays.asList(values));
	}

	public void testAdAndCategoryIndexes() throws Exception {
		String s = Sample.dir();
		assertEquals(set("2211001", "3120001", "4771487", "v1: Extarcted and Indexed 3 CS Listings with budget and 3 "
				+ "CSListings with no budget and below treshold 1 Not Found 1"), ids(s + "/cs"));
		assertEquals(set("2211001", "4771487"), ids(s + "/cat_1"));
		assertEquals(set("3120001"), ids(s + "/cat_offers_1"));
		assertEquals(set("11278741", "2211001", "2211002", "3120001", "3120003", "4771487"), ids(s + "/cat_1_all"));
		assertEquals(set("5550001", "5550002", "v1: Extarcted and Indexed 2 CS Listings with budget and 2 "
				+ "CSListings with no budget and below treshold 0 Not Found 0"), ids(s + "/sp"));
		assertEquals(set("5550002"), ids(s + "/cat_offers_6"));
		// the generic feed leaves out reference ids 1 and 6, and keeps 4 and 100
		assertEquals(set("3120007", "6610001", "6610002", "v1: Extarcted and Indexed 3 CS Listings with budget and 1 "
				+ "CSListings with no budget and below treshold 1 Not Found 0"), ids(s + "/generic"));
		assertEquals(set("3120007", "6610001", "6610002"), ids(s + "/cat_100"));
		assertEquals(9, ids(s + "/inhouse").size());
		assertEquals(set("3120001", "5550002"), ids(s + "/cat_inhouse_offers"));

		// the ad document carries the budget values
		IndexReader reader = IndexReader.open(new NIOFSDirectory(new File(s + "/cs")));
		for (int i = 0; i < reader.maxDoc(); i++) {
			if ("4771487".equals(reader.document(i).get("listingid"))) {
				CSListing poi = CSListingDocumentFactory.createCSListing(reader.document(i), "9001");
				assertEquals("1", poi.getReferenceId());
				assertEquals(1.5, poi.getPpe());
				assertEquals(20, poi.getClicksRemained());
				assertEquals("Upper Crust Pizza", poi.getName());
			}
		}
		reader.close();
	}

	public void testStatsReport() throws Exception {
		String s = Sample.dir();
		StatsBudgetParser.main(new String[] { s + "/budget.zip", s + "/main", s + "/ads" });
		List<String> lines = Files.readAllLines(new File("budgets.csv").toPath(), StandardCharsets.UTF_8);
		assertEquals("name,city,zip,state,parentcategory,category,cap,ppe", lines.get(0));
		assertEquals(14, lines.size());
		assertTrue(lines.contains("\"Upper Crust Pizza\",\"Boston\",\"02114\",\"MA\",\"Restaurants\",\"Pizza\",30.0,1.5"));
	}

	private static String location(String hasCap, String id, String ref, String ppe, String cap) {
		return "<location" + (hasCap == null ? "" : " has_cap_remaining=\"" + hasCap + "\"") + "><id>" + id
				+ "</id><reference_id>" + ref + "</reference_id><ppe>" + ppe + "</ppe><max_allowed_cap>" + cap
				+ "</max_allowed_cap></location>\n";
	}

	/**
	 * Virtual zero, the click threshold, each parser's rounding mode and the reference id filter.
	 */
	public void testThresholdsAndRounding() throws Exception {
		String s = Sample.dir();
		// an XML declaration on its own line comes before the opening tag
		String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<locations version=\"edge\">\n" + location("true", "4771487", "7", "0.10", "10")
				+ location("true", "11278741", "7", "4.00", "12.50") + location("true", "3120010", "7", "4.00", "10.00")
				+ location("TRUE", "35886798", "7", "1", "3.00") + location("true", "3120001", "8", "0", "10")
				+ location(null, "3120002", "7", "1.00", "10.00") + location("true", "3120003", "7", "2", "5")
				+ "</locations>\n";
		String zip = s + "/edge.zip";
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("edge.xml"));
		out.write(feed.getBytes(StandardCharsets.UTF_8));
		out.close();

		// ppe 0.10 is no budget; 12.50/4.00 rounds half down to 3.12, 3 clicks; 10.00/4.00 and 5/2
		// give 2 clicks; reference id 8 is left out
		BudgetParser.main(new String[] { zip, s + "/main", s + "/ads", s + "/edge/cs7", "7", "e1" });
		assertEquals(set("11278741", "35886798", "e1: Extarcted and Indexed 2 CS Listings with budget and 2 "
				+ "CSListings with no budget and below treshold 2 Not Found 0"), ids(s + "/edge/cs7"));

		// the generic parser has no virtual zero and treats only a zero ppe as no budget
		GenericBudgetParser.main(new String[] { zip, s + "/main", s + "/ads", s + "/edge/generic", "e1" });
		assertEquals(set("11278741", "35886798", "4771487", "e1: Extarcted and Indexed 3 CS Listings with "
				+ "budget and 2 CSListings with no budget and below treshold 2 Not Found 0"), ids(s + "/edge/generic"));
	}
}
