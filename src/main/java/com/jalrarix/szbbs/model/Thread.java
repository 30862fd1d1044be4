/*
 * A forum thread parsed from JSON, with its author taken from the same object by Author. Inside
 * this package the name Thread means this class, not java.lang.Thread, so the Thread field in Vote
 * is this type. After parsing, a web url is built from a fixed prefix and the tid. attachment,
 * replies and isfav can be changed later through setters.
 */
package com.jalrarix.szbbs.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Thread implements Serializable {

	private static final long serialVersionUID = -4744036789020061896L;
	/**
	 * Fixed address prefix; the thread id is appended to it.
	 */
	private static final String webUrlPrefix = "http://bbs.forum.example/showthread.php?threadid=";

	private String tid;
	private String subject;
	private String attachment;
	/**
	 * Read as int, while Post keeps its dateline as long.
	 */
	private int dateline;
	private String views;
	private String replies;
	private int digest;
	private int highlight;
	private Author author;
	private String message;
	private String tag;
	private int power;
	private int isfav;
	/**
	 * Read as int here, though Forum keeps its fid as a string.
	 */
	private int fid;
	private String fname;
	private String url;

	/**
	 * Each key is optional and leaves 0 or null when missing; a JSONException is printed and skips
	 * every later key.
	 */
	public Thread(JSONObject json) {
		author = new Author(json);
		try {
			if (json.has("tid")) {
				tid = json.getString("tid");
			}
			if (json.has("subject")) {
				subject = json.getString("subject");
			}
			if (json.has("dateline")) {
				dateline = json.getInt("dateline");
			}
			if (json.has("views")) {
				views = json.getString("views");
			}
			if (json.has("replies")) {
				replies = json.getString("replies");
			}
			if (json.has("attachment")) {
				attachment = json.getString("attachment");
			}
			if (json.has("digest")) {
				digest = json.getInt("digest");
			}
			if (json.has("highlight")) {
				highlight = json.getInt("highlight");
			}
			if (json.has("message")) {
				message = json.getString("message");
			}
			if (json.has("tag")) {
				tag = json.getString("tag");
			}
			if (json.has("power")) {
				power = json.getInt("power");
			}
			if (json.has("isfav")) {
				isfav = json.getInt("isfav");
			}
			if (json.has("fid")) {
				fid = json.getInt("fid");
			}
			if (json.has("fname")) {
				fname = json.getString("fname");
			}
			// Runs only when every read above succeeded, so after a JSONException url stays null.
			url = webUrlPrefix + tid;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTid() {
		return tid;
	}

	public String getSubject() {
		return subject;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public int getDateline() {
		return dateline;
	}

	public String getViews() {
		return views;
	}

	public String getReplies() {
		return replies;
	}

	public void setReplies(String replies) {
		this.replies = replies;
	}

	public int getDigest() {
		return digest;
	}

	public int getHighlight() {
		return highlight;
	}

	public Author getAuthor() {
		return author;
	}

	public String getMessage() {
		return message;
	}

	public String getTag() {
		return tag;
	}

	public int getPower() {
		return power;
	}

	public int getIsfav() {
		return isfav;
	}

	public void setIsfav(int isfav) {
		this.isfav = isfav;
	}

	public int getFid() {
		return fid;
	}

	public String getFname() {
		return fname;
	}

	public String getUrl() {
		return url;
	}

}
