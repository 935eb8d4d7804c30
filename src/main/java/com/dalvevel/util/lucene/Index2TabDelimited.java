/*
 * Writes every live document of an index to a text file, one line per document, holding the chosen
 * fields' stored values joined by the delimiter. main opens the index and picks the field names,
 * either from a comma list or from all indexed fields. It then calls dumpIndex, which walks the
 * document numbers and hands each document to dumpDoc. The delimiter and escape character are
 * static, so either setter changes them for every instance.
 */
package com.dalvevel.util.lucene;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Dumps the documents of a lucene index as tab delimited lines, one line per document.
 */
public class Index2TabDelimited {
    protected static Character delimiter = '\t';
    protected static Character escapeChar = ' ';
    
    public void setDelimiter(Character d) {
        delimiter = d;
    }
    public void setEscapeChar(Character d) {
        escapeChar = d;
    }
    
    protected void dumpDoc(Document doc, BufferedWriter writer, Collection<String> fieldNames) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String fieldName : fieldNames) {
            String f = doc.get(fieldName);
            // Null or empty values become one space, so the field still takes up a column and
            // every line keeps the same field count.
            if (StringUtils.isEmpty(f)) { f = " "; }
            
            // Escape of delimiter and newline
            f = f.replace(delimiter, escapeChar);
            f = f.replace('\n', ' ');
            
            // Fields a and b build a, TAB, b, TAB here, and the trailing delimiter is cut next.
            sb.append(f).append(delimiter);
        }
        // At least one field name is needed: with none, the length is 0 and setLength(-1) throws.
        sb.setLength(sb.length() - 1); // last char is delimiter so drop it
        writer.write(sb.toString());
        writer.newLine();
    }
    
    
    /**
     * Format: fieldName on each line.
     * @param fieldNames
     * @param writer
     */
    public void dumpFields(Collection<String> fieldNames, BufferedWriter writer) throws IOException {
        // Writes only the names, one per line, in the collection's iteration order.
        for (String fieldName : fieldNames) {
            writer.write(fieldName);
            writer.newLine();
        }
    }
    
    public static interface FieldNameChooser {
        public Collection<String> chooseFieldNames(IndexReader reader);
    }
    
    /**
     * Takes every field name the reader reports as indexed; only stored values are printed, so a
     * field that is indexed but not stored prints as a space.
     */
    public static class IndexedFieldChooser implements FieldNameChooser {
        public Collection<String> chooseFieldNames(IndexReader reader) {
            return reader.getFieldNames(IndexReader.FieldOption.INDEXED);
        }
    }
    
    /**
     * Returns the collection it was given, whatever the reader.
     */
    public static class StaticFieldChooser implements FieldNameChooser {
        Collection<String> fieldNames_;
        public StaticFieldChooser(Collection<String> f) {
            fieldNames_ = f;
        }
        public Collection<String> chooseFieldNames(IndexReader reader) {
            return fieldNames_;
        }
    }
    
    /**
     * Will dump the fields chosen by policy for every document to output
     * @param output
     * @throws IOException 
     */
    public void dumpIndex(String output, IndexReader reader, FieldNameChooser policy) throws IOException {
        BufferedWriter writer = null;
        try {
            // The fields are chosen once, before the output is opened, so every line has the same
            // columns.
            Collection<String> fields = policy.chooseFieldNames(reader);
            writer = new BufferedWriter(new FileWriter(new File(output)));
            int maxDoc = reader.maxDoc();
            // Visits every document number below maxDoc in index order, skipping deleted ones.
            for (int i = 0; i < maxDoc; ++i) {
                if (reader.isDeleted(i)) { continue; }
                Document doc = reader.document(i);
                dumpDoc(doc, writer, fields);
            }
        } finally {
            // Closing in finally flushes the buffered lines and releases the file even when
            // reading a document fails.
            if (writer != null) { writer.close(); }
        }
    }
    
    /**
     * Only the whole string is trimmed, so "a, b" gives "a" and " b", and the returned list has a
     * fixed size.
     */
    protected static Collection<String> splitFieldNames(String input) {
        input = input.trim();
        String[] ss = input.split(",");
        return Arrays.asList(ss);
    }
    
    public static void main (String[] args) throws CorruptIndexException, IOException {
        String indexDir = args[0];
        String outputFile = args[1];
        
        FieldNameChooser chooser = null;
        // Only exactly four arguments select the comma list in args[3]; any other count uses all
        // indexed fields.
        if (args.length == 4) {
            String ff = args[3];
            chooser = new StaticFieldChooser(splitFieldNames(ff));
        } else {
            chooser = new IndexedFieldChooser();
        }
        
        IndexReader reader = null;
        try { 
            reader = IndexReader.open(new NIOFSDirectory(new File(indexDir)));
            Index2TabDelimited dumper = new Index2TabDelimited();
            dumper.dumpIndex(outputFile, reader, chooser);
        } finally {
            // The reader is closed after dumpIndex has closed its writer, whether or not the dump
            // succeeded.
            if (reader != null) { reader.close(); }
        }
    }
}
