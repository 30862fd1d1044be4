/*
 * Lists the current user's favourite forums in a pull-to-refresh list with paging. GetForum loads
 * page 0 and replaces the adapter contents; it runs on each onResume and on each pull.
 * GetMoreForum starts when the footer row is tapped, advances page and appends the next page. Both
 * tasks share page and hasFooter with the activity, and the footer stays attached only while the
 * last page fetched held at least avgpage items. Tapping a forum opens ThreadsActivity with that
 * forum as a Serializable extra.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.ForumAdapter;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.util.TimeUtil;
import com.jalrarix.szbbs.view.ListFooterView;
import com.jalrarix.szbbs.view.PullToRefreshListView;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MyFavForum extends ResourceActivity {
	public static final boolean DEBUG = false;
	public static final String TAG = "MyFavForum";

	private PullToRefreshListView focuslist;
	private ForumAdapter listAdapter;
	private TextView title;
	private Button top_back_btn;
	private ListFooterView footerview;
	/**
	 * Zero-based index of the last page requested; GetForum resets it and GetMoreForum moves it.
	 */
	private int page;
	/**
	 * Mirrors whether footerview is attached, so it is added or removed only when its state
	 * actually changes.
	 */
	private boolean hasFooter;
	/**
	 * Page size; a page at least this long is taken as a sign that more pages may follow.
	 */
	private int avgpage = Preferences.AVAPAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mythread);
		title = (TextView) findViewById(R.id.top_nav_title);
		title.setText("我的收藏版");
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
		listAdapter = new ForumAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new GetForum().execute(true);
			}
		});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// list positions are shifted by one for the header; count + 1 is the "load more" footer
				if (position == listAdapter.getCount() + 1) {
					// Example: with 3 forums loaded, position 4 is the footer and positions 1 to 3
					// map to items 0 to 2; with none loaded, a footer tap does nothing.
					if (listAdapter.getCount() != 0)
						new GetMoreForum().execute();
				} else if (position != 0) {
					Intent i = new Intent(MyFavForum.this, ThreadsActivity.class);
					i.putExtra("forum", (Serializable) listAdapter.getItem(position - 1));
					startActivity(i);
				}
			}
		});
		focuslist.prepareForRefresh();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one right after onCreate, so the list is
		// reloaded from page 0 each time.
		new GetForum().execute(true);
	}

	@Override
	public String getPageName() {
		return "我的收藏版块页";
	}

	private class GetMoreForum extends AsyncTask<Void, Void, List<Forum>> {

		@Override
		protected void onPreExecute() {
			// The page is advanced before the request so doInBackground reads the new value; a
			// failed load steps it back in onPostExecute.
			page = page + 1;
			footerview.setPBVisible();
		}

		@Override
		protected List<Forum> doInBackground(Void... params) {
			// Any network or parse failure leaves fs null, which onPostExecute handles as the
			// error case.
			List<Forum> fs = null;
			try {
				fs = hfbbs.getHfbbs().getUserFavForum(hfbbs.getCurrentUser().getUid(), page, true);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fs;
		}

		@Override
		protected void onPostExecute(List<Forum> list) {
			footerview.setPBGone();
			if (list == null) {
				page--;
				Toast.makeText(MyFavForum.this, R.string.load_error, Toast.LENGTH_SHORT).show();
			} else {
				// Example: with avgpage 20, a full page of 20 attaches the footer if absent, while
				// 7 items mean the end and detach it.
				if (list.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && list.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Appends rather than replaces, so rows from earlier pages stay in the list.
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(list);
		}

	}

	private class GetForum extends AsyncTask<Boolean, Void, List<Forum>> {

		@Override
		protected void onPreExecute() {
			page = 0;
		}

		@Override
		protected List<Forum> doInBackground(Boolean... params) {
			List<Forum> fs = null;
			try {
				// The Boolean argument is passed through unchanged; both callers here pass true.
				fs = hfbbs.getHfbbs().getUserFavForum(hfbbs.getCurrentUser().getUid(), page, params[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fs;
		}

		@Override
		protected void onPostExecute(List<Forum> list) {
			// On failure the footer is detached and the previous rows are left in place.
			if (list == null) {
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(MyFavForum.this, R.string.load_error, Toast.LENGTH_SHORT).show();
			} else {
				if (list.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && list.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Cleared only on success, so a failed refresh keeps the previous list on screen.
				listAdapter.clear();
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			// Reached on success and failure alike, ending the refresh state with the current time
			// formatted by TimeUtil.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime((new Date().getTime())));
			super.onPostExecute(list);
		}

	}
}
