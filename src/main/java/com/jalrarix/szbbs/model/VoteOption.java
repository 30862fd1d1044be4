/*
 * One poll option parsed from JSON: oid, option text, poll count and an isvote flag that setIsvote
 * can change.
 */
package com.jalrarix.szbbs.model;

import java.io.Serializable;

import org.json.JSONObject;

public class VoteOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String oid;
	private String option;
	private int poll;
	private boolean isvote;

	/**
	 * isvote is true only for "1". A non-numeric poll throws NumberFormatException, which catch
	 * Exception takes and prints, and poll stays 0.
	 */
	public VoteOption(JSONObject json) {
		try {
			if (json.has("oid")) {
				oid = json.getString("oid");
			}
			if (json.has("option")) {
				option = json.getString("option");
			}
			if (json.has("option")) {
				option = json.getString("option");
			}
			if (json.has("isvote")) {
				isvote = "1".equals(json.getString("isvote"));
			}
			if (json.has("poll")) {
				poll = Integer.parseInt(json.getString("poll"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isIsvote() {
		return isvote;
	}

	public void setIsvote(boolean isvote) {
		this.isvote = isvote;
	}

	public String getOid() {
		return oid;
	}

	public String getOption() {
		return option;
	}

	public int getPoll() {
		return poll;
	}

}
