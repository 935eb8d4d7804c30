/*
 * Looks up Place records in a Lucene index built by GeocoderParser, by zip code, area code,
 * free-text keywords, city and state, or latitude and longitude. All lookups share one
 * IndexSearcher, which the first lookup opens from indexPath, so setIndexPath must be called
 * before any lookup. Text lookups parse a query against the META field and keep only the best hit.
 * Point lookups limit the candidates to the same whole-degree latitude and longitude terms and
 * sort them by distance. The top hit's stored PLACE bytes are turned back into a Place by
 * createPlace; failures during a search come back as null, while failure to open the index throws
 * IllegalArgumentException.
 */
package com.dalvevel.commons.feed.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.spatial.geohash.GeoHashDistanceFilter;
import org.apache.lucene.spatial.tier.DistanceFieldComparatorSource;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

/*
 * Retrieves Places from Lucene index based on a variety of criteria using queries or points
 */
public class Geocoder {

  private static final Log logger = LogFactory.getLog(Geocoder.class);

  private static final String SEPARATOR = "aaaastateaaaa";

  // default city per state, used when only a state is given, e.g. WI returns Milwaukee
  private static final Map<String, String> DEFAULT_CITIES = new HashMap<String, String>();

  static {
    // The clause limit is a static BooleanQuery setting, so this raises it for the whole JVM;
    // queries that expand into many clauses then do not fail with TooManyClauses.
    BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);

    // Keys are upper-case state codes because getDefaultCity upper-cases its argument; a state
    // absent from this map makes getPlaceByCityState match any city in that state.
    DEFAULT_CITIES.put("WV", "Charleston");
    DEFAULT_CITIES.put("WI", "Milwaukee");
    DEFAULT_CITIES.put("WA", "Seattle");
    DEFAULT_CITIES.put("VT", "Burlington");
    DEFAULT_CITIES.put("VA", "Virginia Beach");
    DEFAULT_CITIES.put("UT", "Salt Lake City");
    DEFAULT_CITIES.put("TX", "Houston");
    DEFAULT_CITIES.put("TN", "Memphis");
    DEFAULT_CITIES.put("SD", "Sioux Falls");
    DEFAULT_CITIES.put("SC", "Charleston");
    DEFAULT_CITIES.put("RI", "Providence");
    DEFAULT_CITIES.put("PA", "Philadelphia");
    DEFAULT_CITIES.put("OR", "Portland");
    DEFAULT_CITIES.put("OK", "Oklahoma City");
    DEFAULT_CITIES.put("OH", "Columbus");
    DEFAULT_CITIES.put("NY", "New York");
    DEFAULT_CITIES.put("NV", "Las Vegas");
    DEFAULT_CITIES.put("NM", "Albuquerque");
    DEFAULT_CITIES.put("NJ", "Newark");
    DEFAULT_CITIES.put("NH", "Manchester");
    DEFAULT_CITIES.put("NE", "Omaha");
    DEFAULT_CITIES.put("ND", "Fargo");
    DEFAULT_CITIES.put("NC", "Charlotte");
    DEFAULT_CITIES.put("MT", "Billings");
    DEFAULT_CITIES.put("MS", "Jackson");
    DEFAULT_CITIES.put("MO", "Kansas City");
    DEFAULT_CITIES.put("MN", "Minneapolis");
    DEFAULT_CITIES.put("MI", "Detroit");
    DEFAULT_CITIES.put("MD", "Baltimore");
    DEFAULT_CITIES.put("ME", "Portland");
    DEFAULT_CITIES.put("MA", "Boston");
    DEFAULT_CITIES.put("LA", "New Orleans");
    DEFAULT_CITIES.put("KY", "Louisville");
    DEFAULT_CITIES.put("KS", "Wichita");
    DEFAULT_CITIES.put("IN", "Indianapolis");
    DEFAULT_CITIES.put("IL", "Chicago");
    DEFAULT_CITIES.put("ID", "Boise");
    DEFAULT_CITIES.put("IA", "Des Moines");
    DEFAULT_CITIES.put("HI", "Honolulu");
    DEFAULT_CITIES.put("GA", "Atlanta");
    DEFAULT_CITIES.put("FL", "Jacksonville");
    DEFAULT_CITIES.put("DE", "Wilmington");
    DEFAULT_CITIES.put("DC", "Washington");
    DEFAULT_CITIES.put("CT", "New Haven");
    DEFAULT_CITIES.put("CO", "Denver");
    DEFAULT_CITIES.put("CA", "Los Angeles");
    DEFAULT_CITIES.put("AZ", "Phoenix");
    DEFAULT_CITIES.put("AR", "Little Rock");
    DEFAULT_CITIES.put("AL", "Birmingham");
    DEFAULT_CITIES.put("AK", "Anchorage");

  }

  /**
   * Read only when the searcher is first opened; changing it afterwards does not reopen the index.
   */
  private String indexPath;

  /**
   * Opened lazily by the first lookup and then reused by every lookup method.
   */
  private IndexSearcher searcher;

  public void setIndexPath(String indexPath) {
    this.indexPath = indexPath;
  }

  public Place getPlaceByZip(String zipCode) {
    return getPlaceByCode("zipcode" + zipCode);
  }

  /**
   * Uses the areacode-prefixed META term for the same reason as the zip lookup.
   */
  public Place getPlaceByAreaCode(String areaCode) {
    return getPlaceByCode("areacode" + areaCode);
  }

  /**
   * Parses inputs and returns the first result from a keyword search. If no results are found, this
   * method recursively shortens the keyword text by one term until one is found or it is fully
   * exercised
   * 
   * @return null if not found
   */
  public Place getPlaceByAnything(String keywords) {
    if (keywords == null) {
      return null;
    }
    // Kept unformatted so reduceCriteria counts the caller's own words and not the AND operators
    // that formatAndKeywords inserts.
    String originalKeywords = keywords;
    // Example: "san jose ca" becomes "san  AND jose  AND ca ", so every word must match.
    keywords = formatAndKeywords(keywords);

    Place place = getPlaceByCode(keywords);
    if (place != null) {
      return place;
    } else {
      // Drops the last word, so "san jose ca" tries "san jose" next and then stops, because
      // reduceCriteria returns null at two words or fewer; a single word is never searched alone
      // after a failed longer query.
      keywords = reduceCriteria(originalKeywords);
      if (keywords == null) {
        return null;
      }
      // try again with a shorter string
      return getPlaceByAnything(keywords);
    }
  }

  /**
   * Parses code as a query on META and returns the top document as a Place, or null when nothing
   * matches or when parsing, searching or deserializing fails.
   */
  private Place getPlaceByCode(String code) {
    if (code == null) {
      return null;
    }

    // Lazy open shared with the other lookups; a bad or unset indexPath throws here instead of
    // returning null.
    if (searcher == null) {

      try {
        searcher = new IndexSearcher(new NIOFSDirectory(new File(indexPath)));
      } catch (Exception ex) {
        throw new IllegalArgumentException("Error while creating searcher for " + indexPath, ex);
      }
    }

    try {
      // The default field is META, so bare words and prefixed codes are both searched there.
      QueryParser parser = new QueryParser(Version.LUCENE_30, GeocoderParser.META, new StandardAnalyzer(
          Version.LUCENE_30));
      Query query = parser.parse(code);
      TopDocs docs = searcher.search(query, 1);

      if (docs == null || docs.totalHits == 0) {
        return null;
      }
      ScoreDoc sdocs[] = docs.scoreDocs;
      Document document = searcher.doc(sdocs[0].doc);

      return createPlace(document);

    } catch (Exception ex) {
      // This also catches the IllegalArgumentException thrown by createPlace.
      return null;
    }
  }

  /*
   * returns first result from a lucene Query that finds resources with matching city/state
   * metadata, not by the distance that getPlaceByPoint uses. This naive geocoding is only
   * appropriate for rough estimates.
   */
  public Place getPlaceByCityState(String city, String state) {
    // Both blank, for example null and "  ", returns null before the index is touched.
    if (isEmpty(city) && isEmpty(state)) {
      return null;
    }

    if (searcher == null) {

      try {
        searcher = new IndexSearcher(new NIOFSDirectory(new File(indexPath)));
      } catch (Exception ex) {
        throw new IllegalArgumentException("Error while creating searcher for " + indexPath, ex);
      }
    }

    try {
      String token = null;
      // all parameters set
      if (!isEmpty(city) && !isEmpty(state)) {
        token = noSpaces(city + SEPARATOR + state);
      } else if (city != null && isEmpty(state)) {
        // City set but state blank: the wildcard after the separator accepts any state.
        token = noSpaces(city + SEPARATOR + "*");

      } else {
        // Reached only with a non-blank state, so getDefaultCity never gets null; for example "wi"
        // maps to Milwaukee.
        String defaultCity = getDefaultCity(state);
        if (defaultCity != null) {
          token = noSpaces(defaultCity + SEPARATOR + state);
        } else {
          // A state with no default city matches any city in that state.
          token = noSpaces("*" + SEPARATOR + state);
        }
      }

      QueryParser parser = new QueryParser(Version.LUCENE_30, GeocoderParser.META, new StandardAnalyzer(
          Version.LUCENE_30));
      // The citystate prefix puts text before every wildcard, so no query begins with one, which
      // QueryParser rejects by default.
      Query query = parser.parse("citystate" + token);

      TopDocs docs = searcher.search(query, 1);

      // fall back to looser matches on city, then state
      if (docs == null || docs.totalHits == 0) {

        // The looser fallbacks run only when both arguments were non-empty; an empty one would
        // turn them into a bare wildcard that matches any place.
        if (isEmpty(city) || isEmpty(state)) {
          return null;
        }

        // First fallback drops the state: any term that starts with the city, such as
        // citystateSanJose*.
        token = noSpaces(city + "*");

        parser = new QueryParser(Version.LUCENE_30, GeocoderParser.META, new StandardAnalyzer(Version.LUCENE_30));
        query = parser.parse("citystate" + token);

        docs = searcher.search(query, 1);

        if (docs == null || docs.totalHits == 0) {
          // Second fallback drops the city: any citystate term that ends with the state text.
          token = noSpaces("*" + state);

          parser = new QueryParser(Version.LUCENE_30, GeocoderParser.META, new StandardAnalyzer(Version.LUCENE_30));
          query = parser.parse("citystate" + token);

          docs = searcher.search(query, 1);

          // finally err
          if (docs == null || docs.totalHits == 0) {
            return null;
          }
        }
      }

      ScoreDoc sdocs[] = docs.scoreDocs;

      Document document = searcher.doc(sdocs[0].doc);

      return createPlace(document);
    } catch (Exception ex) {
      return null;

    }
  }

  public Place getPlaceByPoint(double lat, double lng) {
    // begin with broadest possible
    return getPlaceByPoint(lat, lng, 100);
  }

  // retries with a 1 mile radius when the found doc has no distance
  private Place getPlaceByPoint(double lat, double lng, int miles) {

    if (searcher == null) {
      try {
        searcher = new IndexSearcher(new NIOFSDirectory(new File(indexPath)));
      } catch (Exception ex) {
        throw new IllegalArgumentException("Error while creating searcher for " + indexPath, ex);
      }
    }

    try {

      BooleanQuery query = new BooleanQuery();

      // Keeps only the whole-degree part of the plain decimal text: 37.3422 gives "37" and
      // -121.9052 gives "m121". The minus becomes 'm' so QueryParser does not read it as a
      // prohibit operator.
      String latTxt = BigDecimal.valueOf(lat).toPlainString();
      latTxt = latTxt.substring(0, latTxt.indexOf(".")).replace('-', 'm');
      // Both clauses are MUST, so only documents whose LATITUDE and LONGITUDE fields both hold
      // these whole-degree terms are candidates.
      query.add(new QueryParser(Version.LUCENE_30, GeocoderParser.LATITUDE, new StandardAnalyzer(Version.LUCENE_30))
          .parse(latTxt), BooleanClause.Occur.MUST);

      String lngTxt = BigDecimal.valueOf(lng).toPlainString();
      lngTxt = lngTxt.substring(0, lngTxt.indexOf(".")).replace('-', 'm');
      query.add(new QueryParser(Version.LUCENE_30, GeocoderParser.LONGITUDE, new StandardAnalyzer(Version.LUCENE_30))
          .parse(lngTxt), BooleanClause.Occur.MUST);

      QueryWrapperFilter filter = new QueryWrapperFilter(query);
      // Keeps the candidates that lie within the given radius of the point, read from the GEOHASH
      // field, and records each kept document's distance for the sort.
      GeoHashDistanceFilter distanceFilter = new GeoHashDistanceFilter(filter, lat, lng, miles, GeocoderParser.GEOHASH);
      DistanceFieldComparatorSource dsort = new DistanceFieldComparatorSource(distanceFilter);
      // Sort values come from the distances computed by the filter, through dsort, nearest first.
      org.apache.lucene.search.Sort s = new org.apache.lucene.search.Sort(
          new org.apache.lucene.search.SortField("foo", dsort));

      TopFieldDocs docs = searcher.search(query, distanceFilter, 1, s);

      if (docs == null || docs.totalHits == 0) {
        return null;

      }
      ScoreDoc sdocs[] = docs.scoreDocs;
      Document document = searcher.doc(sdocs[0].doc);

      // If the top hit has no recorded distance, the search runs once more with a 1-mile radius;
      // the miles != 1 check prevents a second retry.
      if (distanceFilter.getDistance(sdocs[0].doc) == null && miles != 1) {
        return getPlaceByPoint(lat, lng, 1);
      }

      // if we havent hit any of the base situations, return back the doc that was found
      return createPlace(document);
    } catch (Exception ex) {
      // The error is printed and control falls through to return null.
      ex.printStackTrace();
    }

    return null;
  }

  // used for all queries, all private, so if it fails, so does the doc
  private static Place createPlace(Document document) {
    try {
      byte[] bytes = document.getBinaryValue(GeocoderParser.PLACE);
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      Place place = (Place) in.readObject();
      in.close();
      return place;

    } catch (Exception ex) {
      logger.error("Error extracting Place", ex);
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * Removes space characters only, not tabs. It must stay identical to GeocoderParser.noSpaces so
   * that query terms equal the indexed terms.
   */
  private static String noSpaces(String text) {
    if (text == null) {
      return null;
    }
    return text.replaceAll(" ", "");
  }

  /**
   * Text with only whitespace counts as empty.
   */
  private static boolean isEmpty(String text) {
    if (text == null || text.trim().length() == 0) {
      return true;
    }
    return false;
  }

  private static String getDefaultCity(String state) {
    // Upper-casing lets lower-case codes find a map key; a null state would throw here.
    return DEFAULT_CITIES.get(state.toUpperCase());
  }

  /**
   * Joins words with AND so that all must match, and drops every "and" or "or" word. Words inside
   * a quoted phrase, and the phrase's first and last words, get no AND. Example: pizza "san jose"
   * ca gives pizza "san jose"  AND ca.
   */
  private static String formatAndKeywords(String keywords) {
    StringTokenizer tokenizer = new StringTokenizer(keywords);
    StringBuffer buffer = new StringBuffer();
    boolean startExactPhrase = false;
    int i = 0;
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();

      if (token.equalsIgnoreCase("and") || token.equalsIgnoreCase("or")) {
        // skip
        continue;
      }

      // The phrase flag is on from a word that starts with a quote through the word that ends with
      // one; a single word such as "x" turns it on and off on the same word.
      if (!startExactPhrase) {
        if (token.startsWith("\"")) {
          startExactPhrase = true;
        }
      }
      if (startExactPhrase) {
        if (token.endsWith("\"")) {
          startExactPhrase = false;
        }
      }
      // i counts only kept words, so a leading "and" does not produce a leading AND.
      if (i != 0 && !startExactPhrase && !token.startsWith("\"") && !token.endsWith("\"")) {
        token = " AND " + token;
      }
      buffer.append(token);
      i++;
      buffer.append(" ");
    }
    return buffer.toString();
  }

  /**
   * Returns the first count-1 words, or null when there are two words or fewer; "and" and "or"
   * count as words here.
   */
  private static String reduceCriteria(String keywords) {
    StringTokenizer tokenizer = new StringTokenizer(keywords.trim());
    int count = tokenizer.countTokens();
    if (count <= 2) {
      return null;
    }
    StringBuffer buffer = new StringBuffer();

    int i = 0;
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      buffer.append(token);
      i++;
      // Breaking here, before the space is appended, leaves no trailing blank.
      if (i == count - 1) {
        // all but 1 tokens
        break;
      }

      buffer.append(" ");
    }

    return buffer.toString();
  }

  /**
   * Command-line check: args[0] is the index directory, and the program prints the place found
   * nearest a fixed point.
   */
  public static void main(String[] args) throws Exception {
    Geocoder g = new Geocoder();

    g.setIndexPath(args[0]);
    Place p = g.getPlaceByPoint(37.3422, -121.9052);
    System.out.println(p.getCity() + " " + p.getState() + " " + p.getZipCode() + " " + p.getLat() + " " + p.getLng()
        + " " + p.getGmtOffset() + " " + p.isDaylightSavingObserved());
  }
}
