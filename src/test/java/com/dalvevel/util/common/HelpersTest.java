/*
 * Checks the small helpers of util.common (string splitting, map building, list merging, builders)
 * and SynchronizedMap, which creates each value once per key and caches it. Also checks that the
 * searcher map hands out a single searcher per index path.
 */
package com.dalvevel.util.common;

import com.dalvevel.util.lucene.SynchronizedSearcherMap;
import com.dalvevel.testutil.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * The small helpers of util.common and the searcher map.
 */
public class HelpersTest extends TestCase {

	public void testStringAndCollections() {
		// Punctuation is dropped and so is the lone 7, while b2 stays as a token.
		assertEquals(Arrays.asList("Dr", "Who", "a", "b2"), StringUtil.split("Dr. Who: a 7 b2!"));
		assertTrue(StringUtil.isEmpty(" \t"));
		assertFalse(StringUtil.isEmpty(" x"));

		Map<String, Object> full = new HashMap<String, Object>();
		full.put("a", 1);
		full.put("b", null);
		// Key b is kept although its value is null, and absent key c is left out, so the result
		// has two entries.
		Map<String, Object> sub = MapUtil.subMap(full, "a", "b", "c");
		assertEquals(2, sub.size());
		assertTrue(sub.containsKey("b"));
		// When a key repeats, the later value wins.
		assertEquals(2, MapUtil.mapOf("a", 1, "a", 2).get("a"));
		try {
			MapUtil.mapOf("a");
			fail("odd count");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			MapUtil.mapOf(1, "a");
			fail("key not a string");
		} catch (IllegalArgumentException expected) {
		}

		List<String> one = Arrays.asList("x");
		// With one side null, merge returns the other list itself, not a copy; both null gives
		// null.
		assertSame(one, CollectionUtil.merge(null, one));
		assertEquals(Arrays.asList("x", "x"), CollectionUtil.merge(one, one));
		assertNull(CollectionUtil.merge(null, null));
	}

	public void testBuildersAndSynchronizedMaps() throws Exception {
		AbstractBuilder<String> builder = new AbstractBuilder<String>(String.class) {
			public String build() {
				return "built";
			}
		};
		assertEquals(String.class, builder.buildClass());
		assertTrue(BuilderUtil.isBuilder(builder.getClass()));
		assertFalse(BuilderUtil.isBuilder(String.class));

		final List<String> created = new ArrayList<String>();
		// The created list records each call to createObject, so the test can see that a key is
		// created only once.
		SynchronizedMap<String> map = new SynchronizedMap<String>() {
			protected String createObject(String key) throws Exception {
				if (key.equals("bad")) {
					throw new IllegalStateException(key);
				}
				created.add(key);
				return key.toUpperCase();
			}
		};
		assertEquals("A", map.getOrCreateValue("a"));
		assertEquals("A", map.getOrCreateValue("a"));
		assertEquals(Arrays.asList("a"), created);
		try {
			map.getOrCreateValue("bad");
			fail("creation failed");
		} catch (IllegalStateException expected) {
		}
		// map_ is read directly to show that a failed creation leaves no entry behind for the key.
		assertFalse(((Collection<?>) map.map_.keySet()).contains("bad"));

		String main = Sample.dir() + "/main";
		// Two lookups of the same index path return the very same searcher object.
		assertSame(SynchronizedSearcherMap.instance().getOrCreateValue(main), SynchronizedSearcherMap.instance().getOrCreateValue(main));
	}
}
