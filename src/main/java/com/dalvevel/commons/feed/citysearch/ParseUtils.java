package com.dalvevel.commons.feed.citysearch;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads values out of feed XML elements.
 */
public class ParseUtils {
	private ParseUtils() {
	}

	/**
	 * The attribute's value, or null when the element has no such attribute.
	 */
	public static String getAttributeValue(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * The trimmed text of the first child element with that tag name, or null when there is none.
	 */
	public static String getChildValueByName(Element element, String name) {
		NodeList children = element.getElementsByTagName(name);
		if (children.getLength() == 0) {
			return null;
		}
		return children.item(0).getTextContent().trim();
	}
}
