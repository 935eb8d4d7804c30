package com.dalvevel.commons.feed.citysearch.search;

import com.dalvevel.commons.feed.citysearch.CSListingDocumentFactory;

import java.io.File;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Writes listing documents into a new index, with the analyzer the searches parse with.
 */
public class CSListingIndexer {
	private final IndexWriter writer;

	private CSListingIndexer(IndexWriter writer) {
		this.writer = writer;
	}

	/**
	 * Opens a new index at path, replacing any index there.
	 */
	public static CSListingIndexer newInstance(String path) {
		try {
			return new CSListingIndexer(new IndexWriter(new NIOFSDirectory(new File(path)),
					CSListingDocumentFactory.getAnalyzerWrapper(), true, IndexWriter.MaxFieldLength.UNLIMITED));
		} catch (Exception ex) {
			throw new IllegalArgumentException("Error while creating index " + path, ex);
		}
	}

	public void index(Document document) {
		try {
			writer.addDocument(document);
		} catch (Exception ex) {
			throw new IllegalStateException("Error while indexing", ex);
		}
	}

	public void close() {
		try {
			writer.close();
		} catch (Exception ex) {
			throw new IllegalStateException("Error while closing index", ex);
		}
	}
}
