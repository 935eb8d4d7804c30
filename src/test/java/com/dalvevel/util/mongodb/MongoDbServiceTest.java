package com.dalvevel.util.mongodb;

import com.dalvevel.stubs.MongoStub;
import com.dalvevel.util.common.MapUtil;
import com.mongodb.DBObject;

import de.bwaldvogel.mongo.MongoServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * MongoDbService against the MongoDB stand-in started here.
 */
public class MongoDbServiceTest extends TestCase {
	private static final String DB = "test";
	private static MongoServer server;
	private MongoDbService mongo;

	@Override
	protected void setUp() {
		if (server == null) {
			server = MongoStub.start(0);
		}
		mongo = new MongoDbService();
		mongo.setMongoHost("127.0.0.1:" + server.getLocalAddress().getPort());
		// init() runs after the host is set, before any call.
		mongo.init();
	}

	/**
	 * Gives null for a document with no name.
	 */
	private static List<Object> names(List<Map<String, Object>> docs) {
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> doc : docs) {
			names.add(doc.get("name"));
		}
		return names;
	}

	public void testWriteAndRead() {
		String c = "places";
		mongo.save(MapUtil.mapOf("name", "a", "rank", 2), DB, c);
		List<Map<String, Object>> more = new ArrayList<Map<String, Object>>();
		for (int i = 3; i <= 8; i++) {
			more.add(MapUtil.mapOf("name", "n" + i, "rank", i, "kind", "bar"));
		}
		mongo.saveMulti(more, DB, c);
		// One single save plus six from saveMulti makes seven.
		assertEquals(7, mongo.find(DB, c).size());
		assertEquals(Arrays.<Object> asList("a"), names(mongo.find(MapUtil.mapOf("rank", 2), DB, c)));

		// find5 fetches six and leaves out the given id
		String firstBar = mongo.findOne(MapUtil.mapOf("name", "n3"), null, DB, c).get("_id").toString();
		// Of the six bars, n3 is excluded by its id, leaving five.
		List<Map<String, Object>> five = mongo.find5(MapUtil.mapOf("kind", "bar"), DB, c, firstBar);
		assertEquals(5, five.size());
		assertFalse(names(five).contains("n3"));

		// A limit of 3 with descending rank gives the three highest ranks, 8, 7 and 6.
		assertEquals(Arrays.<Object> asList("n8", "n7", "n6"), names(mongo.findAndSort(3, "rank", MongoDbService.Sort.DESC, DB, c)));
		assertEquals("a", mongo.findAndSort("rank", MongoDbService.Sort.ASC, DB, c).get(0).get("name"));

		// The projection returns rank but not name, and a query with no match gives an empty map,
		// not null.
		Map<String, Object> projected = mongo.findOne(MapUtil.mapOf("name", "a"), MapUtil.mapOf("rank", 1), DB, c);
		assertEquals(2, projected.get("rank"));
		assertFalse(projected.containsKey("name"));
		assertTrue(mongo.findOne(MapUtil.mapOf("name", "zz"), null, DB, c).isEmpty());

		// update never inserts; upsert does
		mongo.update(MapUtil.mapOf("name", "b"), MapUtil.mapOf("name", "b", "rank", 1), DB, c);
		assertTrue(mongo.find(MapUtil.mapOf("name", "b"), DB, c).isEmpty());
		mongo.upsert(MapUtil.mapOf("name", "b"), MapUtil.mapOf("name", "b", "rank", 1), true, false, DB, c);
		assertEquals(1, mongo.find(MapUtil.mapOf("name", "b"), DB, c).size());
		// Judging by the counts, the third flag is upsert (it inserted at the upsert call) and the
		// fourth applies the $set to all six bars.
		mongo.update(MapUtil.mapOf("kind", "bar"), MapUtil.mapOf("$set", MapUtil.mapOf("open", true)), false, true, DB, c);
		assertEquals(6, mongo.find(MapUtil.mapOf("open", true), DB, c).size());

		// findAndRemove returns the removed document, and a second call finds nothing and returns
		// an empty map.
		assertEquals("b", mongo.findAndRemove(MapUtil.mapOf("name", "b"), DB, c).get("name"));
		assertTrue(mongo.findAndRemove(MapUtil.mapOf("name", "b"), DB, c).isEmpty());
		mongo.remove(MapUtil.mapOf("kind", "bar"), DB, c);
		assertEquals(Arrays.<Object> asList("a"), names(mongo.find(DB, c)));
		// remove without a query empties the whole collection.
		mongo.remove(DB, c);
		assertTrue(mongo.find(DB, c).isEmpty());
	}

	public void testFindClosest() {
		String c = "geo";
		mongo.addCollection(DB, c);
		// The geo and keyword indexes are set up before any document is saved.
		mongo.ensure2DIndex(DB, c);
		// the keyword index is an ascending one
		mongo.ensureKeywordIndex(DB, c);
		boolean ascending = false;
		// Scans every index of the collection for a keywords key whose direction is 1, meaning
		// ascending.
		for (DBObject index : mongo.mongo().getDB(DB).getCollection(c).getIndexInfo()) {
			ascending |= Integer.valueOf(1).equals(((DBObject) index.get("key")).get("keywords"));
		}
		assertTrue(ascending);
		// Locations are stored as [latitude, longitude] lists.
		mongo.save(MapUtil.mapOf("name", "neptune", "kind", "seafood", "loc", Arrays.asList(42.3632, -71.0562)), DB, c);
		mongo.save(MapUtil.mapOf("name", "regina", "kind", "pizza", "loc", Arrays.asList(42.3652, -71.0564)), DB, c);
		mongo.save(MapUtil.mapOf("name", "ninfas", "kind", "mexican", "loc", Arrays.asList(29.76, -95.36)), DB, c);

		// Arguments are latitude, longitude, max distance, field, limit and query: with limit 0
		// both Boston places come back nearest first, and Houston falls outside.
		assertEquals(Arrays.<Object> asList("neptune", "regina"), names(mongo.findClosest(42.36, -71.06, 5, "loc", 0, null, DB, c)));
		assertTrue(mongo.findClosest(42.0, -72.0, 5, "loc", 0, null, DB, c).isEmpty());
		// A limit of 1 keeps only the nearest match.
		assertEquals(1, mongo.findClosest(42.36, -71.06, 5, "loc", 1, null, DB, c).size());
		// The query narrows the near-point search, and a kind with no place in range gives an
		// empty map.
		assertEquals("regina", mongo.findClosestOne(42.36, -71.06, 5, "loc", MapUtil.mapOf("kind", "pizza"), DB, c).get("name"));
		assertTrue(mongo.findClosestOne(42.36, -71.06, 5, "loc", MapUtil.mapOf("kind", "mexican"), DB, c).isEmpty());
	}

	public void testUnreachableHostGivesEmptyResults() {
		MongoDbService down = new MongoDbService();
		// Nothing listens on port 1, so save does not throw and every read comes back empty.
		down.setMongoHost("127.0.0.1:1");
		down.init();
		down.save(MapUtil.mapOf("name", "a"), DB, "places");
		assertTrue(down.find(DB, "places").isEmpty());
		assertTrue(down.findOne(MapUtil.mapOf("name", "a"), null, DB, "places").isEmpty());
	}
}
