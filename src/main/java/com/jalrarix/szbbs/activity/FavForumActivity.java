/*
 * Shows the forums that the current user has favourited, in a pull-to-refresh list loaded a page
 * at a time. GetForum loads page 0 at startup and on every pull and replaces the list, while
 * GetMoreForum, started by tapping the footer row, appends the next page. The two tasks share page
 * and hasFooter: the footer stays attached only while the latest batch held at least avgpage
 * forums. Tapping a forum opens ThreadsActivity with it under "forum".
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

public class FavForumActivity extends ResourceActivity {

	public static final boolean DEBUG = false;
	public static final String TAG = "FavForumActivity";

	private PullToRefreshListView focuslist;
	private ForumAdapter listAdapter;
	private ListFooterView footerview;
	/**
	 * True while footerview is attached; it stops the footer being added twice or removed when
	 * absent.
	 */
	private boolean hasFooter;// 是否有加载按钮布局

	/**
	 * Zero-based page index; set to 0 by GetForum and raised by GetMoreForum.
	 */
	private int page;

	/**
	 * Batch size at or above which another page is assumed to exist.
	 */
	private int avgpage = Preferences.AVAPAGE;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.focus);

		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		footerview = new ListFooterView(this);
		listAdapter = new ForumAdapter(FavForumActivity.this);
		focuslist.setAdapter(listAdapter);

		// 下拉刷新后发送的消息
		focuslist
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						// 下拉刷新最新数据
						new GetForum().execute(true);
					}
				});
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Position 0 is the pull header and the last position is the footer; with 5
				// forums, 1 to 5 map to adapter indexes 0 to 4, and 6 loads more.
				if (position == (listAdapter.getCount() + 1)) {// 加载更多
					if (listAdapter.getCount() != 0) {
						new GetMoreForum().execute();
					}
				} else if (position != 0) {
					Intent intent = new Intent(FavForumActivity.this,
							ThreadsActivity.class);
					intent.putExtra("forum", (Serializable) listAdapter.getItem(position - 1));
					startActivity(intent);
				}
			}
		});
		focuslist.prepareForRefresh();
		// Initial load passes false; a pull passes true on to getUserFavForum.
		new GetForum().execute(false);
	}

	/**
	 * 加载更多
	 */
	private class GetMoreForum extends AsyncTask<Void, Void, List<Forum>> {

		protected void onPreExecute() {
			// Raised before the request so that the worker asks for the next page; it is lowered
			// again in onPostExecute if the request fails.
			page += 1;
			footerview.setPBVisible();
		}

		@Override
		protected List<Forum> doInBackground(Void... params) {
			try {
				HfbbsApplication application = (HfbbsApplication) getApplication();

				// Favourites are fetched for the uid of the application's current user.
				return application.getHfbbs().getUserFavForum(
						application.getCurrentUser().getUid(), page, true);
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
		protected void onPostExecute(List<Forum> forums) {
			footerview.setPBGone();
			if (forums == null) {
				page--;
				Toast.makeText(FavForumActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// A full batch shows the footer and a short batch hides it, so the "load more" row
				// disappears after the last page.
				if (forums.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && forums.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				listAdapter.addAll(forums);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(forums);
		}
	}

	/**
	 * 板块
	 * 
	 */
	private class GetForum extends AsyncTask<Boolean, Void, List<Forum>> {

		@Override
		protected void onPreExecute() {
			// A refresh always starts again from page 0.
			page = 0;
		}

		@Override
		protected List<Forum> doInBackground(Boolean... params) {
			try {
				HfbbsApplication application = (HfbbsApplication) getApplication();
				return application.getHfbbs().getUserFavForum(
						application.getCurrentUser().getUid(), page, params[0]);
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
		protected void onPostExecute(List<Forum> forums) {
			if (forums == null) {
				// On failure the footer is removed and the forums already listed are kept.
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(FavForumActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				if (forums.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && forums.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				} else if (forums.size() == 0) {
					Toast.makeText(FavForumActivity.this, "您还没有收藏的版块",
							Toast.LENGTH_SHORT).show();
				}
				// Clearing first makes a refresh replace the list rather than extend it.
				listAdapter.clear();
				listAdapter.addAll(forums);
				listAdapter.notifyDataSetChanged();
			}

			// Also runs after a failed load, and passes the current time formatted by TimeUtil.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onPostExecute(forums);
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
		return "收藏版块页";
	}
}
