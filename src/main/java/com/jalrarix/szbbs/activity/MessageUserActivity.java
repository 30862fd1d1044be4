/*
 * Shows the current user's private-message conversations in a pull-to-refresh list, paged from the
 * server through the application's client. A refresh (a pull, a resume with a new user, or the end
 * of a delete) reloads page 0 and replaces the rows, while tapping the footer row fetches the next
 * page and appends it. Both loaders share the page counter, and the footer stays attached only
 * while the last reply filled a whole page. A long press offers deletion of a conversation, and a
 * tap opens the chat with that user.
 */
package com.jalrarix.szbbs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.MessageUserAdapter;
import com.jalrarix.szbbs.model.MessageUser;
import com.jalrarix.szbbs.util.TimeUtil;
import com.jalrarix.szbbs.view.ListFooterView;
import com.jalrarix.szbbs.view.PullToRefreshListView;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MessageUserActivity extends ResourceActivity {
	public static final boolean DEBUG = false;
	public static final String TAG = "MessageUserActivity";

	private PullToRefreshListView message_user_list;
	private MessageUserAdapter listAdapter;
	private ListFooterView footerview;
	
	private TextView title;

	// 载入第一页
	private int page;
	/**
	 * Page size: a reply at least this long means more may follow, so the footer row is shown.
	 */
	private int avgpage = Preferences.AVAPAGE;
	/**
	 * Tracks whether footerview is attached, so it is never added or removed twice.
	 */
	private boolean hasFooter;

	private int resumeCount;

	/**
	 * Uid the list was last loaded for; null until the first resume.
	 */
	private String uid;

	private String[] items = new String[]{"删除消息"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		
		message_user_list = (PullToRefreshListView) findViewById(R.id.message_user_list);
		footerview = new ListFooterView(this);
		
		// 初始化title
		title = (TextView) findViewById(R.id.top_nav_title);		
		title.setText(R.string.message_title_text);
		
		listAdapter = new MessageUserAdapter(this);
		message_user_list.setAdapter(listAdapter);
		
		
		message_user_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				new GetMessageUserList().execute(true);
			}
		});
		
		message_user_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Row 0 is the pull-to-refresh header, rows 1 to count are conversations, and
				// count+1 is the footer. With 10 conversations, a tap on row 11 loads more and a
				// tap on row 4 opens item 3. The footer does nothing while the list is empty.
				if (position == listAdapter.getCount()+1){
					if (listAdapter.getCount()!=0)
						new GetMoreMessageUser().execute();
				}else if (position != 0){
					Intent intent = new Intent(MessageUserActivity.this,ChatActivity.class);
					intent.putExtra("fuser", listAdapter.getItem(position-1).getUser());
					startActivity(intent);					
				}
			}
		});
		
		message_user_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// 头部刷新栏和底部加载栏不是消息
				if (position == 0 || position > listAdapter.getCount()) {
					return false;
				}
				Activity context;
				// Climbs to the outermost parent activity, so the dialog is built on the top-level
				// window rather than on this embedded tab content.
				for (context = MessageUserActivity.this; context.getParent() != null; context = context.getParent());
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("操作")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The only option is delete, so which is not checked.
                                new DeleteMsg().execute(listAdapter.getItem(position-1));
                            }}).create();
                dialog.show();
				return true;
			}
		});
	}

	private class GetMessageUserList extends AsyncTask<Boolean, Void,List<MessageUser>> {

		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before the fetch, so a refresh always asks for page 0, even
			// after earlier load-more calls.
			page = 0;
		}
		@Override
		protected List<MessageUser> doInBackground(Boolean... params) {
			try {
				return hfbbs.getHfbbs().getUserListByMsg(hfbbs.getCurrentUser().getUid(), page, params[0]);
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
		protected void onPostExecute(List<MessageUser> list) {
			// On failure the current rows are kept and the footer is removed.
			if (list == null) {
				if (hasFooter) {
					message_user_list.removeFooterView(footerview);
					hasFooter = false;
				}
				Toast.makeText(MessageUserActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// With a page size of 10, a reply of 10 rows attaches the footer and a reply of 7
				// removes it.
				if (list.size() >= avgpage && !hasFooter) {
					message_user_list.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && list.size() < avgpage) {
					message_user_list.removeFooterView(footerview);
					hasFooter = false;
				}
				listAdapter.clear();
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}
			// Ends the header's refreshing state in every case, stamped with the current time.
			message_user_list.onRefreshComplete(TimeUtil.toDateAndTime(new Date().getTime()));

			super.onPostExecute(list);
		}
	}
	
	private class GetMoreMessageUser extends AsyncTask<Void, Void,List<MessageUser>> {
		@Override
		protected void onPreExecute(){
			// Advanced before the request, so doInBackground reads the next page.
			page++;
			footerview.setPBVisible();
		}
		@Override
		protected List<MessageUser> doInBackground(Void... params) {
			try {
				return hfbbs.getHfbbs().getUserListByMsg(hfbbs.getCurrentUser().getUid(), page, true);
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
		protected void onPostExecute(List<MessageUser> list) {
			footerview.setPBGone();
			if (list == null) {
				// The failed page is asked for again at the next tap.
				page--;
				Toast.makeText(MessageUserActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			}else {
				if (list.size() >= avgpage && !hasFooter) {
					message_user_list.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && list.size() < avgpage) {
					message_user_list.removeFooterView(footerview);
					hasFooter = false;
				}
				// Appends to the rows instead of clearing them, unlike the refresh task.
				listAdapter.addAll(list);
				listAdapter.notifyDataSetChanged();
			}

			super.onPostExecute(list);
		}

	}
	
	private class DeleteMsg extends AsyncTask<MessageUser, Void, String>{
		@Override
		protected String doInBackground(MessageUser... params) {
			try {
				return hfbbs.getHfbbs().deleteUserMsg(hfbbs.getCurrentUser().getUid(), params[0].getUser().getUid());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null means the request threw, "1" is success, and anything else is a server-side
			// failure. The list is reloaded from page 0 in all three cases.
			if(result==null)
				Toast.makeText(MessageUserActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			else if("1".equals(result)){
				Toast.makeText(MessageUserActivity.this,"删除成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(MessageUserActivity.this,"删除失败", Toast.LENGTH_SHORT).show();				
			}
			new GetMessageUserList().execute(true);
		}
	}
		
	@Override
	public void onResume() {
		super.onResume();
		this.resumeCount++;

		// 未登录时：第一次进入先去登录，否则切回第一个标签页
		if (!hfbbs.isReady()) {
			// Same resume counting as the message tab host: the login screen opens only on count
			// 1; otherwise the count resets and tab 0 is requested.
			if (resumeCount == 1) { // (需要登录)
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				resumeCount = 0;
				Intent intent = new Intent("cc.hefei.bbs.intent.action.CHANGE_TAB");
				intent.putExtra("tab_index", 0);
				sendBroadcast(intent);
			}
		}
		// Reloads on the first resume or when the current uid differs from the last load, then
		// records the uid. This runs even while not ready, after the login request above.
		if(uid==null || !hfbbs.getCurrentUser().getUid().equals(uid)){
			message_user_list.prepareForRefresh();
			new GetMessageUserList().execute(true);
		}
		uid = hfbbs.getCurrentUser().getUid();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		}
		return false;
	}

	@Override
	public String getPageName() {
		return "私信页";
	}
}
