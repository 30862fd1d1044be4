/*
 * A private message: the user fields come from a User built over the same JSON object, and the
 * text, time, new flag and pmid are read beside them.
 */
package com.jalrarix.szbbs.model;

import com.jalrarix.szbbs.util.TimeUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {

	private static final long serialVersionUID = -3445543590971975969L;
	public static final int MESSAGE_FROM = 0;
	public static final int MESSAGE_TO = 1;
	private User user;
	private String message;
	private String dateline;
	private boolean isnew;
	private String pmid;

	public Message(JSONObject json) {
		this.user = new User(json);
		try {
			if (json.has("message")) {
				message = json.getString("message");
			}
			if (json.has("dateline")) {
				dateline = json.getString("dateline");
			}
			// Boolean.parseBoolean is true only for the text true in any letter case, so "1" gives
			// false.
			if (json.has("isnew")) {
				isnew = Boolean.parseBoolean(json.getString("isnew"));
			}
			if (json.has("pmid")) {
				pmid = json.getString("pmid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public User getUser() {
		return user;
	}

	public String getMessage() {
		return message;
	}

	public String getDateline() {
		return dateline;
	}

	public boolean isIsnew() {
		return isnew;
	}

	public String getPmid() {
		return pmid;
	}

	/**
	 * dateline must be set and hold a whole number, or Long.parseLong throws
	 * NumberFormatException.
	 */
	public String getTimeText() {
		return TimeUtil.getBetween(Long.parseLong(dateline));
	}

}
