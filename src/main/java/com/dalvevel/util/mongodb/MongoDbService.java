/*
 * Wraps one MongoDB legacy-driver connection and offers insert, update, remove, plain, sorted and
 * geospatial queries on any named database and collection. Call setMongoHost before init, which
 * builds the connection; every operation then reaches its collection through getCollection.
 * Map-based overloads wrap their maps in BasicDBObject and delegate to the DBObject versions. Most
 * operations catch any exception, log it, and return an empty or partial list, an empty map or
 * nothing, so callers see failure only as missing results. getCollection and the two index methods
 * let exceptions through.
 */
package com.dalvevel.util.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoOptions;
import com.dalvevel.util.geo.GeoCalc;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MongoDbService {
	/**
	 * Chooses the direction in findAndSort, where ASC becomes 1 and any other value, null
	 * included, becomes -1.
	 */
	public enum Sort {
		ASC, DESC
	}

	private static final Log LOG = LogFactory.getLog(MongoDbService.class);

	/**
	 * Stays null until init succeeds, and remains null if the host cannot be resolved; getDB then
	 * throws a NullPointerException, which most callers catch and log.
	 */
	public Mongo mongo;
	private String mongoHost;
	/**
	 * Static, so every instance's init writes into this same options object.
	 */
	private static MongoOptions mongoOptions = new MongoOptions();

	/**
	 * Copied into the shared options by init; it has no setter here, so it stays 5.
	 */
	private int mongoConnectionsPerHost = 5;

	public static final String DB_ADS_SYSTEM = "ads_system";
	public static final String DB_ADS_CONTENT = "ads_content";

	public void setMongoHost(String mongoHost) {
		this.mongoHost = mongoHost;
	}

	/**
	 * Package-private accessor that getCollection and addCollection use to reach the connection.
	 */
	Mongo mongo() {
		return mongo;
	}

	/**
	 * The timeouts are in milliseconds: three seconds to connect, one second to wait for a pooled
	 * connection and one second per socket read.
	 */
	public void init() {
		MongoDbService.mongoOptions.autoConnectRetry = true;
		MongoDbService.mongoOptions.connectTimeout = 3000;
		MongoDbService.mongoOptions.maxWaitTime = 1000;
		MongoDbService.mongoOptions.socketTimeout = 1000;

		MongoDbService.mongoOptions.connectionsPerHost = mongoConnectionsPerHost;

		// init mongodb connect
		try {
			// The host string goes to the driver as it is; only UnknownHostException is caught, so
			// any other failure propagates out of init.
			mongo = new Mongo(this.mongoHost, MongoDbService.mongoOptions);
		} catch (UnknownHostException e) {
			// an unresolvable host leaves the connection unset
			MongoDbService.LOG.error("cannot resolve mongo host: " + this.mongoHost, e);
		}

	}

	public void upsert(Map<String, Object> oldObject, Map<String, Object> newObject, boolean insertIfNotExist, boolean updateMulti, String dbName, String collectionName) {
		this.upsert((DBObject) new BasicDBObject(oldObject), (DBObject) new BasicDBObject(newObject), insertIfNotExist, updateMulti, dbName, collectionName);
	}

	public void upsert(DBObject oldObject, DBObject newObject, boolean insertIfNotExist, boolean updateMulti, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			// insertIfNotExist inserts newObject when nothing matches; updateMulti applies the
			// change to every match instead of only the first. Failures are logged as warnings,
			// unlike the other writes.
			coll.update(oldObject, newObject, insertIfNotExist, updateMulti);

		} catch (Exception e) {
			MongoDbService.LOG.warn("cannot upsert: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

	}

	public void update(Map<String, Object> oldObject, Map<String, Object> newObject, String dbName, String collectionName) {
		this.update((DBObject) new BasicDBObject(oldObject), (DBObject) new BasicDBObject(newObject), dbName, collectionName);
	}

	public void update(DBObject oldObject, DBObject newObject, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			// Without flags the driver updates only the first matching document and never inserts.
			coll.update(oldObject, newObject);

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot update: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

	}

	public void update(Map<String, Object> criteria, Map<String, Object> objectNew, boolean upsert, boolean multi, String dbName, String collectionName) {
		this.update((DBObject) new BasicDBObject(criteria), (DBObject) new BasicDBObject(objectNew), upsert, multi, dbName, collectionName);
	}

	/**
	 * Same call as the flagged upsert, but failures are logged at error level.
	 */
	public void update(DBObject criteria, DBObject objectNew, boolean upsert, boolean multi, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			coll.update(criteria, objectNew, upsert, multi);

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot update: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

	}

	public void save(Map<String, Object> map, String dbName, String collectionName) {
		this.save((DBObject) new BasicDBObject(map), dbName, collectionName);
	}

	public void save(DBObject doc, String dbName, String collectionName) {
		try {

			DBCollection coll = getCollection(dbName, collectionName);
			// Errors such as a duplicate _id are logged and not rethrown, so the caller cannot
			// tell whether the document was stored.
			coll.insert(doc);

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot save: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	/**
	 * All maps are converted first and sent in a single insert call; a null list throws inside the
	 * try and is only logged.
	 */
	public void saveMulti(List<Map<String, Object>> maps, String dbName, String collectionName) {
		try {
			List<DBObject> docs = new ArrayList<DBObject>();
			for (Map<String, Object> map : maps) {
				docs.add(new BasicDBObject(map));
			}
			DBCollection coll = getCollection(dbName, collectionName);
			coll.insert(docs);

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot saveMulti: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
	}

	/**
	 * Resolves the database on each call and does not catch, so an uninitialised connection
	 * surfaces here as an exception to the caller.
	 */
	public DBCollection getCollection(String dbName, String collectionName) {
		return getDB(dbName, mongo()).getCollection(collectionName);
	}

	public void remove(Map<String, Object> map, String dbName, String collectionName) {
		this.remove((DBObject) new BasicDBObject(map), dbName, collectionName);
	}

	public void remove(DBObject doc, String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			// Deletes every matching document, not just the first; an empty map matches and
			// deletes all of them.
			coll.remove(doc);
			coll = null;

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot remove: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

	}

	/**
	 * Drains the cursor into memory, so the whole result set is held at once; if reading fails
	 * midway, the documents already read are returned.
	 */
	public List<Map<String, Object>> find(Map<String, Object> map, String dbName, String collectionName) {
		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();

		try {
			BasicDBObject doc = new BasicDBObject(map);
			DBCollection coll = getCollection(dbName, collectionName);
			DBCursor cursor = coll.find(doc);

			if (cursor != null) {
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}
			coll = null;

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

		return resultSet;
	}
	
	/**
	 * Returns the matching documents except the one whose _id, as a string, equals ObjectId.
	 */
	public List<Map<String, Object>> find5(Map<String, Object> map, String dbName, String collectionName,String ObjectId) {
		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> newResultSet = new ArrayList<Map<String, Object>>();
		try {
			BasicDBObject doc = new BasicDBObject(map);
			DBCollection coll = getCollection(dbName, collectionName);
			DBCursor cursor = coll.find(doc);

			if (cursor != null) {
				// The limit is applied before the exclusion, so the excluded document still counts
				// toward six: if it is among the first six, five come back.
				cursor.limit(6);
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}
			coll = null;

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}
		for(Map<String, Object> resultMap:resultSet){
			// _id values are compared through toString, so ObjectId must be in that same string
			// form to be excluded.
			String exxonId=resultMap.get("_id").toString();
			if(!exxonId.equals(ObjectId)){
				newResultSet.add(resultMap);
			}
		}
		return newResultSet;
	}

	/**
	 * A null map becomes an empty query that matches every document; a limit of 0 means no limit.
	 * Example: limit 3 with Sort.DESC on "date" returns the three highest dates.
	 */
	public List<Map<String, Object>> findAndSort(Map<String, Object> map, int limit, String sortField, Sort sortOrder, String dbName, String collectionName) {
		BasicDBObject orderBy = new BasicDBObject();
		int sort = (sortOrder == Sort.ASC) ? 1 : -1;
		orderBy.put(sortField, sort);

		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();

		try {
			BasicDBObject doc = null;

			if (map != null) {
				doc = new BasicDBObject(map);
			} else {
				doc = new BasicDBObject();
			}

			DBCollection coll = getCollection(dbName, collectionName);
			DBCursor cursor = null;

			if (limit == 0) {
				cursor = coll.find(doc).sort(orderBy);
			} else {
				cursor = coll.find(doc).sort(orderBy).limit(limit);
			}

			if (cursor != null) {
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}

			coll = null;
		} catch (Exception e) {
			MongoDbService.LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

		return resultSet;
	}

	/**
	 * Sorts the whole collection with no limit.
	 */
	public List<Map<String, Object>> findAndSort(String sortField, Sort sortOrder, String dbName, String collectionName) {
		return findAndSort(null, 0, sortField, sortOrder, dbName, collectionName);
	}

	/**
	 * Returns the first limit documents of the whole collection in the given order.
	 */
	public List<Map<String, Object>> findAndSort(int limit, String sortField, Sort sortOrder, String dbName, String collectionName) {
		return findAndSort(null, limit, sortField, sortOrder, dbName, collectionName);
	}

	/**
	 * Reads the whole collection into memory.
	 */
	public List<Map<String, Object>> find(String dbName, String collectionName) {
		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();

		try {
			BasicDBObject doc = new BasicDBObject();
			DBCollection coll = getCollection(dbName, collectionName);
			DBCursor cursor = coll.find(doc);

			if (cursor != null) {
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}
			coll = null;

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

		return resultSet;
	}

	/**
	 * Removes and returns the first match in one server call; an empty map comes back both when
	 * nothing matched and on error.
	 */
	public Map<String, Object> findAndRemove(Map<String, Object> map, String dbName, String collectionName) {
		DBObject removedDBObject = null;

		try {
			BasicDBObject doc = new BasicDBObject(map);
			DBCollection coll = getCollection(dbName, collectionName);

			removedDBObject = coll.findAndRemove(doc);

		} catch (Exception e) {
			MongoDbService.LOG.error("cannot find: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

		if (removedDBObject != null) {
			return removedDBObject.toMap();
		}

		return new HashMap<String, Object>();
	}

	/**
	 * When fields is non-null it acts as a projection, so only the listed fields come back; an
	 * empty map means no match or an error.
	 */
	public Map<String, Object> findOne(Map<String, Object> map, Map<String, Object> fields, String dbName, String collectionName) {
		try {
			BasicDBObject doc = new BasicDBObject(map);
			DBCollection coll = getCollection(dbName, collectionName);
			DBObject object = null;

			if (fields == null) {
				object = coll.findOne(doc);
			} else {
				BasicDBObject docFields = new BasicDBObject(fields);
				object = coll.findOne(doc, docFields);
			}

			if (object != null) {
				return object.toMap();
			}
			coll = null;
		} catch (Exception e) {
			MongoDbService.LOG.error("cannot findOne: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

		return new HashMap<String, Object>();
	}

	/**
	 * Builds {locPropertName: {$within: {$center: [[lat, lng], radius]}}}, with the radius
	 * converted from miles to degrees. The point is stored latitude first, so the documents'
	 * location field must use the same order. The query asks for no distance ordering, so results
	 * follow the server's order.
	 */
	public List<Map<String, Object>> findClosest(double lat, double lng, double maxDistance, String locPropertName, int limit, Map<String, Object> otherQueryFilters, 
																							 String dbName, String collectionName) {
		List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();

		try {
			HashMap<String, Object> query = new HashMap<String, Object>();
			BasicDBList centerObject = new BasicDBList();
			List<Double> loc = new ArrayList<Double>();

			loc.add(lat);
			loc.add(lng);
			// Get radius in degrees
			double degreesRadius = GeoCalc.milesToDegrees(maxDistance);
			centerObject.add(loc);
			centerObject.add(degreesRadius);

			Map<String, Object> centerLocObject = new HashMap<String, Object>();
			centerLocObject.put("$center", centerObject);

			Map<String, Object> withinLocObject = new HashMap<String, Object>();
			withinLocObject.put("$within", centerLocObject);

			query.put(locPropertName, withinLocObject);
			if (otherQueryFilters != null) {
				// Filters are merged after the geo condition, so a filter keyed by locPropertName
				// replaces it.
				query.putAll(otherQueryFilters);
			}

			BasicDBObject doc = new BasicDBObject(query);
			DBCollection coll = getCollection(dbName, collectionName);
			DBCursor cursor = null;

			// Zero or a negative limit returns all matches.
			if (limit <= 0) {
				cursor = coll.find(doc);
			} else {
				cursor = coll.find(doc).limit(limit);
			}

			if (cursor != null) {
				while (cursor.hasNext()) {
					resultSet.add(cursor.next().toMap());
				}
			}

		} catch (Exception e) {
			MongoDbService.LOG.error("Cannot findClosest: " + e.getClass() + ", " + e.getCause() + ", " + e.getMessage());
		}

		return resultSet;
	}

	public Map<String, Object> findClosestOne(double lat, double lng, double maxDistance, String locPropertName, Map<String, Object> otherQueryFilters, String dbName,
																						String collectionName) {
		// Asks findClosest for a single match, which is some document within the radius, not
		// necessarily the nearest.
		List<Map<String, Object>> results = findClosest(lat, lng, maxDistance, locPropertName, 1, otherQueryFilters, dbName, collectionName);

		if (results.size() > 0) {
			return results.get(0);
		}

		return new HashMap<String, Object>();
	}

	/**
	 * Deletes every document but leaves the collection and its indexes in place.
	 */
	public void remove(String dbName, String collectionName) {
		try {
			DBCollection coll = getCollection(dbName, collectionName);
			coll.remove(new BasicDBObject());
			coll = null;
		} catch (Exception e) {
			MongoDbService.LOG.error("cannot drop collection: " + collectionName, e);
		}
	}

	public void addCollection(String dbName, String collectionName) {
		try {
			// Creates the collection with empty options only when it does not exist yet; otherwise
			// nothing changes.
			if (!getDB(dbName, mongo()).collectionExists(collectionName)) {
				getDB(dbName, mongo()).createCollection(collectionName, new BasicDBObject());
			}
		} catch (Exception e) {
			MongoDbService.LOG.error("cannot create collection: " + collectionName, e);
		}
	}

	/**
	 * Indexes the fixed field "loc" as 2d, so it covers geo queries only when findClosest is given
	 * "loc" as its property name; driver errors propagate.
	 */
	public void ensure2DIndex(String dbName, String collectionName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loc", "2d");

		BasicDBObject doc = new BasicDBObject(map);
		DBCollection coll = getCollection(dbName, collectionName);
		coll.ensureIndex(doc);
		coll = null;
	}

	/**
	 * Builds an ascending index on "keywords"; errors propagate to the caller.
	 */
	public void ensureKeywordIndex(String dbName, String collectionName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("keywords", 1);

		BasicDBObject doc = new BasicDBObject(map);
		DBCollection coll = getCollection(dbName, collectionName);
		coll.ensureIndex(doc);
		coll = null;
	}

	/**
	 * Throws a NullPointerException when init has not set the connection.
	 */
	private DB getDB(String dbName, Mongo mongo) {
		return mongo.getDB(dbName);
	}

}
