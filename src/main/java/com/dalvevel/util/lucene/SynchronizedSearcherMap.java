/*
 * Process-wide singleton map of IndexSearchers keyed by index directory path; createObject opens a
 * searcher on that path with NIOFSDirectory and stores it in the shared map_ before returning it.
 */
package com.dalvevel.util.lucene;

import com.dalvevel.util.common.SynchronizedMap;

import java.io.File;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.NIOFSDirectory;

public class SynchronizedSearcherMap extends SynchronizedMap<IndexSearcher> {
	
	private static SynchronizedSearcherMap instance_ = new SynchronizedSearcherMap();

	@Override
	protected IndexSearcher createObject(String key) throws Exception {
		IndexSearcher searcher = new IndexSearcher(new NIOFSDirectory(new File(key)));
		map_.put(key, searcher);
		return searcher;
	}// createObject

	public static SynchronizedSearcherMap instance() {
		return instance_;
	}

}
