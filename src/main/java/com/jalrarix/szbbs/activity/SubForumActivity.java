/*
 * Lists the child forums of the Forum passed in the "forum" extra, with pull-to-refresh and a
 * tap-to-load-more footer. GetForum sets page to 0, fetches in the background and replaces the
 * adapter contents; GetMoreForum increments page, fetches and appends. Both tasks show the footer
 * when a full page (avgpage items) comes back and remove it when fewer do. page, hasFooter and the
 * adapter are shared by the tasks and changed only in onPreExecute and onPostExecute, which run on
 * the main thread. Tapping a row opens ThreadsActivity with that forum.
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

/**
 * 子版块
 */
public class SubForumActivity extends ResourceActivity {
	public static final String TAG = "SubForumActivity";
	public static final boolean DEBUG = false;

	private PullToRefreshListView focuslist;

	private ForumAdapter listAdapter;

	private ListFooterView footerview;

	private Forum forum; // 上个界面所选的版块
	private int page; // 当前页
	/**
	 * A result shorter than this is treated as the last page.
	 */
	private int avgpage = Preferences.AVAPAGE; // 每页条目数
	/**
	 * Keeps addFooterView and removeFooterView from being applied twice.
	 */
	private boolean hasFooter; // 是否有底部"点击加载更多"

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.focus); // 也用关注界面的样式

		// Both tasks read forum.getFid(), so the starting intent must carry this extra.
		this.forum = (Forum) getIntent().getSerializableExtra("forum");

		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		footerview = new ListFooterView(this);
		listAdapter = new ForumAdapter(this);
		focuslist.setAdapter(listAdapter);
		focuslist.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A pull passes true as getForum's flag, while the first automatic load passes
				// false.
				new GetForum().execute(true);
			}
		});
		
		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				// Position 0 is not an item, so items sit at 1..count and the footer at count+1;
				// for example, with 20 items, position 21 loads more and position 5 opens item
				// index 4.
				if(position == listAdapter.getCount() + 1) { // footerview
					// More is loaded only when the list already has items.
					if (listAdapter.getCount() != 0) {
						new GetMoreForum().execute();
					}
				} else if (position != 0) {
					Intent intent = new Intent(SubForumActivity.this, ThreadsActivity.class);
					intent.putExtra("forum", (Serializable) listAdapter.getItem(position - 1));
					startActivity(intent);
				}
			}
		});
		
		// Puts the list into its refreshing state before the first load starts.
		focuslist.prepareForRefresh();  
        new GetForum().execute(false);// 页面打开，自动载入数据

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getPageName() {
		return "子版块";
	}
	
	private class GetForum extends AsyncTask<Boolean, Void, List<Forum>> {

		protected void onPreExecute() {
			// Refresh always fetches the first page; onPreExecute finishes before doInBackground
			// reads page.
			page = 0;
		}

		protected List<Forum> doInBackground(Boolean... params) {
			try {
				HfbbsApplication application = (HfbbsApplication) SubForumActivity.this
						.getApplication();
				return application.getHfbbs().getForum(page, forum.getFid(),params[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any of the three exceptions gives null, which onPostExecute treats as a failure.
			return null;
		}

		protected void onPostExecute(List<Forum> result) {
			if (result == null) {
				// On failure the footer is removed but the items already listed stay.
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				
				Toast.makeText(SubForumActivity.this, R.string.load_subforum_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// For example, with a page size of 20, 20 results keep or add the footer and 12
				// results remove it.
				if (result.size() < avgpage) { // 没有数据了
					if (hasFooter){
						focuslist.removeFooterView(footerview);
						hasFooter = false;
					}
				} else if (!hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				}
				
				// Replaces the list instead of appending, since this is page 0.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			
			// Called on success and on failure, so the pull header always resets, stamped with the
			// current time.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date().getTime()));
			
			super.onPostExecute(result);
		}
	}

	private class GetMoreForum extends AsyncTask<Void, Void, List<Forum>> {

		protected void onPreExecute() {
			// page moves forward before the request and is rolled back if the request fails.
			page++;

			footerview.setPBVisible();
		}

		protected List<Forum> doInBackground(Void... params) {
			try {
				HfbbsApplication application = (HfbbsApplication) SubForumActivity.this
						.getApplication();
				return application.getHfbbs().getForum(page, forum.getFid(),true);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(List<Forum> result) {
			footerview.setPBGone();
			if (result == null){
				// Rolling back lets the next tap retry the same page.
				page--;
				Toast.makeText(SubForumActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				if (result.size() < avgpage) { // 没有数据了
					if (hasFooter) {
						focuslist.removeFooterView(footerview);
						hasFooter = false;
					}
				} else if (!hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				}

				// Appends to the items already listed.
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			
			super.onPostExecute(result);
		}
	}
}
