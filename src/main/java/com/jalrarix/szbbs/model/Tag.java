/*
 * A tag made of typeid and typename, both kept as strings; Forum builds one per entry of its tags
 * array.
 */
package com.jalrarix.szbbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;
	private String typeid;
	private String typename;

	/**
	 * Missing keys leave null; a JSONException is printed.
	 */
	public Tag(JSONObject json) {
		try {
			if (json.has("typeid")) {
				typeid = json.getString("typeid");
			}
			if (json.has("typename")) {
				typename = json.getString("typename");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTypeid() {
		return typeid;
	}

	public String getTypename() {
		return typename;
	}
}
