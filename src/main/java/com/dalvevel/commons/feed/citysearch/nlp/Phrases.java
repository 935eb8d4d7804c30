/*
 * Pulls short phrases built around adjectives out of text. An adjective that follows a to-be word
 * yields the word before that, the verb and the adjective, plus the next word if it is also an
 * adjective. Any other adjective yields itself and the next word. Stop words never start or end a
 * phrase.
 */
package com.dalvevel.commons.feed.citysearch.nlp;

import com.dalvevel.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Phrases {

	public static List<String> split(String content) {
		List<String> phrases = new ArrayList<String>();
		List<String> words = StringUtil.split(content);

		// The loop starts at 1 and stops before the last word, so every candidate has a neighbour
		// on both sides. The first and last words are never taken as the adjective.
		for (int i=1; i < words.size() - 1; i++) {
			String word1 = words.get(i);
			if (!StopWords.englishStopWords.contains(word1) 
				&&  Adjective.isAdjective(word1)) {
				String word0 = words.get(i - 1); 
				if (StopWords.toBeWords.contains(word0) && i > 1) {
					try {
						if (!StopWords.englishStopWords.contains(words.get(i - 2))) {
							phrases.add(words.get(i - 2) + " " + word0 + " " + word1 
									+ (Adjective.isAdjective(words.get(i + 1)) ? (" " + words.get(i + 1)) : ""));
						}
					} catch (RuntimeException ex) {
						System.out.println(content + " word0:" + word0 + " i:"+ i);
						throw ex;
					}
				} else {
					if (!StopWords.englishStopWords.contains(words.get(i + 1))) {
						phrases.add(word1 + " " + words.get(i + 1));
					}
				}
			}
		}
		return phrases;
	}
}
