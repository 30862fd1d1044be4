/*
 * One entry of a message list: a User read from the same JSON object, plus the last message, its
 * time and the msgs text.
 */
package com.jalrarix.szbbs.model;

import com.jalrarix.szbbs.util.TimeUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUser implements Serializable {

	private static final long serialVersionUID = 8527944187382071458L;
	private User user;
	private String lastmessage;
	private String lasttime;
	private String msgs;

	public MessageUser(JSONObject json) {
		this.user = new User(json);
		try {
			if (json.has("lastmessage")) {
				lastmessage = json.getString("lastmessage");
			}
			if (json.has("lasttime")) {
				lasttime = json.getString("lasttime");
			}
			// User reads this same msgs key as an int; here it is kept as text.
			if (json.has("msgs")) {
				msgs = json.getString("msgs");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public User getUser() {
		return user;
	}

	public String getLastmessage() {
		return lastmessage;
	}

	public String getLasttime() {
		return lasttime;
	}

	public String getMsgs() {
		return msgs;
	}

	/**
	 * lasttime must be set and numeric, or Long.parseLong throws.
	 */
	public String getTimeText() {
		return TimeUtil.getBetween(Long.parseLong(lasttime));
	}

}
