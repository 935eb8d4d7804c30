/*
 * Static string helpers: a null-or-blank test and a word tokenizer built on the default-locale
 * word BreakIterator, which walks the boundaries and takes the span between each pair.
 */
package com.dalvevel.commons.util;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

public class StringUtil
{	
	public static String UTF8 = "utf-8";
	
	public static boolean isEmpty(String input)
	{
		// Null and whitespace-only strings both count as empty.
		return input == null ? true : input.trim().length() == 0;
	}
    
    public static List<String> split(String input)
    {
        List<String> output = new ArrayList<String>();
        
        BreakIterator boundary = BreakIterator.getWordInstance();
        
        boundary.setText(input);
        
        int start = boundary.first();
        
        // Empty input yields an empty list because the first next() returns DONE.
        for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next())
        {
            String tmp = input.substring(start, end);
            // keep multi-character tokens and single letters, skip single punctuation or whitespace characters
            if (tmp.length() > 1 || Character.isLetter(tmp.charAt(0)))
            {
                output.add(tmp);
            }
        }

        return output;
    }
}
