/*
 * Plain serializable holder of a city and state pair, with a getter and a setter for each.
 */
package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;

public class CityState implements Serializable {
	private static final long serialVersionUID = -1305924468245106364L;

	private String city;
	private String state;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
