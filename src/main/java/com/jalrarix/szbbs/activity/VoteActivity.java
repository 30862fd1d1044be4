/*
 * Shows the current user's votes, fetched by user id through getVoteList, in a pull-to-refresh
 * list. Each pull runs GetVoteList, which reloads page 0, replaces the adapter contents and shows
 * the footer only when a full page arrived.
 */
package com.jalrarix.szbbs.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.VoteAdapter;
import com.jalrarix.szbbs.model.Vote;
import com.jalrarix.szbbs.util.TimeUtil;
import com.jalrarix.szbbs.view.ListFooterView;
import com.jalrarix.szbbs.view.PullToRefreshListView;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class VoteActivity extends ResourceActivity {
	public static final String TAG = "VoteActivity";
	public static final boolean DEBUG = false;
	private PullToRefreshListView vote_list;
	private VoteAdapter listAdapter;
	private ListFooterView footerview;
	private boolean hasFooter;
	private int avgpage = Preferences.AVAPAGE;
	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote);
		vote_list = (PullToRefreshListView) findViewById(R.id.vote_list);
		footerview = new ListFooterView(this);
		// The footer is attached once, before setAdapter, and afterwards only shown or hidden, so
		// hasFooter tracks its visibility rather than its presence.
		vote_list.addFooterView(footerview);
		listAdapter = new VoteAdapter(this, this.getLoadingDialog());
		vote_list.setAdapter(listAdapter);
		footerview.setVisibility(View.GONE);
		vote_list
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						new GetVoteList().execute(true);
					}
				});
		vote_list.prepareForRefresh();
		// The first load is started the same way as a pull-to-refresh.
		new GetVoteList().execute(true);
	}

	private class GetVoteList extends AsyncTask<Boolean, Void, List<Vote>> {

		@Override
		protected void onPreExecute() {
			// Nothing here advances page, so every load asks for the first page.
			page = 0;
		}

		@Override
		protected List<Vote> doInBackground(Boolean... params) {
			try {
				// The list is keyed by the current user's uid, not by a forum.
				return hfbbs.getHfbbs().getVoteList(
						hfbbs.getCurrentUser().getUid(), page, true);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Vote> result) {
			if (result == null) {
				// On failure the footer is hidden and a load error is shown, while the earlier
				// rows stay.
				footerview.setVisibility(View.GONE);
				hasFooter = false;
				Toast.makeText(VoteActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// With a page size of 20, a 20-item result shows the footer and a 7-item result
				// hides it.
				if (result.size() >= avgpage && (!hasFooter)) {
					footerview.setVisibility(View.VISIBLE);
					hasFooter = true;
				} else if (hasFooter && result.size() < avgpage) {
					footerview.setVisibility(View.GONE);
					hasFooter = false;
				}
				// Each load replaces the rows instead of appending.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			// Closes the refresh header on success and failure alike, labelled with the current
			// time.
			vote_list.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onPostExecute(result);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

		}
		return false;
	}

	@Override
	public String getPageName() {
		return "投票调查贴";
	}
}
