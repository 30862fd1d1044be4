/*
 * A member's profile and login data, parsed from JSON or built by hand. Message and MessageUser
 * build one from the same JSON as their own fields, so user keys sit at that object's top level.
 * The int-only constructor sets just result and leaves the rest null or 0.
 */
package com.jalrarix.szbbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

	private static final long serialVersionUID = 9219228374093780988L;
	private String uid;
	private String username;
	private int gender;
	private int regdate;
	/**
	 * Set from JSON, the int constructor or setResult; no other field has a setter.
	 */
	private int result;
	private String session_key;
	private int groupid;
	private String lastpost;
	private int posts;
	private String oltime;
	private String credits;
	private String points;
	private String email;
	private String bday;
	private String bio;
	private String avatar;
	private String area;
	private int favthreads;
	private int favforums;
	private int msgs;
	private int power;
	private int ismobile;

	/**
	 * Leaves every field at null or 0.
	 */
	public User() {

	}

	/**
	 * Sets only uid, username and avatar; the other fields stay null or 0.
	 */
	public User(String uid, String username, String avatar) {
		super();
		this.uid = uid;
		this.username = username;
		this.avatar = avatar;
	}

	public User(int result) {
		super();
		this.result = result;
	}

	/**
	 * Each key is optional. A JSONException from any getInt or getString is printed and skips
	 * every later key, so one bad value leaves the fields after it in this order unset.
	 */
	public User(JSONObject json) {
		try {
			if (json.has("uid")) {
				uid = json.getString("uid");
			}
			if (json.has("username")) {
				username = json.getString("username");
			}
			// Read as text and then parsed; a non-numeric value throws NumberFormatException,
			// which the catch below does not take, so it leaves the constructor.
			if (json.has("gender")) {
				gender = Integer.parseInt(json.getString("gender"));
			}
			if (json.has("regdate")) {
				regdate = json.getInt("regdate");
			}
			if (json.has("result")) {
				result = json.getInt("result");
			}
			if (json.has("groupid")) {
				groupid = json.getInt("groupid");
			}
			if (json.has("session_key")) {
				session_key = json.getString("session_key");
			}
			if (json.has("lastpost")) {
				lastpost = json.getString("lastpost");
			}
			if (json.has("posts")) {
				posts = json.getInt("posts");
			}
			if (json.has("oltime")) {
				oltime = json.getString("oltime");
			}
			if (json.has("credits")) {
				credits = json.getString("credits");
			}
			if (json.has("points")) {
				points = json.getString("points");
			}
			if (json.has("email")) {
				email = json.getString("email");
			}
			if (json.has("bday")) {
				bday = json.getString("bday");
			}
			if (json.has("bio")) {
				bio = json.getString("bio");
			}
			if (json.has("avatar")) {
				avatar = json.getString("avatar");
			}
			if (json.has("area")) {
				area = json.getString("area");
			}
			if (json.has("favthreads")) {
				favthreads = json.getInt("favthreads");
			}
			if (json.has("favforums")) {
				favforums = json.getInt("favforums");
			}
			// Read as an int here, while MessageUser reads the same key as text; a non-numeric
			// msgs fails only here, leaving power and ismobile unset.
			if (json.has("msgs")) {
				msgs = json.getInt("msgs");
			}
			if (json.has("power")) {
				power = json.getInt("power");
			}
			if (json.has("ismobile")) {
				ismobile = json.getInt("ismobile");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public int getGender() {
		return gender;
	}

	public int getRegdate() {
		return regdate;
	}

	public int getResult() {
		return result;
	}

	public String getSession_key() {
		return session_key;
	}

	public int getGroupid() {
		return groupid;
	}

	public String getLastpost() {
		return lastpost;
	}

	public int getPosts() {
		return posts;
	}

	public String getOltime() {
		return oltime;
	}

	public String getCredits() {
		return credits;
	}

	public String getEmail() {
		return email;
	}

	public String getBday() {
		return bday;
	}

	public String getBio() {
		return bio;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getArea() {
		return area;
	}

	public int getFavthreads() {
		return favthreads;
	}

	public int getFavforums() {
		return favforums;
	}

	public int getMsgs() {
		return msgs;
	}

	public int getPower() {
		return power;
	}

	public int getIsmobile() {
		return ismobile;
	}

	public String getPoints() {
		return points;
	}

	public void setResult(int result) {
		this.result = result;
	}

}
