/*
 * Shows forum groups in a pull-to-refresh expandable list and loads their sub-forums on demand.
 * GetForum fetches all groups in the background and replaces the shared list, which the adapter
 * also holds, then chains a GetSubForum for the first group; GetSubForum fills one group's child
 * list. Loads start on every resume, on pull-to-refresh and on a logged-in broadcast, and tapping
 * a child opens its threads.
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
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.AllForumAdapter;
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

public class AllForumActivity extends ResourceActivity {

	public static final String TAG = "AllForumActivity";
	public static final boolean DEBUG = Preferences.DEBUG;

	private ExpandablePullToRefreshListView listView;
	private List<Group<Forum>> list;
	private AllForumAdapter listAdapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allforum);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mLoggedInReceiver, new IntentFilter("cc.hefei.bbs.intent.action.LOGGED_IN"));
		list = new ArrayList<Group<Forum>>();
		listView = (ExpandablePullToRefreshListView) findViewById(R.id.allforum_list);
		// The adapter gets this same list object, so clearing or refilling list and then calling
		// notifyDataSetChanged is how the view is refreshed.
		listAdapter = new AllForumAdapter(this, list);
		listView.setAdapter(listAdapter);
		listView.setOnRefreshListener(new ExpandablePullToRefreshListView.OnRefreshListener() {
			
			public void onRefresh() {
				new GetForum().execute(true);
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Only a group whose child list is still empty triggers a fetch; returning false
				// lets the default expand or collapse proceed anyway.
				if(list.get(groupPosition).getList().size()==0){
					new GetSubForum().execute(groupPosition);
				}
				return false;
			}
			
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent=new Intent(AllForumActivity.this,ThreadsActivity.class);
				// Cast to Serializable so the Forum can be stored in the intent under the key
				// forum.
				intent.putExtra("forum", (Serializable)list.get(groupPosition).getList().get(childPosition));
				startActivity(intent);
				return false;
			}
			
		});
		listView.prepareForRefresh();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first after onCreate, so the list reloads whenever
		// the activity returns to the foreground.
		new GetForum().execute(true);
	}
	

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
		}
		return false;
	}
	
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedInReceiver);
	}
	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reload the whole forum list
			new GetForum().execute(true);
		}
	};
	/*
	 * The GetForum Async Task
	 */
	private class GetForum extends AsyncTask<Boolean, Void, List<Group<Forum>>> {
		protected void onPreExecute() {
		}

		protected List<Group<Forum>> doInBackground(Boolean... refresh) {
			List<Group<Forum>> result = null;
			try {
				// Every caller in this class passes true; any of the three exceptions leaves
				// result null.
				result = hfbbs.getHfbbs().getAllForum(refresh[0]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(List<Group<Forum>> result) {
			// Null means the request failed; the old list stays on screen and only a toast is
			// shown.
			if (result == null) {
				Toast.makeText(AllForumActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				list.clear();
				list.addAll(result);
				listAdapter.notifyDataSetChanged();
				if (result.size() > 0) {
					// Preloads the first group's sub-forums, so group 0 is ready without a tap.
					new GetSubForum().execute(0);
				}
			}
			// Runs on both success and failure so the pull-to-refresh header always stops, stamped
			// with the current time.
			listView.onRefreshComplete(
					TimeUtil.toDateAndTime(new Date().getTime()), false);
			
			super.onPostExecute(result);
		}
	}
	
	private class GetSubForum extends AsyncTask<Integer, Void, List<Forum>> {
		/**
		 * Set in doInBackground so onPostExecute knows which group to update or collapse.
		 */
		private int pos;
		private List<Group<Forum>> groups;

		@Override
		protected void onPreExecute() {
			// Copied on the UI thread, as GetForum may clear and refill the list meanwhile.
			groups = new ArrayList<Group<Forum>>(list);
		}

		@Override
		protected List<Forum> doInBackground(Integer... pos) {
			List<Forum> result = null;
			this.pos = pos[0];
			hfbbs.getHfbbs().getonline(groups.get(this.pos).getObject().getFid());
				try {
					// Any of the exceptions below leaves result null, which onPostExecute treats
					// as failure.
					result = hfbbs.getHfbbs().getForum(0,
							groups.get(pos[0]).getObject().getFid(), true);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			return result;
		}

		protected void onPostExecute(List<Forum> result) {
			if (result == null) {
				// Collapsing undoes the expansion the group click allowed, so an empty group does
				// not stay open after a failed load.
				listView.collapseGroup(pos);
				Toast.makeText(AllForumActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				list.get(pos).getList().clear();
				list.get(pos).setList(result);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public String getPageName() {
		return "全部版块页";
	}
}
