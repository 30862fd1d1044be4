/*
 * Shows event threads in a pull-to-refresh list, one page at a time. GetThread loads page 0 at
 * startup and on every pull, and replaces the adapter contents. GetMoreThread, started by tapping
 * the footer row, loads the next page and appends it. Both tasks share page and hasFooter. The
 * footer is attached only while the last batch held at least avgpage threads, so a short batch
 * marks the end. Tapping a thread opens PostActivity with that thread.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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

public class EventActivity extends ResourceActivity {

	/**
	 * Records whether footerview is attached, so that it is added or removed only once.
	 */
	private boolean hasFooter;// 是否有加载按钮布局
	public static final boolean DEBUG = false;
	public static final String TAG = "EventActivity";

	private PullToRefreshListView focuslist;
	private ThreadAdapter listAdapter;
	private ListFooterView footerview;

	/**
	 * Zero-based index of the page last requested; GetThread resets it and GetMoreThread advances
	 * it.
	 */
	private int page;

	/**
	 * A batch of at least this many items is taken to mean that more pages may follow.
	 */
	private int avgpage = Preferences.AVAPAGE;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.focus);

		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);

		footerview = new ListFooterView(this);

		// The adapter is built for the "event" type, the same type the tasks request.
		listAdapter = new ThreadAdapter(this, "event");
		focuslist.setAdapter(listAdapter);

		// 下拉刷新后发送的消息
		focuslist
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						// 下拉刷新最新数据
						new GetThread().execute(true);
					}
				});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Position 0 is the refresh header, so with 20 threads, positions 1 to 20 are
				// threads and 21 is the footer; an item's adapter index is position minus 1.
				if (position == (listAdapter.getCount() + 1)) {// 加载更多
					// Tapping the footer on an empty list does nothing.
					if (listAdapter.getCount() != 0) {
						new GetMoreThread().execute();
					}
				} else {
					if (position != 0) {
						Intent intent = new Intent(EventActivity.this,
								PostActivity.class);
						intent.putExtra("thread", (Serializable) listAdapter
								.getItem(position - 1));
						startActivity(intent);
					} // else do nothing
				}
			}

		});
		// The first load passes false; a pull-to-refresh passes true, and that value is handed to
		// getThreadByType.
		focuslist.prepareForRefresh();
		new GetThread().execute(false);
	}

	/**
	 * 加载更多
	 * 
	 */
	private class GetMoreThread extends
			AsyncTask<Void, Void, List<com.jalrarix.szbbs.model.Thread>> {

		protected void onPreExecute() {
			// Advanced before the request so that doInBackground asks for the new page; a failure
			// rolls it back, for example 0 to 1 and back to 0.
			page += 1;
			footerview.setPBVisible();
		}

		@Override
		protected List<com.jalrarix.szbbs.model.Thread> doInBackground(
				Void... params) {
			try {
				HfbbsApplication application = (HfbbsApplication) getApplication();
				return application.getHfbbs()
						.getThreadByType("event", page, true);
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
		protected void onPostExecute(
				List<com.jalrarix.szbbs.model.Thread> threads) {
			footerview.setPBGone();
			if (threads == null) {
				page--;
				Toast.makeText(EventActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// A full batch attaches the footer if it is missing, and a shorter batch detaches
				// it, which hides "load more" after the last page.
				if (threads.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && threads.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				listAdapter.addAll(threads);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(threads);
		}

	}

	private class GetThread extends
			AsyncTask<Boolean, Void, List<com.jalrarix.szbbs.model.Thread>> {

		@Override
		protected void onPreExecute() {
			// Refreshing always restarts from the first page.
			page = 0;
		}

		@Override
		protected List<com.jalrarix.szbbs.model.Thread> doInBackground(
				Boolean... params) {
			try {
				HfbbsApplication application = (HfbbsApplication) getApplication();
				return application.getHfbbs()
						.getThreadByType("event", page,
								params[0]);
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
		protected void onPostExecute(
				List<com.jalrarix.szbbs.model.Thread> threads) {
			if (threads == null) {
				// A failed refresh drops the footer but keeps the items already shown.
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(EventActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				if (threads.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && threads.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Cleared before adding, so a refresh replaces the list instead of appending to
				// it.
				listAdapter.clear();
				listAdapter.addAll(threads);
				listAdapter.notifyDataSetChanged();
			}

			// Runs on failure as well as on success, and passes the current time formatted by
			// TimeUtil.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onPostExecute(threads);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		}
		return false;
	}

	@Override
	public String getPageName() {
		return "活动页";
	}
}
