/*
 * Shows the current user's own threads in a pull-to-refresh list, fetched one page at a time by
 * user id. GetThread resets the shared page counter to zero and replaces the adapter's rows.
 * GetMoreThread advances the counter and appends the next page. After each result, both tasks
 * decide whether the load-more footer should be attached, tracking it in hasFooter. Tapping a row
 * opens PostActivity only when the user's power is at least the thread's power, and tapping the
 * footer row loads the next page.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.ThreadAdapter;
import com.jalrarix.szbbs.util.TimeUtil;
import com.jalrarix.szbbs.view.ListFooterView;
import com.jalrarix.szbbs.view.PullToRefreshListView;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MyThreadActivity extends ResourceActivity {
	public static final String TAG = "MyThreadActivity";
	public static final boolean DEBUG = false;
	private TextView title;
	private PullToRefreshListView focuslist;
	private ListFooterView footerview;
	private Button top_back_btn;
	private ThreadAdapter listAdapter;
	/**
	 * Zero-based page index shared by both tasks: GetThread resets it, GetMoreThread advances it
	 * and rolls it back on failure.
	 */
	private int page;
	/**
	 * Row-count threshold: a result with at least this many rows is taken to mean more pages may
	 * follow, so the footer is kept.
	 */
	private int avgpage = Preferences.AVAPAGE;
	/**
	 * Mirrors whether footerview is attached, so the footer is not added twice or removed when
	 * absent.
	 */
	private boolean hasFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mythread);
		title = (TextView) findViewById(R.id.top_nav_title);
		title.setText("我的帖子");

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		footerview = new ListFooterView(this);
		listAdapter = new ThreadAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						new GetThread().execute(true);
					}
				});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is never an item, so items occupy positions 1 to getCount() and the
				// footer sits at getCount()+1. With 3 threads, positions 1–3 open threads and
				// position 4 loads more.
				if (position == listAdapter.getCount() + 1) {
					// last item
					if (listAdapter.getCount() != 0) {
						// An empty list has no page to continue from, so a footer tap is ignored.
						new GetMoreThread().execute();
					}
				} else if (position != 0) {
					// Read-access check: the user's power must reach the thread's power.
					// position-1 converts the list position to the adapter index.
					if (hfbbs.getCurrentUser().getPower() >= listAdapter.getItem(position - 1)
							.getPower()) {
						Log.i(TAG, listAdapter
								.getItem(position - 1).getTid());
						Intent intent = new Intent(MyThreadActivity.this,
								PostActivity.class);
						intent.putExtra("thread", (Serializable) listAdapter
								.getItem(position - 1));
						startActivity(intent);
					} else {
						Toast.makeText(MyThreadActivity.this, "您的阅读权限不够",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Puts the list into its refreshing state for the first load, which GetThread's
		// onPostExecute ends with onRefreshComplete.
		focuslist.prepareForRefresh();
		new GetThread().execute(true);
	}

	private class GetMoreThread extends
			AsyncTask<Void, Void, List<com.jalrarix.szbbs.model.Thread>> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground reads page, so the request targets the
			// next page.
			page++;
			footerview.setPBVisible();
		}

		@Override
		protected List<com.jalrarix.szbbs.model.Thread> doInBackground(
				Void... params) {
			List<com.jalrarix.szbbs.model.Thread> threadlist = null;
			try {
				// Any network or parse exception is only logged and leaves threadlist null, which
				// onPostExecute treats as a load error.
				threadlist = hfbbs.getHfbbs().getThreadByUid(
						hfbbs.getCurrentUser().getUid(), page, true);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return threadlist;
		}

		@Override
		protected void onPostExecute(List<com.jalrarix.szbbs.model.Thread> result) {
			footerview.setPBGone();
			if (result == null) {
				// Undoes the increment from onPreExecute so the next footer tap requests the same
				// page again.
				page--;
				Toast.makeText(MyThreadActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {

				// A full page keeps or adds the footer. A short page means the end was reached, so
				// the footer is removed and paging stops.
				if (result.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}

	}

	private class GetThread extends
			AsyncTask<Boolean, Void, List<com.jalrarix.szbbs.model.Thread>> {

		@Override
		protected void onPreExecute() {
			// A refresh always restarts from the first page, discarding how far load-more had
			// progressed.
			page = 0;
		}

		@Override
		protected List<com.jalrarix.szbbs.model.Thread> doInBackground(
				Boolean... isrefresh) {
			List<com.jalrarix.szbbs.model.Thread> threadlist = null;
			try {
				threadlist = hfbbs.getHfbbs().getThreadByUid(
						hfbbs.getCurrentUser().getUid(), page, isrefresh[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return threadlist;
		}

		@Override
		protected void onPostExecute(List<com.jalrarix.szbbs.model.Thread> result) {

			if (result == null) {

				// On failure the old rows stay but the footer is dropped, so load-more is
				// unavailable until a refresh succeeds.
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(MyThreadActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				if (result.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Clearing before adding makes the fetched page replace the list instead of
				// extending it.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			// Call onRefreshComplete when the list has been refreshed.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));

			super.onPostExecute(result);
		}
	}

	@Override
	public String getPageName() {
		return "我发布的主题帖页";
	}
}
