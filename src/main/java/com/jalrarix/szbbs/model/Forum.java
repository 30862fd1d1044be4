/*
 * Parses a forum's JSON into counts, flags and an optional list of tags. Counts stay as strings,
 * while haschild and isfav are ints, and isfav can be changed later through setIsfav.
 */
package com.jalrarix.szbbs.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum implements Serializable {

	private static final long serialVersionUID = 2667871954872076949L;
	private String fid;
	/**
	 * Defaults to empty, so getName is not null when the JSON lacks a name.
	 */
	private String name = "";
	private String threads;
	private String posts;
	private String todayposts;
	private int haschild;
	private int isfav;
	private ArrayList<Tag> tags;

	public Forum(String name) {
		super();
		this.name = name;
	}

	/**
	 * A JSONException is dropped without output; fields read before it keep their values and later
	 * ones keep their defaults.
	 */
	public Forum(JSONObject json) {
		try {
			if (json.has("fid")) {
				fid = json.getString("fid");
			}
			if (json.has("name")) {
				name = json.getString("name");
			}
			if (json.has("threads")) {
				threads = json.getString("threads");
			}
			if (json.has("posts")) {
				posts = json.getString("posts");
			}
			if (json.has("todayposts")) {
				todayposts = json.getString("todayposts");
			}
			if (json.has("haschild")) {
				haschild = json.getInt("haschild");
			}
			if (json.has("isfav")) {
				isfav = json.getInt("isfav");
			}

			// tags stays null without a tags key, and an empty array gives an empty list.
			// Otherwise a placeholder Tag with typeid 0 comes first, so an array of 3 entries
			// yields a list of 4.
			if (json.has("tags")) {
				tags = new ArrayList<Tag>();
				JSONArray ja = json.getJSONArray("tags");
				if (ja.length() > 0) {
					tags.add(new Tag(
							new JSONObject(
									"{\"typeid\":\"0\",\"typename\":\"请选择分类\"}")));
				}
				for (int i = 0; i < ja.length(); i++) {
					tags.add(new Tag(ja.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
		}
	}

	public String getFid() {
		return fid;
	}

	public String getName() {
		return name;
	}

	public String getThreads() {
		return threads;
	}

	public String getPosts() {
		return posts;
	}

	public String getTodayposts() {
		return todayposts;
	}

	public int getHaschild() {
		return haschild;
	}

	public int getIsfav() {
		return isfav;
	}

	public void setIsfav(int isfav) {
		this.isfav = isfav;
	}

	public ArrayList<Tag> getTags() {
		return tags;
	}

}
