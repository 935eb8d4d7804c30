package com.dalvevel.commons.feed.spatial.geocoder;

import com.Ostermiller.util.CSVParser;
import com.dalvevel.commons.util.LocationUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.spatial.geohash.GeoHashUtils;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

/*
 * Parser for a zip database csv file, building a Lucene index of Places
 */

public class GeocoderParser {
  /**
   * Must equal Geocoder.SEPARATOR so that the citystate terms written here match the ones Geocoder
   * builds.
   */
  private static final String SEPARATOR = "aaaastateaaaa";

  private static final Log logger = LogFactory.getLog(GeocoderParser.class);

  /**
   * Field names are protected so that Geocoder, in the same package, queries the fields written
   * here.
   */
  protected static final String META = "meta";

  protected static final String LATITUDE = "latitude";

  protected static final String LONGITUDE = "longitude";

  protected static final String PLACE = "place";

  protected static final String GEOHASH = "geohash";

  /**
   * Has only static members and is never instantiated.
   */
  private GeocoderParser() {
  }

  public static void parsePlaces(String placesFile, String indexPath) {
    IndexWriter indexer = null;
    BufferedReader reader = null;
    try {
      indexer = newIndexWriter(indexPath);
      reader = new BufferedReader(new FileReader(placesFile));
      // first line is the header
      String line = reader.readLine();
      while ((line = reader.readLine()) != null) {

        Place place = new Place();

        // Parses one line as CSV and takes its single row. Columns are read by fixed position, so
        // a row with fewer than 23 fields, or with non-numeric coordinates or offset, throws and
        // ends the whole run after the earlier rows were already added to the writer.
        String tokens[] = CSVParser.parse(line)[0];

        place.setZipCode(tokens[0]);
        place.setCity(tokens[21]);
        place.setState(tokens[2]);
        place.setCounty(tokens[3]);
        place.setAreaCode(tokens[4]);
        place.setCityAliasAbbreviation(tokens[6]);
        place.setCityAlias(tokens[22]);
        if (tokens[8].startsWith("+")) {
          tokens[8] = tokens[8].substring(1);
        }
        if (tokens[9].startsWith("+")) {
          tokens[9] = tokens[9].substring(1);
        }

        place.setLat(Double.parseDouble(tokens[8]));
        place.setLng(Double.parseDouble(tokens[9]));
        place.setGmtOffset(Integer.parseInt(tokens[10]));
        // Only an exact upper-case Y counts as observed.
        place.setDaylightSavingObserved(tokens[13].equals("Y"));
        // dma column is optional
        if (tokens.length > 30) {
          place.setDma(tokens[30]);
        } else {
          place.setDma("");
        }
        indexer.addDocument(toDocument(place));

      }
      reader.close();
      indexer.close();
    } catch (Exception ex) {
      logger.error("Error parsing csv " + placesFile + " " + indexPath, ex);
      throw new IllegalStateException(ex);
    } finally {
      // After a failure too, the file and the index write lock are released. Closing a second
      // time does nothing.
      try { if (reader != null) reader.close(); } catch (Exception ignore) { }
      try { if (indexer != null) indexer.close(); } catch (Exception ignore) { }
    }

  }

  private static Document toDocument(Place place) {
    Document document = new Document();

    StringBuffer buffer = new StringBuffer();
    buffer.append("zipcode" + place.getZipCode());
    buffer.append(" ");
    // Example: San Jose, CA gives citystate + SanJose + SEPARATOR + CA, the same term
    // Geocoder.getPlaceByCityState builds.
    buffer.append("citystate" + noSpaces(place.getCity() + SEPARATOR + place.getState()));
    buffer.append(" ");
    buffer.append(noSpaces(place.getCityAlias()));
    buffer.append(" ");
    buffer.append("areacode" + place.getAreaCode());
    buffer.append(" ");
    // Plain values follow so that free-text searches in Geocoder.getPlaceByAnything can match them
    // without prefixes.
    buffer.append(place.getCounty());
    buffer.append(" ");
    buffer.append(place.getCity());
    buffer.append(" ");
    buffer.append(place.getZipCode());
    buffer.append(" ");
    buffer.append(place.getAreaCode());
    buffer.append(" ");
    buffer.append(place.getState());
    buffer.append(" ");
    buffer.append(place.getState());
    buffer.append(" ");
    buffer.append(place.getCityAliasAbbreviation());
    buffer.append(" ");
    buffer.append(place.getCityAlias());
    buffer.append(" ");
    buffer.append(place.getDma());
    document.add(new Field(GeocoderParser.META, buffer.toString(), Field.Store.NO, Field.Index.ANALYZED));

    // Geocoder.getPlaceByPoint requires a match in both coordinate fields and queries them with
    // the whole-degree part of the coordinate, writing a minus sign as 'm'.
    document.add(new Field(GeocoderParser.LATITUDE, LocationUtil.formatCoord(place.getLat(), 1), Field.Store.NO,
        Field.Index.ANALYZED));
    document.add(new Field(GeocoderParser.LONGITUDE, LocationUtil.formatCoord(place.getLng(), 2), Field.Store.NO,
        Field.Index.ANALYZED));

    String geohash = GeoHashUtils.encode(place.getLat(), place.getLng());
    // Not analyzed, so the geohash stays one exact term for GeoHashDistanceFilter.
    document.add(new Field(GeocoderParser.GEOHASH, geohash, Field.Store.NO, Field.Index.NOT_ANALYZED));

    ByteArrayOutputStream bout;
    try {
      bout = new ByteArrayOutputStream();
      ObjectOutputStream oout = new ObjectOutputStream(bout);
      oout.writeObject(place);
      oout.close();
      byte[] bytes = bout.toByteArray();
      // This is the only stored field. Geocoder.createPlace deserializes it, so Place must be
      // Serializable, or writeObject throws here.
      document.add(new Field(GeocoderParser.PLACE, bytes, 0, bytes.length, Field.Store.YES));
    } catch (Exception ex) {
      logger.error("Error creating document " + place.getCity() + " " + place.getZipCode(), ex);
      throw new IllegalArgumentException(ex);
    }

    return document;
  }

  private static String noSpaces(String text) {
    if (text == null) {
      return null;
    }
    return text.replaceAll(" ", "");
  }

  /**
   * Takes the zip database csv file and creates a new index at the path given.
   * 
   * @param args
   *          zip database file and index destination path
   * 
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    parsePlaces(args[0], args[1]);
  }

  private static IndexWriter newIndexWriter(String indexPath) throws IOException {
    Directory directory = new NIOFSDirectory(new File(indexPath));
    // The true argument creates a new index and replaces any existing one at indexPath; UNLIMITED
    // keeps long META text from being cut short.
    IndexWriter writer = new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_30), true,
        IndexWriter.MaxFieldLength.UNLIMITED);

    // The very large merge factor keeps segments from being merged during the bulk load.
    writer.setMergeFactor(100000);
    writer.setMaxMergeDocs(Integer.MAX_VALUE);
    return writer;
  }

}
