/*
 * Lists the threads the current user has favourited, with pull-to-refresh and page-by-page
 * loading. GetThread fetches page 0 and replaces the list on every resume and pull. GetMoreThread,
 * started from the footer row, requests the next page and appends it. page and hasFooter are
 * shared by both tasks and the click listener: the footer is attached only while the last page
 * returned at least avgpage threads. A tapped thread opens in PostActivity, unless its power
 * exceeds the current user's.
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
import com.jalrarix.szbbs.adapter.ThreadListAdapter;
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

public class MyFavThread extends ResourceActivity {
	public static final boolean DEBUG = false;
	public static final String TAG = "MyFavThread";

	private PullToRefreshListView focuslist;
	private ThreadListAdapter listAdapter;
	private TextView title;
	private Button top_back_btn;
	private ListFooterView footerview;
	/**
	 * Zero-based page last requested; set to 0 by GetThread, incremented by GetMoreThread and
	 * decremented again if that load fails.
	 */
	private int page;
	/**
	 * True while footerview is attached to focuslist; keeps add and remove calls balanced.
	 */
	private boolean hasFooter;
	private int avgpage = Preferences.AVAPAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mythread);
		title = (TextView) findViewById(R.id.top_nav_title);
		title.setText("我的收藏帖");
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
		listAdapter = new ThreadListAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new GetThread().execute(true);
			}
		});

		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position 0 is the header and count + 1 the "load more" footer
				if (position == listAdapter.getCount() + 1) {
					if (listAdapter.getCount() != 0)
						new GetMoreThread().execute();
				} else if (position == 0) {
					// do nothing
				} else if (hfbbs.getCurrentUser().getPower() < listAdapter.getItem(position - 1).getPower()) {
					Toast.makeText(MyFavThread.this, "您的阅读权限不够", Toast.LENGTH_SHORT).show();
				} else {
					// Logs the tid of the tapped thread at info level before opening it.
					Log.i(TAG, listAdapter.getItem(position - 1).getTid());
					Intent i = new Intent(MyFavThread.this, PostActivity.class);
					i.putExtra("thread", (Serializable) listAdapter.getItem(position - 1));
					startActivity(i);
				}

			}
		});

		focuslist.prepareForRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from page 0 on every resume, including the first one right after onCreate.
		new GetThread().execute(true);
	}
	
	@Override
	public String getPageName() {
		return "我的收藏贴页";
	}

	private class GetMoreThread extends AsyncTask<Void, Void, List<Thread>> {

		@Override
		protected void onPreExecute() {
			// Incremented before the request starts, since doInBackground reads page;
			// onPostExecute undoes this when the result is null.
			page = page + 1;
			footerview.setPBVisible();
		}

		@Override
		protected List<Thread> doInBackground(Void... params) {

			// Stays null if any of the three exceptions is thrown, which onPostExecute treats as a
			// load error.
			List<Thread> ts = null;
			try {
				ts = hfbbs.getHfbbs().getFavThreadByUid(hfbbs.getCurrentUser().getUid(), page, true);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ts;
		}

		@Override
		protected void onPostExecute(List<Thread> list) {
			footerview.setPBGone();
			if (list == null) {
				page--;
				Toast.makeText(MyFavThread.this, R.string.load_error, Toast.LENGTH_SHORT).show();
			} else {
				// Example: with avgpage 20, a page of 20 threads keeps or attaches the footer,
				// while 12 threads mark the last page and remove it.
				if (list.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && list.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Appends to the rows already shown, so earlier pages are kept.
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(list);
		}

	}

	private class GetThread extends AsyncTask<Boolean, Void, List<Thread>> {

		@Override
		protected void onPreExecute() {
			// Each refresh starts again from the first page, discarding any paging done before.
			page = 0;
		}

		@Override
		protected List<Thread> doInBackground(Boolean... params) {
			List<Thread> ts = null;
			try {
				// The Boolean from execute is forwarded as is; the callers in this class always
				// pass true.
				ts = hfbbs.getHfbbs().getFavThreadByUid(hfbbs.getCurrentUser().getUid(), page, params[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ts;
		}

		@Override
		protected void onPostExecute(List<Thread> list) {
			// Failure detaches the footer but leaves the old rows, so the previous list stays
			// visible.
			if(list == null){
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(MyFavThread.this, R.string.load_error, Toast.LENGTH_SHORT).show();
			} else {
				if (list.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && list.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Clearing happens only after a successful fetch, so the list is never left empty
				// by a failed refresh.
				listAdapter.clear();
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			// Called on both branches so the pull-to-refresh state always ends, labelled with the
			// current time from TimeUtil.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime((new Date().getTime())));
			super.onPostExecute(list);
		}

	}
}
