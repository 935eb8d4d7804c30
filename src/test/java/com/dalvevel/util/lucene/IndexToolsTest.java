/*
 * Runs Index2TabDelimited over the sample Localeze index, over single documents and over an
 * in-memory index with one deleted document. Also runs NearestNeighborReader and
 * NearestNeighborCSVGenerator over the sample neighbour data. Outputs are written under
 * Sample.dir() or fixed paths and read back as lines for comparison.
 */
package com.dalvevel.util.lucene;

import com.dalvevel.testutil.Sample;

import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongObjectHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.RAMDirectory;

/**
 * Index2TabDelimited and the nearest-neighbour tools on the sample indexes.
 */
public class IndexToolsTest extends TestCase {

	private static List<String> lines(String file) throws Exception {
		return Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
	}

	public void testIndex2TabDelimited() throws Exception {
		String s = Sample.dir();
		// The fourth argument is a comma list of fields, written in that order as the columns of
		// one line per document.
		Index2TabDelimited.main(new String[] { s + "/localeze", s + "/localeze.txt", "x", "whereid,companyname,city" });
		assertEquals(Arrays.asList("7001\t5 Star Pizza\tBoston", "7002\tUpper Crust Pizza\tBoston", "7003\tPizzeria Regina\tBoston",
				"7004\tHouston Pizza Co\tHouston"), lines(s + "/localeze.txt"));
		// without a field list every indexed field is written
		Index2TabDelimited.main(new String[] { s + "/localeze", s + "/all.txt" });
		// Without a field list, the first sample row has nine columns.
		assertEquals(9, lines(s + "/all.txt").get(0).split("\t").length);

		// tabs and newlines inside a value become spaces; a missing value a single space
		Document d = new Document();
		d.add(new Field("a", "x\ty\nz", Field.Store.YES, Field.Index.NO));
		StringWriter out = new StringWriter();
		BufferedWriter w = new BufferedWriter(out);
		// Field b is absent from the document, so its column is a single space.
		new Index2TabDelimited().dumpDoc(d, w, Arrays.asList("a", "b"));
		w.close();
		assertEquals("x y z\t \n", out.toString().replace(System.getProperty("line.separator"), "\n"));

		// another delimiter joins the columns
		Index2TabDelimited dumper = new Index2TabDelimited();
		// Only the current delimiter and newlines are replaced in values, so with a comma
		// delimiter the tab inside "x\ty" stays; the finally block puts the tab back.
		dumper.setDelimiter(',');
		try {
			out = new StringWriter();
			w = new BufferedWriter(out);
			dumper.dumpDoc(d, w, Arrays.asList("a", "a"));
			w.close();
			assertEquals("x\ty z,x\ty z", out.toString().trim());
		} finally {
			dumper.setDelimiter('\t');
		}

		// deleted documents are left out
		RAMDirectory dir = new RAMDirectory();
		IndexWriter iw = new IndexWriter(dir, new KeywordAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
		for (String id : new String[] { "1", "2" }) {
			Document doc = new Document();
			doc.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
			iw.addDocument(doc);
		}
		// Deleting id 1 before close leaves the segment with a deleted document that dumpIndex
		// must skip.
		iw.deleteDocuments(new Term("id", "1"));
		iw.close();
		IndexReader reader = IndexReader.open(dir);
		dumper.dumpIndex(s + "/deleted.txt", reader, new Index2TabDelimited.StaticFieldChooser(Arrays.asList("id")));
		reader.close();
		assertEquals(Arrays.asList("2"), lines(s + "/deleted.txt"));
	}

	public void testNearestNeighborReader() throws Exception {
		String s = Sample.dir();
		// With two arguments, the neighbour data is read and serialized to nn.bin; a third
		// argument also writes a text dump.
		NearestNeighborReader.main(new String[] { s + "/nn", s + "/nn.bin" });
		TLongObjectHashMap<ArrayList<NearestNeighborReader.DocScore>> cache = NearestNeighborReader.deSerializeCache(s + "/nn.bin");
		// the row with a bad target is left out
		assertEquals(4, cache.size());
		// 4771487 has two neighbours, and the first is 11278741 with score 0.82.
		ArrayList<NearestNeighborReader.DocScore> near = cache.get(4771487);
		assertEquals(2, near.size());
		assertEquals(11278741, near.get(0).otherId_);
		assertEquals(0.82, near.get(0).score_, 1e-9);
		NearestNeighborReader.main(new String[] { s + "/nn", s + "/nn.bin", s + "/nn.txt" });
		assertTrue(lines(s + "/nn.txt").contains("4771487 11278741 1 3120006 2"));
	}

	public void testNearestNeighborCounts() throws Exception {
		String s = Sample.dir();
		// The generator takes no arguments and reads fixed paths, so these are made links to the
		// sample files; link replaces only missing paths or existing links.
		Sample.link("/h/csdata/experimental/loglikelihoodcounts.txt", s + "/loglikelihoodcounts.txt");
		Sample.link("/idx/lis", s + "/main");
		NearestNeighborCSVGenerator.main(new String[0]);
		List<String> counts = lines("/h/csdata/experimental/doccounts.txt");
		assertEquals(3, counts.size());
		// Each row is id, latitude, longitude and a count.
		assertTrue(counts.contains("4771487,42.3566,-71.0702,2"));
		assertTrue(counts.contains("2211001,29.76,-95.36,1"));
		// a repeated value keeps its last position
		TLongIntHashMap rev = NearestNeighborCSVGenerator.revMap(new long[] { 7, 8, 7 });
		assertEquals(2, rev.get(7));
	}
}
