/*
 * Shows an expandable list of forum groups to pick a forum for a quick post. It starts with one
 * recommended-forums group, and onResume later adds a favourites group once `hfbbs.isReady()` is
 * true. Each group's forums are loaded by a GetSubForum task keyed by group index. Loads start at
 * creation for empty groups, on tapping a still-empty group, and for every group on
 * pull-to-refresh. The shared `refresh` flag decides what the task passes to the fetch calls.
 * Tapping a forum opens WriteActivity with that forum as the "forum" extra.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.adapter.QuickPostAdapter;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Group;
import com.jalrarix.szbbs.util.TimeUtil;
import com.jalrarix.szbbs.view.ExpandablePullToRefreshListView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class QuickPostActivity extends ResourceActivity {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	@SuppressWarnings("unused")
	private static final String TAG = "QuickPostActivity";

	private Button top_back_btn;

	private ExpandablePullToRefreshListView listView;

	private QuickPostAdapter listAdapter;
	
	/**
	 * Set true only by pull-to-refresh and false by the initial load and group taps; each task
	 * copies it and passes it as the last argument of the fetch call.
	 */
	private boolean refresh;

	/**
	 * Group index is used as the task position and the list view group position: index 0 is the
	 * recommended group, and index 1 is favourites once onResume adds it.
	 */
	private List<Group<Forum>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickpost);
		((TextView) findViewById(R.id.top_nav_title)).setText("快速发帖");
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Seeds one empty group, so the loop below finds group 0 empty and starts GetSubForum(0)
		// with refresh false.
		list = new ArrayList<Group<Forum>>();
		list.add(new Group<Forum>(new Forum("推荐版块")));
		listView = (ExpandablePullToRefreshListView) findViewById(R.id.allforum_list);
		listAdapter = new QuickPostAdapter(this, list);
		listView.setAdapter(listAdapter);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getList().size() == 0) {
				refresh = false;
				new GetSubForum().execute(i);
			}
		}
		listView.setOnRefreshListener(new ExpandablePullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				for (int i = 0; i < list.size(); i++) {
					refresh = true;
					// Clearing and notifying before the fetch empties the group on screen while
					// its new data loads.
					list.get(i).getList().clear();
					listAdapter.notifyDataSetChanged();
					new GetSubForum().execute(i);
				}
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Fetches only when the group is empty, so reopening a loaded group reuses its
				// forums; returning false leaves expanding and collapsing to the list view.
				if (list.get(groupPosition).getList().size() == 0) {
					refresh = false;
					new GetSubForum().execute(groupPosition);
				}
				return false;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(QuickPostActivity.this,
						WriteActivity.class);
				// The chosen child is cast to Serializable for the extra, so Forum must implement
				// it at runtime or the cast throws.
				intent.putExtra("forum", (Serializable) list.get(groupPosition).getList()
						.get(childPosition));
				startActivity(intent);
				return false;
			}
		});
	}

	/**
	 * Counts onResume calls for this instance to tell the first resume from later ones.
	 */
	private int resumeCount = 0;

	@Override
	protected void onResume() {
		super.onResume();
		resumeCount++;
		// On the first resume while not ready, LoginActivity opens; on a later resume still not
		// ready, the screen closes. Otherwise the size-below-2 guard adds the favourites group
		// only once. A new adapter is set so the list shows it, and that group loads on its first
		// tap or on refresh.
		if (!hfbbs.isReady() && resumeCount == 1) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (!hfbbs.isReady() && resumeCount > 1) {
			finish();
		} else if (list.size() < 2){
			list.add(new Group<Forum>(new Forum("我的收藏")));
			listAdapter = new QuickPostAdapter(this, list);
			listView.setAdapter(listAdapter);
		}
	}

	private class GetSubForum extends AsyncTask<Integer, Void, List<Forum>> {

		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		 */
		private int pos;
		private boolean refresh;

		@Override
		protected void onPreExecute() {
			// Taken on the UI thread at execute, before a later tap resets the shared flag.
			refresh = QuickPostActivity.this.refresh;
		}

		@Override
		public List<Forum> doInBackground(Integer... pos) {
			this.pos = pos[0];
			try {
				// The group is chosen by its forum name: the recommended group calls
				// getForumByType with "recom", and any other group loads the current user's
				// favourite forums.
				if ("推荐版块".equals(list.get(pos[0]).getObject().getName()))
					return hfbbs.getHfbbs().getForumByType("recom", 0, refresh);
				else
					return hfbbs.getHfbbs().getUserFavForum(hfbbs.getCurrentUser().getUid(), 0, refresh);
			} catch (ClientProtocolException ce) {
				ce.printStackTrace();
			} catch (JSONException je) {
				je.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			// Reached after any of the three caught exceptions; onPostExecute treats null as a
			// load error.
			return null;
		}

		@Override
		protected void onPostExecute(List<Forum> forums) {
			// A null result collapses the group and shows a toast, and an empty list also
			// collapses it. Both paths still reach onRefreshComplete, so the pull header stops
			// even after a failure.
			if (forums == null) {
				listView.collapseGroup(pos);
				Toast.makeText(QuickPostActivity.this, R.string.load_error,Toast.LENGTH_SHORT).show();
			} else {
				if (forums.size() != 0)
					listView.expandGroup(pos);
				else
					listView.collapseGroup(pos);
				// Empties the old list object, then makes the fetched list the group's contents.
				list.get(pos).getList().clear();
				list.get(pos).setList(forums);
				listAdapter.notifyDataSetChanged();
			}
			listView.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onPostExecute(forums);
		}
	}

	@Override
	public String getPageName() {
		return "快速发帖";
	}

}
