/*
 * Declares a constructor taking two strings and a main method, both with empty bodies.
 */
package com.dalvevel.commons.feed.localeze;

public class WhereIdAdder {
	public WhereIdAdder(String csIdMapFile, String foobar) {

	}

	public static void main(String[] args) throws Exception {

	}
}
