/*
 * Holds an author's id, name and avatar, read from a JSON object that may also hold other data;
 * Post and Thread each build one from their own JSON.
 */
package com.jalrarix.szbbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Author implements Serializable {

	private static final long serialVersionUID = 6735526633118373429L;
	private int authorid;
	private String author;
	private String avatar;

	/**
	 * Missing keys leave 0 or null; a JSONException is printed and skips the keys after it.
	 */
	public Author(JSONObject json) {
		try {
			if (json.has("authorid")) {
				authorid = json.getInt("authorid");
			}
			if (json.has("author")) {
				author = json.getString("author");
			}
			if (json.has("avatar")) {
				avatar = json.getString("avatar");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getAuthorid() {
		return authorid;
	}

	public String getAuthor() {
		return author;
	}

	public String getAvatar() {
		return avatar;
	}

}
