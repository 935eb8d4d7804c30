/*
 * Builds and reads back a nearest-neighbor table taken from a Lucene index. In build mode bigMain
 * reads every stored document, parses its source, target, ordinality, coordinates and similarity,
 * and groups one DocScore per document under its source id in a Trove long-keyed map, which
 * serializeCache writes with Java serialization. In check mode specialDeserialize loads that file
 * through deSerializeCache and writes each source with its target and ordinal pairs to a text
 * file. main picks the mode from the argument count.
 */
package com.dalvevel.util.lucene;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.NIOFSDirectory;

public class NearestNeighborReader {
	
	/**
	 * DocScore refers to a matching documents Doc.id and its similarity score
	 */
	public static class DocScore implements Comparable<DocScore>,Serializable {

		private static final long serialVersionUID = -9049657705238126123L;

		/**
		 * Id read from the document's target field; the source id is the map key and is not stored
		 * here.
		 */
		public final int otherId_;
		public final int ordinal_;
		public final double score_;
		public final double lat_;
		public final double lng_;

		public DocScore(int id, int ord, double lat, double lng, final double score) {
			otherId_ = id;
			ordinal_ = ord;
			lat_ = lat;
			lng_ = lng;
			score_ = score;
		}

		@Override
		public int compareTo(DocScore o) {
			// Orders higher scores first: with this at 0.5 and o at 0.7 the difference is 70000 -
			// 50000, signum gives 1, so this sorts after o; equal scores give 0.
			return (int) Math.signum(o.score_ *100000 - score_ *100000);
		}
	}

	private static void bigMain(String[] args) throws CorruptIndexException, IOException {
		String indexName = args[0];
		String outputName = args[1];
		
		// Keyed by source id; each list holds the DocScores of every document with that source, in
		// index order.
		TLongObjectHashMap<ArrayList<DocScore>> rawCache = new TLongObjectHashMap<ArrayList<DocScore>>();
		IndexReader reader = IndexReader.open(new NIOFSDirectory(new File(indexName)));

		long max = reader.maxDoc();
		Document doc;
		int badcount=0;
		// These start as field names, then hold each document's raw text and are not reset per
		// document, so the error line shows the last text read.
		String doclat = "doclat";
		String doclng = "doclng";
		String docsim = "similarity";
		for(int i=0; i< max; i ++) {
			// Progress marker: a plus every 10000 documents, and a line break at every multiple of
			// 900000, document 0 included.
			if( i %10000 == 0)
				System.out.print("+");
			
			if( i % 900000 ==0 )
				System.out.println("+");
			
			int src=0, target=0, ordinality=0;
			double lat=0, lng=0;
			double similarity = 0;

			try {
				doc = reader.document(i);
				// A missing or malformed field makes the parse throw, so the document is counted
				// in the catch block and never reaches the map.
				src = Integer.parseInt(doc.get("source"));
				target = Integer.parseInt(doc.get("target"));
				ordinality = Integer.parseInt(doc.get("ordinality"));
				doclat = doc.get("latitude_range");
				lat = Double.parseDouble(doclat);
				doclng = doc.get("longitude_range");
				lng = Double.parseDouble(doclng);
				docsim = doc.get("similarity");
				similarity = Double.parseDouble(docsim);
				DocScore sp =  new DocScore(target, ordinality, lat, lng, similarity);
				ArrayList<DocScore> tmp = rawCache.get(src);
				
				if( null == tmp ) {
					tmp = new ArrayList<DocScore>();
					rawCache.put(src,tmp);
				}
				
				tmp.add(sp);
			} catch ( Exception e) {
				badcount ++;
				System.out.println(e.getMessage());
				System.out.println("doc: " + i +" target: " + target + " ordinality: " + ordinality + " lat: " + lat + " lng: " + lng + " doclat: " + doclat +" doclng: " + doclng);
			}
		}
		
		System.out.println("found " + badcount + " bad lines.");
		
		reader.close();
		
		serializeCache(rawCache,outputName,max);
	}

	public static void main(String[] args) throws CorruptIndexException, IOException, ClassNotFoundException {
		if ( null == args || ( args.length != 2 && args.length != 3 ) ) {
			System.out.println("Usage: NearestNeighborReader <index> <bin file> <optional: deserialize file - if this exists then deserialze>");
		
		} else {
			// With three arguments the index path in args[0] is not used: args[1] is the bin file
			// read and args[2] the text file written.
			if ( args.length == 3 ) {
				specialDeserialize(args[1],args[2]);
			
			} else {
				bigMain(args);
			}
		}
	}
	
	/**
	 * this is just a test to see if values are coming back OK
	 * @param datfile .bin file data file to read
	 */
	@SuppressWarnings("deprecation")
	public static void specialDeserialize(String datfile, String outputfile) {
		System.out.println("--- specialDeserialize start ---");
		BufferedWriter bw = null;
		try {
			// A null or empty map leaves no output file created.
			TLongObjectHashMap<ArrayList<DocScore>> docscores = deSerializeCache(datfile);
			
			if ( null == docscores ||  docscores.isEmpty()){
				System.out.println("  * File is empty!");
			} else {
				TLongObjectIterator<ArrayList<DocScore>> it = docscores.iterator();
				bw = new BufferedWriter(new FileWriter(outputfile));
				
				// Trove iterators need advance() before key() and value(); lines come out in hash
				// order, not sorted by source.
				while(it.hasNext()){
					it.advance();
					
					StringBuilder sb = new StringBuilder();
					long src = it.key();
					sb.append("" +src);
					
					for (DocScore d : it.value()){
						long target = d.otherId_;
						int ordinal = d.ordinal_;
						// Each line reads src target1 ordinal1 target2 ordinal2 and so on, without
						// scores or coordinates.
						sb.append(" " + target + " " + ordinal);
					}
					bw.write(sb.toString());
					bw.newLine();
				}

			}
		}catch (Throwable t){
			// Any failure, such as an unreadable bin file, is printed and not rethrown, so main
			// returns normally.
			t.printStackTrace();

		} finally	 {
			try{
				if (bw != null){
					bw.flush();bw.close();bw = null;
				}
			}catch (Throwable t){ t.printStackTrace(); }
		}
		System.out.println("--- specialDeserialize end ---");
	}
	

	public static void serializeCache(TLongObjectHashMap<ArrayList<DocScore>> cache, String fileName, long maxIdx) throws IOException{
	
		ObjectOutputStream oos = new ObjectOutputStream(new  FileOutputStream(fileName));
		try {
			// The whole map is written as one object, which works because DocScore is
			// Serializable.
			oos.writeObject(cache);
		} finally {
			oos.close();
		}
	}// serializeCache
	// ----------------------------------------------------------------------------------------------------------

	public static TLongObjectHashMap<ArrayList<DocScore>> deSerializeCache(String fileName) throws IOException, ClassNotFoundException{
		@SuppressWarnings("unchecked")
		TLongObjectHashMap<ArrayList<DocScore>> nHMap = null;
		FileInputStream fis = null;
		BufferedInputStream buf = null;
		ObjectInputStream ois = null;
		try{
			fis = new FileInputStream(fileName); buf = new BufferedInputStream(fis); ois = new ObjectInputStream(buf);

			nHMap = (TLongObjectHashMap<ArrayList<DocScore>>) ois.readObject();
		}finally{
			// Closing the object stream also closes the buffered and file streams under it. Without
			// one, as when the file is empty or corrupt, the file stream is closed itself.
			if (ois != null) ois.close();
			else if (fis != null) fis.close();
		}
		return nHMap;
	}// deSerialization
	// ----------------------------------------------------------------------------------------------------------
}
