/*
 * Shows the threads of one forum, received as the "forum" extra, in a pull-to-refresh list filled
 * a page at a time from hfbbs.getHfbbs().getThread. GetThread reloads from page 0 and replaces the
 * adapter contents. GetMoreThread starts when the footer row is tapped, moves on to the next page
 * and appends what it gets. Both tasks share the page counter and the hasFooter flag, and each
 * adds or removes the footer depending on whether its page came back full. Tapping a thread opens
 * PostActivity when the current user's power is at least the thread's.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.ThreadAdapter;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.util.TimeUtil;
import com.jalrarix.szbbs.view.ListFooterView;
import com.jalrarix.szbbs.view.PullToRefreshListView;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ThreadlistActivity extends ResourceActivity {
	public static final String TAG = "ThreadlistActivity";
	public static final boolean DEBUG = false;
	private PullToRefreshListView focuslist;

	private Forum forum;
	private ThreadAdapter listAdapter;
	private ListFooterView footerview;
	/**
	 * True while footerview is attached to the list, so the tasks call addFooterView or
	 * removeFooterView only when the state actually changes.
	 */
	private boolean hasFooter;
	private int avgpage = Preferences.AVAPAGE;
	/**
	 * Zero-based page of the latest request; GetThread resets it and GetMoreThread advances it.
	 */
	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.focus);
		forum = (Forum) this.getIntent().getSerializableExtra("forum");
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);

		footerview = new ListFooterView(this);
		listAdapter = new ThreadAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				new GetThread().execute(true);
			}
		});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer row comes after the header row and all items
				if (position == (listAdapter.getCount() + 2 - 1)) {
					// With 20 threads, rows 1 to 20 are items and row 21 is the footer; when the
					// list is empty, no further page is requested.
					if (listAdapter.getCount() != 0) {
						new GetMoreThread().execute();
					}
				} else if (position != 0) {
					// Rows are shifted by the header row, so row 5 maps to adapter item 4.
					Log.i(TAG,
							listAdapter.getItem(position - 1)
									.getTid());
					// A thread opens only when the user's power reaches the thread's power;
					// otherwise a notice reports that read permission is too low.
					if (hfbbs.getCurrentUser().getPower() >= listAdapter
							.getItem(position - 1).getPower()) {
						Intent intent = new Intent(ThreadlistActivity.this,
								PostActivity.class);
						intent.putExtra("thread", (Serializable) listAdapter
								.getItem(position - 1));
						startActivity(intent);
					} else {
						Toast.makeText(ThreadlistActivity.this, "您的阅读权限不够",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Shows the refreshing header before the first load, and GetThread's onRefreshComplete
		// closes it.
		focuslist.prepareForRefresh();
		// The first load passes false as getThread's last argument, while a pull-to-refresh passes
		// true.
		new GetThread().execute(false);

	}

	private class GetThread extends AsyncTask<Boolean, Void, List<Thread>> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the request always reads page 0.
			page = 0;
		}

		@Override
		protected List<Thread> doInBackground(Boolean... params) {
			try {
				return hfbbs.getHfbbs().getThread(forum.getFid(), page,
						params[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Protocol, JSON and I/O failures are printed and turned into null, which
			// onPostExecute reports as a load error.
			return null;
		}

		@Override
		protected void onPostExecute(List<Thread> result) {
			if (result == null) {
				// After a failed reload the footer is removed so no further page can be requested,
				// and the rows already shown stay.
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(ThreadlistActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();

			} else {
				// A full page suggests more exist: with a page size of 20, a 20-item result adds
				// the footer and a 13-item result removes it.
				if (result.size() >= avgpage && (!hasFooter)) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// A reload replaces the rows rather than appending to them.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			// Runs on success and failure alike, so the refresh header always closes, stamped with
			// the current time.
			focuslist.onRefreshComplete(TimeUtil
					.toDateAndTime(new Date().getTime()));
			super.onPostExecute(result);
		}

	}

	private class GetMoreThread extends AsyncTask<Void, Void, List<Thread>> {

		@Override
		protected void onPreExecute() {
			// Advanced before the background request reads it, so that request fetches the next
			// page.
			page++;
			footerview.setPBVisible();
		}

		@Override
		protected List<Thread> doInBackground(Void... params) {
			try {
				return hfbbs.getHfbbs().getThread(forum.getFid(), page, true);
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
		protected void onPostExecute(List<Thread> result) {
			footerview.setPBGone();
			if (result == null) {
				// Rolls the counter back so the next tap asks for the same page again.
				page--;
				Toast.makeText(ThreadlistActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();

			} else {
				if (result.size() >= avgpage && (!hasFooter)) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Appends to the rows already loaded, keeping them in place.
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public String getPageName() {
		return "主题列表";
	}

}
