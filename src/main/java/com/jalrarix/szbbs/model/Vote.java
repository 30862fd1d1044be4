/*
 * A poll parsed from JSON, with a Thread read from the same object. Numbers and flags arrive as
 * strings and are parsed here, and the options array becomes VoteOption objects. getStatusText and
 * getTimeText turn status and dateline into display text.
 */
package com.jalrarix.szbbs.model;

import com.jalrarix.szbbs.util.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vote implements Serializable {

	private static final long serialVersionUID = -4148467344416515590L;

	private String tid;
	private String subject;
	private String attachment;
	private long dateline;
	private int votes;
	private int status;
	private boolean ismult;
	private boolean isvote;

	private Thread thread;
	private List<VoteOption> voteOptionList;

	public Vote(JSONObject json) {
		// catch Exception takes JSONException and NumberFormatException alike; either is printed
		// and leaves every later field at its default, including a null option list.
		try {
			thread = new Thread(json);// 同时解析vote下的主题

			if (json.has("tid")) {
				tid = json.getString("tid");
			}
			if (json.has("subject")) {
				subject = json.getString("subject");
			}
			if (json.has("attachment")) {
				attachment = json.getString("attachment");
			}
			if (json.has("dateline")) {
				dateline = Long.parseLong(json.getString("dateline"));
			}
			if (json.has("votes")) {
				votes = Integer.parseInt(json.getString("votes"));
			}
			if (json.has("status")) {
				status = Integer.parseInt(json.getString("status"));
			}
			// True only for the exact text "1"; "0", "true" or a missing key give false.
			if (json.has("ismult")) {
				ismult = "1".equals(json.getString("ismult"));
			}
			if (json.has("isvote")) {
				isvote = "1".equals(json.getString("isvote"));
			}
			if (json.has("options")) {
				voteOptionList = getVoteOptionList(json.getString("options"));
			}
		} catch (Exception e) {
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

	public int getVotes() {
		return votes;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * 0 and 1 each get their own label; any other status, such as 2 or -1, gets the third.
	 */
	public String getStatusText() {
		return status == 0 ? "投票取消"
				: (status == 1 ? "投票进行中" : "投票结束");
	}

	public boolean isIsvote() {
		return isvote;
	}

	public boolean isIsmult() {
		return ismult;
	}

	public Long getDateline() {
		return dateline;
	}

	public String getTimeText() {
		return TimeUtil.getBetween(dateline);
	}

	public List<VoteOption> getVoteOptionList() {
		return voteOptionList;
	}

	/**
	 * Builds a new list on each call without setting voteOptionList; an empty array gives an empty
	 * list, and a bad element throws JSONException to the caller.
	 */
	public List<VoteOption> getVoteOptionList(String json) throws JSONException {
		List<VoteOption> tlist = new ArrayList<VoteOption>();
		JSONArray ja = new JSONArray(json);
		for (int i = 0; i < ja.length(); i++) {
			tlist.add(new VoteOption(ja.getJSONObject(i)));
		}
		return tlist;
	}

	public Thread getThread() {
		return thread;
	}

}
