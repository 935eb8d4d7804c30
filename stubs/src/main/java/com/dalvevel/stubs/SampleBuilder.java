/*
 * Stand-in for the feed pipeline: it writes, from the small text files of stubs/sample, the
 * indexes and files that the feed pipeline made for the programs (main and ad listing indexes,
 * localeze, smb, user lists, locations, categories, did-you-mean, nearest neighbours, places) and
 * the zipped budget feed. Not part of the product.
 */
package com.dalvevel.stubs;

import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;
import com.dalvevel.commons.feed.citysearch.CSListingFactory;
import com.dalvevel.commons.feed.citysearch.search.CSListingIndexer;
import com.dalvevel.commons.feed.spatial.geocoder.GeocoderParser;
import com.dalvevel.commons.util.LocationUtil;
import com.dalvevel.util.lucene.LocalezeTools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.spell.PlainTextDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.spatial.geohash.GeoHashUtils;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;

public class SampleBuilder {

	/**
	 * Arguments: the data folder (default stubs/sample) and the output folder (default
	 * /tmp/sample).
	 */
	public static void main(String[] args) throws Exception {
		String data = args.length > 0 ? args[0] : "stubs/sample";
		String out = args.length > 1 ? args[1] : "/tmp/sample";
		build(data, out);
		System.out.println("sample indexes written to " + out);
	}

	public static void build(String data, String out) throws Exception {
		new File(out).mkdirs();
		listings(data + "/listings.json", out + "/main");
		listings(data + "/ads.json", out + "/ads");
		companies(data + "/localeze.tsv", out + "/localeze");
		companies(data + "/smb.tsv", out + "/smb");
		lists(data + "/lists.tsv", out + "/lists");
		locations(data + "/locations.tsv", out + "/main/loc_index");
		categories(data + "/categories.tsv", out + "/main/cat_index");
		writer(out + "/main/cat_ba", new KeywordAnalyzer()).close();
		neighbors(data + "/neighbors.tsv", out + "/nn");
		SpellChecker spell = new SpellChecker(FSDirectory.open(new File(out + "/dym")));
		spell.indexDictionary(new PlainTextDictionary(new File(data + "/dym.txt")));
		spell.close();
		GeocoderParser.parsePlaces(data + "/zips.csv", out + "/places");
		for (String name : new String[] { "catremap.txt", "where_ids.txt", "phones.txt", "loglikelihoodcounts.txt" }) {
			Files.copy(new File(data, name).toPath(), new File(out, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out + "/budget.zip"));
		zip.putNextEntry(new ZipEntry("budget.xml"));
		zip.write(Files.readAllBytes(new File(data, "budget.xml").toPath()));
		zip.close();
	}

	private static void listings(String file, String index) throws Exception {
		JSONArray arr = new JSONArray(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
		CSListingIndexer indexer = CSListingIndexer.newInstance(index);
		for (int i = 0; i < arr.length(); i++) {
			indexer.index(CSListingDocumentFactory.createAdDocument(CSListingFactory.fromJSON(arr.getJSONObject(i))));
		}
		indexer.close();
	}

	/** localeze and smb rows: whereid, companyname, phone, address, city, state, zip, lat, lng */
	private static void companies(String file, String index) throws Exception {
		IndexWriter w = writer(index, LocalezeTools.localezeAnalyzer());
		for (String[] r : rows(file)) {
			Document d = new Document();
			d.add(new Field("whereid", r[0], Field.Store.YES, Field.Index.NOT_ANALYZED));
			d.add(new Field("companyname", r[1], Field.Store.YES, Field.Index.ANALYZED));
			d.add(new Field("phone", r[2], Field.Store.YES, Field.Index.NOT_ANALYZED));
			d.add(new Field("address", r[3], Field.Store.YES, Field.Index.ANALYZED));
			d.add(new Field("city", r[4], Field.Store.YES, Field.Index.ANALYZED));
			d.add(new Field("state", r[5], Field.Store.YES, Field.Index.ANALYZED));
			d.add(new Field("zip", r[6], Field.Store.YES, Field.Index.ANALYZED));
			d.add(new NumericField("latitude_range", Field.Store.YES, true).setDoubleValue(Double.parseDouble(r[7])));
			d.add(new NumericField("longitude_range", Field.Store.YES, true).setDoubleValue(Double.parseDouble(r[8])));
			w.addDocument(d);
		}
		w.close();
	}

	/** user lists: name, desc, url, count, lat, lng, listingids */
	private static void lists(String file, String index) throws Exception {
		IndexWriter w = writer(index, new com.dalvevel.commons.feed.citysearch.search.Analyzer());
		for (String[] r : rows(file)) {
			double lat = Double.parseDouble(r[4]);
			double lng = Double.parseDouble(r[5]);
			Document d = new Document();
			d.add(new Field("meta", r[0] + " " + r[1], Field.Store.NO, Field.Index.ANALYZED));
			d.add(new Field("name", r[0], Field.Store.YES, Field.Index.NO));
			d.add(new Field("desc", r[1], Field.Store.YES, Field.Index.NO));
			d.add(new Field("url", r[2], Field.Store.YES, Field.Index.NO));
			d.add(new Field("count", r[3], Field.Store.YES, Field.Index.NO));
			d.add(new Field("lat", LocationUtil.formatCoord(lat, 1), Field.Store.NO, Field.Index.ANALYZED));
			d.add(new Field("lng", LocationUtil.formatCoord(lng, 2), Field.Store.NO, Field.Index.ANALYZED));
			d.add(new Field("geohash", GeoHashUtils.encode(lat, lng), Field.Store.NO, Field.Index.NOT_ANALYZED));
			d.add(new Field("listingids", r[6], Field.Store.YES, Field.Index.ANALYZED));
			w.addDocument(d);
		}
		w.close();
	}

	/** locations: city, state, location, count */
	private static void locations(String file, String index) throws Exception {
		IndexWriter w = writer(index, new com.dalvevel.commons.feed.citysearch.search.Analyzer());
		for (String[] r : rows(file)) {
			Document d = new Document();
			d.add(new Field("meta", r[0] + " " + r[1] + " " + r[2], Field.Store.NO, Field.Index.ANALYZED));
			d.add(new Field("city", r[0], Field.Store.YES, Field.Index.NO));
			d.add(new Field("state", r[1], Field.Store.YES, Field.Index.NO));
			d.add(new Field("location", r[2], Field.Store.YES, Field.Index.NOT_ANALYZED));
			d.add(new Field("count", r[3], Field.Store.NO, Field.Index.NOT_ANALYZED));
			w.addDocument(d);
		}
		w.close();
	}

	/** category names: catid, catname */
	private static void categories(String file, String index) throws Exception {
		IndexWriter w = writer(index, new com.dalvevel.commons.feed.citysearch.search.Analyzer());
		for (String[] r : rows(file)) {
			Document d = new Document();
			d.add(new Field("catid", r[0], Field.Store.YES, Field.Index.NOT_ANALYZED));
			d.add(new Field("catname", r[1], Field.Store.YES, Field.Index.ANALYZED));
			w.addDocument(d);
		}
		w.close();
	}

	/** nearest neighbours: source, target, ordinality, lat, lng, similarity */
	private static void neighbors(String file, String index) throws Exception {
		IndexWriter w = writer(index, new KeywordAnalyzer());
		String[] names = { "source", "target", "ordinality", "latitude_range", "longitude_range", "similarity" };
		for (String[] r : rows(file)) {
			Document d = new Document();
			for (int i = 0; i < names.length; i++) {
				d.add(new Field(names[i], r[i], Field.Store.YES, Field.Index.NOT_ANALYZED));
			}
			w.addDocument(d);
		}
		w.close();
	}

	private static IndexWriter writer(String index, Analyzer analyzer) throws Exception {
		return new IndexWriter(FSDirectory.open(new File(index)), analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED);
	}

	/** the tab-separated rows of a file, its header line left out */
	private static List<String[]> rows(String file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		List<String> lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			rows.add(line.split("\t"));
		}
		return rows;
	}
}
