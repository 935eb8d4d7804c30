package com.dalvevel.commons.feed.citysearch.search.query;

import com.dalvevel.commons.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GeoSynonym{

	private static HashMap<String, String> cityMap_ = new HashMap<String, String>();

	static{
		cityMap_.put("atl", "atlanta");
		cityMap_.put("kc", "kansas city");
		cityMap_.put("la", "los angeles");
		cityMap_.put("chi", "chicago");
		cityMap_.put("nyc", "new york city");
		cityMap_.put("ind", "indianapolis");
		cityMap_.put("cha", "chattanooga");
		cityMap_.put("col", "columbus");
		cityMap_.put("cin", "cincy");
		cityMap_.put("buf", "buffalo");
		cityMap_.put("alb", "albany");
		cityMap_.put("orl", "orlando");
		cityMap_.put("mem", "memphis");
		cityMap_.put("sd", "san diego");
		cityMap_.put("sf", "san francisco");
		cityMap_.put("phx", "phoenix");
		cityMap_.put("bos", "boston");
		cityMap_.put("dc", "washington dc");
		cityMap_.put("cle", "cleveland");
		cityMap_.put("pgh", "pittsburgh");
		cityMap_.put("det", "detroit");
		cityMap_.put("grb", "green bay");
		cityMap_.put("phi", "philadelphia");
		cityMap_.put("mia", "miami");
		cityMap_.put("jax", "jacksonville");
		cityMap_.put("stl", "st. louis");
		cityMap_.put("sea", "seattle");
	}
	
	/**
	 * Checks location for presence of city abbreviations and
	 * replaces the first one found with the full city name.
	 * @param location Location string to search for cities in
	 * @return trimmed location string with the abbreviation replaced, or the same string if no abbreviation exists
	 */
	public static String substituteCityAbbrevs(String location){
		// Input that StringUtil.isEmpty accepts is returned unchanged.
		if(StringUtil.isEmpty(location)){
			return location;
		}
		Iterator<Map.Entry<String, String>> iterator = cityMap_.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, String> entry = iterator.next();
			// The abbreviation must have a space on both sides, so one at the very start or end is
			// not found. Matching is case-sensitive. When several abbreviations occur, HashMap
			// iteration order decides which one is replaced.
			if(location.contains(" " + entry.getKey() + " ")){
				// Every whitespace-bounded occurrence of this one key is replaced. For example,
				// "bars in la ca" becomes "bars in los angeles ca".
				String regex = "\\s" + entry.getKey() + "\\s";
				location = location.replaceAll(regex, " " + entry.getValue() + " ");
				// Only this path trims; a location with no match comes back untrimmed.
				return location.trim();
			}
		}

		return location;
	}

	/**
	 * Return a synonym for the passed in cityName.
	 * @param cityName
	 * @return Synonymous string or null
	 */
	public static String getSynCity(String cityName){
		// The name is trimmed and lowercased before lookup, so " NYC " gives "new york city".
		// Unknown names give null.
		return cityName == null?null:cityMap_.get(cityName.trim().toLowerCase());
	}
}
