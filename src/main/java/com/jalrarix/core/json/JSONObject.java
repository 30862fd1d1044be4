/*
 * Thin subclass of org.json.JSONObject that only exposes parsing from a JSON string.
 */
package com.jalrarix.core.json;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

	public JSONObject(String json) throws JSONException {
		super(json);
	}
}
