/*
 * Carries one tweet as plain string fields with no checks, so any of them can be null. It is
 * Serializable with a fixed serialVersionUID, so serialized forms stay readable while the fields
 * are unchanged.
 */
package com.dalvevel.commons.feed.citysearch.search.query.twitter;

import java.io.Serializable;

public class Tweet implements Serializable {
	private static final long serialVersionUID = 6002738417009582118L;

	private String id;
	private String profileImageUrl;
	/**
	 * Kept as a string exactly as it was set; no date parsing happens here.
	 */
	private String createdAt;
	private String username;
	private String userid;
	private String tweet;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getTweet() {
		return tweet;
	}

	public void setTweet(String tweet) {
		this.tweet = tweet;
	}

	/**
	 * A null field prints as "null", so a tweet with no username and the text "hi" prints "null:
	 * hi".
	 */
	@Override
	public String toString() {
		return username + ": " + tweet;
	}
}
