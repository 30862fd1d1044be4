/*
 * Shows the hot forum list in a pull-to-refresh list, loading pages from the application's client
 * on background tasks. GetForum replaces the list from page 0 and runs on the pull gesture, on
 * every resume and when the LOGGED_IN broadcast arrives; GetMoreForum appends the next page when
 * the footer row is tapped. Both tasks share the page counter and the hasFooter flag, and each
 * adds or removes the footer depending on how full the returned page is. Tapping a forum row opens
 * ThreadsActivity with that Forum.
 */
package com.jalrarix.szbbs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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

public class HotForumActivity extends ResourceActivity {
	public static final boolean DEBUG = false;
	public static final String TAG = "HotForumActivity";
	private PullToRefreshListView focuslist;
	private ListFooterView footerview;
	private ForumAdapter listAdapter;
	/**
	 * True while footerview is attached to the list; it is checked before each add or remove so
	 * the footer is never added twice or removed when absent.
	 */
	private boolean hasFooter;
	/**
	 * Page size threshold: a page with at least this many forums is taken to have more after it,
	 * so the footer is kept.
	 */
	private int avgpage = Preferences.AVAPAGE;
	/**
	 * Zero-based index of the last page loaded; reset by GetForum and advanced by GetMoreForum.
	 */
	private int page;
	/**
	 * Reloads the list from page 0 whenever LoginActivity announces a successful login.
	 */
	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			new GetForum().execute(true);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.focus);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired to the
		// same lifecycle.
		registerReceiver(mLoggedInReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_IN"));
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		focuslist.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				new GetForum().execute(true);
			}
		});
		footerview = new ListFooterView(this);
		listAdapter = new ForumAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Row positions are offset by one: 0 is skipped, forum rows are 1..count and
				// count+1 is the footer. With 20 forums, positions 1 to 20 open forums and 21
				// loads more; a footer tap is ignored while the adapter is empty.
				if (position == listAdapter.getCount()+1) {
					if (listAdapter.getCount() != 0)
						new GetMoreForum().execute();
				}else if (position != 0) {
				Intent intent =new Intent(HotForumActivity.this, ThreadsActivity.class);
				intent.putExtra("forum", (Serializable) listAdapter.getItem(position-1));
				startActivity(intent);}
			}

		});
		focuslist.prepareForRefresh();
	}

	private class GetForum extends AsyncTask<Boolean, Void, List<Forum>> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch, so doInBackground always requests page 0.
			page = 0;
		}

		@Override
		protected List<Forum> doInBackground(Boolean... param) {

			try {
				HfbbsApplication application = (HfbbsApplication) getApplication();
				// The Boolean argument is passed through unchanged; GetMoreForum always passes
				// true here.
				return application.getHfbbs().getForumByType("hot", page,param[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any network or parse failure is printed and reported as null, which onPostExecute
			// treats as a load error.
			return null;
		}

		@Override
		protected void onPostExecute(List<Forum> result) {
			// On failure the existing rows are kept but the footer is dropped, so no further page
			// can be requested until a refresh succeeds.
			if (result == null) {
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(HotForumActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				// A full page keeps or adds the footer; a shorter page removes it, as there is
				// nothing more to load.
				if (result.size() >= avgpage) {
					if (!hasFooter) {
						focuslist.addFooterView(footerview);
						hasFooter = true;
					}
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Clearing before adding makes this a replace, unlike GetMoreForum, which appends.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}

			// Called on success and failure alike, so the pull-to-refresh header always leaves its
			// loading state, stamped with the current time.
			focuslist.onRefreshComplete(TimeUtil
					.toDateAndTime(new Date().getTime()));
			super.onPostExecute(result);
		}
	}

	private class GetMoreForum extends AsyncTask<Void, Void, List<Forum>> {
		@Override
		protected void onPreExecute() {
			// Advanced before the fetch and stepped back on failure, so the next tap asks for the
			// same page again: a failed request for page 2 leaves page at 1.
			page++;
			footerview.setPBVisible();
		}

		@Override
		protected List<Forum> doInBackground(Void... param) {

			try {
				HfbbsApplication application = (HfbbsApplication) getApplication();
				return application.getHfbbs().getForumByType("hot", page, true);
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
		protected void onPostExecute(List<Forum> result) {
			footerview.setPBGone();
			if (result == null) {
				page--;
				Toast.makeText(HotForumActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				if (result.size() >= avgpage) {
					if (!hasFooter) {
						focuslist.addFooterView(footerview);
						hasFooter = true;
					}
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Appends without clearing, so rows from earlier pages stay ahead of the new ones.
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();

			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from page 0 on every resume, which also covers the first start after onCreate;
		// rows added by GetMoreForum are replaced.
		new GetForum().execute(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedInReceiver);
	}

	@Override
	public String getPageName() {
		return "热门版块页";
	}
}
