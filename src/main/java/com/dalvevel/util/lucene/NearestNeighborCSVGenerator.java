/*
 * Counts how often each listing id appears in a tab-separated file and writes each counted id with
 * its coordinates and count as a CSV line. main runs getCounts on fixed paths. getCounts loads
 * latitude, longitude and listing id arrays from a geo index, builds a reverse map from id to
 * document number, and reads the first column of the input. It gathers RootDoc entries keyed by
 * id, which serializeCounts then writes. DocScore, serializeCache and deSerializeCache deal with
 * per-root lists of neighbors, either written out as text or read back from a Java-serialized map.
 */
package com.dalvevel.util.lucene;

import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.store.NIOFSDirectory;

public class NearestNeighborCSVGenerator {

    public static class DocScore implements Comparable<DocScore>, Serializable {
        private static final long serialVersionUID = -9049657705238126123L;
        public final long otherId_;
        public final int ordinal_;
        public final double lat_;
        public final double lng_;

        public DocScore(long id, int ord, double lat, double lng) {
            otherId_ = id;
            ordinal_ = ord;
            lat_ = lat;
            lng_ = lng;
        }
        @Override
        public int compareTo(DocScore o) {
            // The signum of the difference yields -1, 0 or 1; ordinals 3 and 7 compare as -1, so
            // lower ordinals sort first.
            return (int)Math.signum(ordinal_ - o.ordinal_);
        }
    }

    /**
     * Identity is the id plus the coordinates and excludes refcnt_, so incrementing the count
     * leaves the hash unchanged.
     */
    public static class RootDoc implements Serializable {
        private static final long serialVersionUID = 8092283032072892858L;
        public final long docId_;
        public final double lat_;
        public final double lng_;
        public int refcnt_ = 0;

        public RootDoc(long id, double lat, double lng) {
            docId_ = id;
            lat_ = lat;
            lng_ = lng;
        }

        @Override
        public int hashCode() {
            int hash = 1;
            // The id is cast to int and the coordinates are cut to hundredths, so latitude 40.7128
            // adds 4071; equals still compares exact values.
            hash = hash * 31 + (int)docId_;
            hash = hash * 31 + (int)(lat_ * 100.0);
            hash = hash * 31 + (int)(lng_ * 100.0);
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RootDoc)) {
                return false;
            }
            return docId_ == ((RootDoc)other).docId_
                    && lat_ == ((RootDoc)other).lat_
                    && lng_ == ((RootDoc)other).lng_;
        }
    }

    /**
     * Maps each cached value back to its document number; a repeated value keeps the last
     * position, so [7, 9, 7] maps 7 to 2 and 9 to 1.
     */
    public static TLongIntHashMap revMap(long[] fieldCache) {
        TLongIntHashMap retval = new TLongIntHashMap();
        int max = fieldCache.length;
        for (int i = 0; i < max; ++i) {
            retval.put(fieldCache[i], i);
        }
        return retval;
    }

    // For analyzing the tail counts and such.
    private static void getCounts(String[] args) throws CorruptIndexException, IOException {
        String indexName = args[0];
        String outputName = args[1];
        String srcGeoIndexName = args[2];

        // All three arrays are fetched before the reader closes, and after that only the arrays
        // and the map are used.
        IndexReader srcGeoReader = IndexReader.open(new NIOFSDirectory(new File(srcGeoIndexName)));
        double[] latCache = FieldCache.DEFAULT.getDoubles(srcGeoReader, "latitude_range");
        double[] lngCache = FieldCache.DEFAULT.getDoubles(srcGeoReader, "longitude_range");
        TLongIntHashMap srcMap = revMap(FieldCache.DEFAULT.getLongs(srcGeoReader, "listingid"));
        srcGeoReader.close();

        TLongObjectHashMap<RootDoc> docs = new TLongObjectHashMap<RootDoc>();

        BufferedReader reader = new BufferedReader(new FileReader(new File(indexName)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only the first column is read; a blank line or a non-numeric first column throws
                // NumberFormatException.
                String[] splitter = line.split("\\t");

                long src = Long.parseLong(splitter[0]);

                // An id that the geo index does not hold has no coordinates and is left out.
                if (!srcMap.containsKey(src)) {
                    continue;
                }
                // The first sighting of an id creates its RootDoc from the coordinates at its
                // document number, and every sighting, the first included, adds one to the count.
                RootDoc rd = docs.get(src);
                if (rd == null) {
                    int docId = srcMap.get(src);
                    rd = new RootDoc(src, latCache[docId], lngCache[docId]);
                    docs.put(src, rd);
                }
                rd.refcnt_++;
            }
        } finally {
            reader.close();
        }

        serializeCounts(outputName, docs);
    }

    private static void serializeCounts(String outputFile, TLongObjectHashMap<RootDoc> docs) throws IOException {
        BufferedWriter bufstr = new BufferedWriter(new FileWriter(new File(outputFile)));

        // Trove's iterator must be advanced before key and value are read, and the output follows
        // hash order, not input order.
        TLongObjectIterator<RootDoc> iter = docs.iterator();
        while (iter.hasNext()) {
            iter.advance();
            long srcId = iter.key();
            RootDoc doc = iter.value();

            // Lines take the form id,lat,lng,count with no spaces, for example 42,40.7,-74.0,3.
            bufstr.write(srcId + "," + doc.lat_ + "," + doc.lng_ + "," + doc.refcnt_);
            bufstr.newLine();
        }
        bufstr.close();
    }

    public static void main(String[] args) throws CorruptIndexException, IOException, ClassNotFoundException {
        // The passed arguments are replaced by fixed input, output and geo index paths.
        args = new String[]{
                "/h/csdata/experimental/loglikelihoodcounts.txt",
                "/h/csdata/experimental/doccounts.txt",
                "/idx/lis"};
        getCounts(args);
    }

    /**
     * Writes one line for each neighbor of every root, in the map's iteration order; a root with
     * an empty list writes nothing.
     */
    public static void serializeCache(HashMap<RootDoc, ArrayList<DocScore>> rawCache, String fileName, long maxIdx) throws IOException {
        BufferedWriter bufstr = new BufferedWriter(new FileWriter(new File(fileName)));

        for (Map.Entry<RootDoc, ArrayList<DocScore>> entry : rawCache.entrySet()) {
            RootDoc root = entry.getKey();
            ArrayList<DocScore> list = entry.getValue();
            for (DocScore ds : list) {
                serializeDocScore(root, ds, bufstr);
            }
        }

        bufstr.close();
    }

    private static void serializeDocScore(RootDoc src, DocScore target, BufferedWriter bufstr) throws IOException {
        // The fields are joined by a comma and a space: root id, lat, lng, then neighbor id,
        // ordinal, lat, lng.
        bufstr.write(src.docId_ + ", " + src.lat_ + ", " + src.lng_ + ", " +
                target.otherId_ + ", " + target.ordinal_ + ", " + 
                target.lat_ + ", " + target.lng_);
        bufstr.newLine();
    }

    @SuppressWarnings("unchecked")
    public static TLongObjectHashMap<ArrayList<DocScore>> deSerializeCache(String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = null;
        try {
            FileInputStream fis = new FileInputStream(fileName);
            BufferedInputStream buf = new BufferedInputStream(fis);
            ois = new ObjectInputStream(buf);
            return (TLongObjectHashMap<ArrayList<DocScore>>)ois.readObject();
        } finally {
            // ois stays null if opening fails, so only a stream that was created gets closed, and
            // closing it also closes the file stream.
            if (ois != null) {
                ois.close();
            }
        }
    }
}
