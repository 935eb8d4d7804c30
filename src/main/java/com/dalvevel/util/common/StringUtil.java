/*
 * Text helpers: a blank test, and a word splitter built on the default-locale word BreakIterator.
 */
package com.dalvevel.util.common;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    public static String UTF8 = "utf-8";
    
    public static boolean isEmpty(String input) {
        // Input of only whitespace counts as empty, and so does null.
        return input == null ? true : input.trim().length() == 0;
    }
    
    public static List<String> split(String input) {
        List<String> output = new ArrayList<String>();
        BreakIterator boundary = BreakIterator.getWordInstance();
        boundary.setText(input);
        int start = boundary.first();
        for (int end = boundary.next();
             end != BreakIterator.DONE;
             start = end, end = boundary.next()) {
            // Skip 1 character tokens that aren't letters
            String tmp = input.substring(start, end);
            // Keeps segments longer than one character and single letters, so "Hi, you!" yields Hi
            // and you and drops the comma, the space and the bang.
            if (tmp.length() > 1 || Character.isLetter(tmp.charAt(0)))
            	output.add(tmp);
        } 
        return output;
    }
}
