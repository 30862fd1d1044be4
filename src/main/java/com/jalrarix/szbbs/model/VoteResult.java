/*
 * Bundles an oids string with a Vote and two Android BaseAdapter objects, so they travel as one
 * value.
 */
package com.jalrarix.szbbs.model;

import android.widget.BaseAdapter;

import java.io.Serializable;

public class VoteResult implements Serializable {

	private static final long serialVersionUID = -604455443472511075L;

	private String oids;
	private Vote vote;
	private BaseAdapter optionAdapter;
	private BaseAdapter itemAdapter;

	/**
	 * Arguments come as item adapter then option adapter, the reverse of the field order.
	 */
	public VoteResult(String oids, Vote vote, BaseAdapter itemAdapter,
			BaseAdapter optionAdapter) {
		super();
		this.vote = vote;
		this.oids = oids;
		this.itemAdapter = itemAdapter;
		this.optionAdapter = optionAdapter;
	}

	public Vote getVote() {
		return vote;
	}

	public String getOids() {
		return oids;
	}

	public BaseAdapter getOptionAdapter() {
		return optionAdapter;
	}

	public BaseAdapter getItemAdapter() {
		return itemAdapter;
	}

}
