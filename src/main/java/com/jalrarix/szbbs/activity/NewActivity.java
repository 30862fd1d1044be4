/*
 * Lists the forum's newest threads, requested as type "new", in a pull-to-refresh list fetched one
 * page at a time. GetThread resets the shared page counter and replaces the rows. GetMoreThread
 * bumps the counter, appends the rows, and undoes the bump on failure. After each result, the
 * footer is added or removed by comparing the row count with avgpage, and hasFooter prevents
 * duplicate calls. Rows open PostActivity only if the user's power reaches the thread's; otherwise
 * a permission toast is shown.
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

public class NewActivity extends ResourceActivity {
	public static final String TAG = "NewActivity";
	public static final boolean DEBUG = false;
	private PullToRefreshListView focuslist;
	private ThreadAdapter listAdapter;
	/**
	 * Zero-based page index shared by GetThread, which zeroes it, and GetMoreThread, which
	 * advances it.
	 */
	private int page;
	private ListFooterView footerview;
	private int avgpage = Preferences.AVAPAGE;
	/**
	 * Tracks whether footerview is currently attached to the list.
	 */
	private boolean hasFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.focus);
		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		footerview = new ListFooterView(this);
		listAdapter = new ThreadAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new GetThread().execute(true);
					}
				});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is never an item. With 5 threads, positions 1–5 map to adapter
				// indexes 0–4, and position 6 is the footer that loads more.
				if (position == listAdapter.getCount() + 1) {
					// last item
					if (listAdapter.getCount() != 0) {
						new GetMoreThread().execute();
					}
				} else if (position != 0) {
					// Opening a thread requires the user's power to be at least the thread's.
					// position-1 is the adapter index.
					if (hfbbs.getCurrentUser().getPower() >= listAdapter
							.getItem(position - 1).getPower()) {
						Intent intent = new Intent(NewActivity.this,
								PostActivity.class);
						intent.putExtra("thread", (Serializable) listAdapter
								.getItem(position - 1));
						startActivity(intent);
					} else {
						Toast.makeText(NewActivity.this, "您的阅读权限不够",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		focuslist.prepareForRefresh();
		// The first load passes false as the last argument to getThreadByType, while
		// pull-to-refresh and load-more pass true.
		new GetThread().execute(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
		}
		return false;

	}

	private class GetMoreThread extends
			AsyncTask<Void, Void, List<com.jalrarix.szbbs.model.Thread>> {

		@Override
		protected void onPreExecute() {
			// Incremented before doInBackground runs, so the fetch targets the next page.
			page++;
			footerview.setPBVisible();
		}

		@Override
		protected List<com.jalrarix.szbbs.model.Thread> doInBackground(
				Void... params) {
			List<com.jalrarix.szbbs.model.Thread> threadlist = null;
			try {
				// Exceptions are only logged; the resulting null return signals failure to
				// onPostExecute.
				threadlist = hfbbs.getHfbbs().getThreadByType("new", page, true);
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
		protected void onPostExecute(
				List<com.jalrarix.szbbs.model.Thread> result) {
			footerview.setPBGone();
			if (result == null) {
				// Rolls the page back so a retry requests the same page instead of skipping it.
				page--;
				Toast.makeText(
						NewActivity.this,
						R.string.load_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				// If avgpage were 10, a page of 10 rows would add or keep the footer, and a page
				// of 7 would remove it and end paging.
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
			// Each refresh restarts at page 0, so a later load-more continues from page 1.
			page = 0;
		}

		@Override
		protected List<com.jalrarix.szbbs.model.Thread> doInBackground(
				Boolean... isrefresh) {
			List<com.jalrarix.szbbs.model.Thread> threadlist = null;
			try {
				threadlist = hfbbs.getHfbbs().getThreadByType("new", page,
						isrefresh[0]);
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
		protected void onPostExecute(
				List<com.jalrarix.szbbs.model.Thread> result) {

			if (result == null) {
				// A failed refresh keeps the old rows but drops the footer, so load-more is
				// unavailable until a refresh succeeds.
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(
						NewActivity.this,
						R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				if (result.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Clear then add, so the result replaces the list instead of being appended.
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
		return "新贴";
	}

}
