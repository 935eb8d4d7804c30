/*
 * Stand-in for a MongoDB server, which cannot be had here: mongo-java-server's in-memory backend
 * on a loopback port, with the legacy geo operator that MongoDbService.findClosest sends and the
 * backend lacks, {prop: {$within: {$center: [[x, y], r]}}}: the point [a, b] stored under prop
 * lies within r of the centre, plane distance, as MongoDB's legacy 2d $center does. Not part of
 * the product.
 */
package com.dalvevel.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;

import java.util.List;
import java.util.Map;

public class MongoStub extends MemoryBackend {

	/**
	 * Starts the server on 127.0.0.1 at port (0 picks a free one).
	 */
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoStub());
		server.bind("127.0.0.1", port);
		return server;
	}

	/**
	 * Argument: the port.
	 */
	public static void main(String[] args) {
		MongoServer server = start(Integer.parseInt(args[0]));
		System.out.println("mongodb stand-in on " + server.getLocalAddress());
	}

	@Override
	public MemoryDatabase openOrCreateDatabase(String databaseName) {
		return new MemoryDatabase(databaseName, getCursorRegistry()) {
			@Override
			protected MemoryCollection openOrCreateCollection(String collectionName, CollectionOptions options) {
				return new GeoCollection(this, collectionName, options);
			}
		};
	}

	private class GeoCollection extends MemoryCollection {
		GeoCollection(MemoryDatabase database, String collectionName, CollectionOptions options) {
			super(database, collectionName, options, getCursorRegistry());
		}

		@Override
		protected boolean documentMatchesQuery(Document document, Document query) {
			Document rest = new Document();
			for (Map.Entry<String, Object> entry : query.entrySet()) {
				Object center = centerOf(entry.getValue());
				if (center == null) {
					rest.put(entry.getKey(), entry.getValue());
				} else if (!within(document.get(entry.getKey()), (List<?>) center)) {
					return false;
				}
			}
			return super.documentMatchesQuery(document, rest);
		}

		/** the [[x, y], r] of a {$within: {$center: ...}} condition, or null */
		private Object centerOf(Object condition) {
			if (condition instanceof Map && ((Map<?, ?>) condition).get("$within") instanceof Map) {
				return ((Map<?, ?>) ((Map<?, ?>) condition).get("$within")).get("$center");
			}
			return null;
		}

		private boolean within(Object point, List<?> center) {
			if (!(point instanceof List) || ((List<?>) point).size() < 2) {
				return false;
			}
			List<?> p = (List<?>) point;
			List<?> c = (List<?>) center.get(0);
			double dx = number(p.get(0)) - number(c.get(0));
			double dy = number(p.get(1)) - number(c.get(1));
			return Math.sqrt(dx * dx + dy * dy) <= number(center.get(1));
		}

		private double number(Object value) {
			return ((Number) value).doubleValue();
		}
	}
}
