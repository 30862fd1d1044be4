/*
 * Shows one thread's posts a page at a time in a list, under a header that holds the thread title
 * and a forum link. Every load goes through GetPostList. It fetches page - 1 of the thread in the
 * background, replaces the adapter's rows, recomputes max_page from the returned total and scrolls
 * to position. The page buttons, the goto popup and ReplySkip only set page and position before
 * starting that load. After WriteActivity returns RESULT_OK, ReplySkip uses the reply count to
 * land on the last floor, and FavTask toggles the favourite flag that ensurefav mirrors on the
 * button.
 */
package com.jalrarix.szbbs.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.app.analyse.HouseAnalyse;
import com.jalrarix.app.analyse.data.AnalyseMetaData;
import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.PostAdapter;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Posts;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.view.LoadingDialog;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

/**
 * 列出帖子
 */
public class PostActivity extends ListActivity implements IAnalyse {
	private static final boolean DEBUG = false;
	private static final String TAG = "PostActivity";

	/**
	 * Application object that supplies the API client, the current user and the posts-per-page
	 * count used in every page calculation.
	 */
	private HfbbsApplication hfbbs;

	private Forum forum;
	private Thread thread;
	private PostAdapter listAdapter;
	/**
	 * Holds only the most recently started load, so the back key can cancel only that one.
	 */
	private AsyncTask<Boolean, Void, Posts> task;
	/**
	 * Page number starting at 1; the server call receives page - 1.
	 */
	private int page = 1;
	private int max_page;
	private LayoutInflater mInflater;
	private TextView post_thread_title, current_page,posts_forum;
	private EditText page_text;
	private Button page_goto;
	private SeekBar seek;

	private View pageToolView, postsTitleLayout;
	private PopupWindow pageToolPopupWindow;
	private LoadingDialog loadingDialog;
	private Button button_next, button_forward, button_fave, button_img,button_share,goto_page;

	private Button top_back_btn, top_do_btn;

	private TextView top_nav_title;
	private View top_nav_layout;

	/**
	 * Sent with every post list request; it stays empty unless setUid is called.
	 */
	private String uid = "";

	public static final int REPLYOK = 1;
	/**
	 * List index to scroll to after the next load. The header view sits at index 0, so the k-th
	 * post of a page (counting from 1) is at index k.
	 */
	private int position = 0;
	private int replyCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post);
		// Unregistered in onDestroy; while registered, a logout broadcast finishes this screen.
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_OUT"));

		hfbbs = (HfbbsApplication) getApplication();

		// The thread extra is required, because its reply count, ids and subject are read right
		// below and by every task.
		thread = (Thread) getIntent().getSerializableExtra("thread");
		// Page count is ceil(floors / posts per page), the opening post being floor 1: 45 replies
		// at 20 per page give ceil(2.3) = 3, 0 replies give 1. It is recomputed after every load.
		max_page = (int) Math.ceil((Double.parseDouble(thread.getReplies()) + 1)
				/ hfbbs.getPostShowNum());

		top_nav_layout = findViewById(R.id.top_nav_layout);
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		// the back button is reused as a refresh button
		top_back_btn.setBackgroundResource(R.drawable.refresh_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setText("");
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getPostListData();
			}
		});

		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText(R.string.post_title);

		top_do_btn = (Button) findViewById(R.id.top_do_btn);
		top_do_btn.setVisibility(View.VISIBLE);
		top_do_btn.setBackgroundResource(R.drawable.button_reply);
		top_do_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Users in the forbidden group may reply only when ismobile is 1; everyone else
				// goes to the editor, whose RESULT_OK result starts ReplySkip.
				if (hfbbs.getCurrentUser().getGroupid() == Preferences.FORBIDEN_GROUP
						&& hfbbs.getCurrentUser().getIsmobile() != 1)
					Toast.makeText(PostActivity.this,
							R.string.user_inactive_text, Toast.LENGTH_SHORT)
							.show();
				else {
					Intent intent = new Intent(PostActivity.this,
							WriteActivity.class);
					intent.putExtra("thread", thread);
					startActivityForResult(intent, REPLYOK);
				}
			}
		});

		mInflater = LayoutInflater.from(this);
		postsTitleLayout = mInflater.inflate(R.layout.post_title, null);
		post_thread_title = (TextView) postsTitleLayout
				.findViewById(R.id.post_thread_title);
		posts_forum = (TextView) postsTitleLayout
		.findViewById(R.id.posts_forum);
		
		// A non-empty tag is shown as a coloured, bracketed prefix before the subject.
		if (TextUtils.isEmpty(thread.getTag())) {
			post_thread_title.setText(Html.fromHtml(thread.getSubject()));
		} else
			post_thread_title.setText(Html.fromHtml("<font color=\"#046fb9\">["
					+ thread.getTag() + "]</font>" + thread.getSubject()));

		loadingDialog = new LoadingDialog(this, R.style.dialog,
				R.string.loading);

		button_forward = (Button) findViewById(R.id.button_forward);
		button_next = (Button) findViewById(R.id.button_next);
		button_fave = (Button) findViewById(R.id.button_fave);
		goto_page = (Button) findViewById(R.id.button_goto_page);
		button_img = (Button) findViewById(R.id.button_img);

		button_forward.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The bounds are checked here as well as by initPageButtonState, and position
				// resets to 0 so the new page opens at the header.
				if (page > 1) {
					page--;
					position = 0;
					getPostListData();
				} else {
					Toast.makeText(PostActivity.this, R.string.post_page_noforward,
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		button_next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (page < max_page) {
					page++;
					position = 0;
					getPostListData();
				} else {
					Toast.makeText(PostActivity.this, R.string.post_page_nonext,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		button_fave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Favouriting needs a ready session; otherwise the login screen opens and nothing
				// is sent.
				if (hfbbs.isReady()) {
					FavTask task = new FavTask();
					task.execute();
				} else {
					Intent intent = new Intent(PostActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		button_img.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(PostActivity.this,
						BigImgActivity.class);
				intent.putExtra("thread", thread);
				startActivity(intent);
			}
		});
		
		button_share=(Button)findViewById(R.id.button_share);
		button_share.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(PostActivity.this,
						WeiboShareEditActivity.class);
				intent.putExtra("thread", thread);
				startActivity(intent);
			}
		});

		pageToolView = super.getLayoutInflater().inflate(R.layout.pagego, null);
		pageToolPopupWindow = new PopupWindow(pageToolView,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		pageToolPopupWindow.setFocusable(true);// 设定PopupWindow可获得焦点
		pageToolPopupWindow.setTouchable(true);

		// PopupWindow needs a background drawable before a touch outside it or the back key can
		// dismiss it.
		pageToolPopupWindow.setBackgroundDrawable(new BitmapDrawable());// 设置PopupWindow的背影
		current_page = (TextView) pageToolView.findViewById(R.id.current_page);
		page_text = (EditText) pageToolView.findViewById(R.id.page_text);
		page_goto = (Button) pageToolView.findViewById(R.id.page_goto);
		seek = (SeekBar) pageToolView.findViewById(R.id.seek);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The seek bar can reach 0 but pages start at 1, so 0 is shown as page 1.
				if (progress == 0)
					progress = 1;
				page_text.setText("" + progress);
				page_text.setSelection(page_text.getText().length());
			}
		});
		page_goto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty field counts as 0. Numbers outside 1..max_page only show a toast and leave
				// the popup open.
				int targetPage = TextUtils.isEmpty(page_text.getText()) ? 0 : Integer.parseInt(page_text.getText().toString());
				if (targetPage > max_page)
					Toast.makeText(PostActivity.this, R.string.post_page_end,
							Toast.LENGTH_SHORT).show();
				else if (targetPage < 1)
					Toast.makeText(PostActivity.this, R.string.post_page_first,
							Toast.LENGTH_SHORT).show();
				else {
					page = targetPage;
					position = 0;
					getPostListData();
					pageToolPopupWindow.dismiss();
				}
			}
		});
		goto_page.setOnClickListener(new View.OnClickListener() {

			// The popup is filled from the current state each time it opens, because max_page may
			// have changed after a load.
			public void onClick(View v) {
				current_page.setText(page + "/" + max_page + "页");
				page_text.setText(page + "");
				page_text.setSelection(page_text.getText().length());
				seek.setMax(max_page);
				seek.setProgress(page);
				pageToolPopupWindow.showAsDropDown(top_nav_layout);
				pageToolPopupWindow.update();
			}
		});

		// The header is added before setListAdapter, which older ListView versions require, and it
		// shifts every post down one index.
		getListView().addHeaderView(postsTitleLayout);
		listAdapter = new PostAdapter(this, thread);
		setListAdapter(listAdapter);

		// The button first shows the isfav flag from the intent; the load replaces it with the
		// server's value.
		ensurefav();
		task = new GetPostList();
		task.execute(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful reply from WriteActivity moves the view; any other result leaves the
		// page as it is.
		switch (requestCode) {
		case REPLYOK:
			switch (resultCode) {
			case RESULT_OK:
				ReplySkip task = new ReplySkip();
				task.execute();
				break;
			}
		}
	}

	/**
	 * With max_page 1, both buttons end up disabled.
	 */
	private void initPageButtonState() {
		if (page == 1)
			button_forward.setEnabled(false);
		else
			button_forward.setEnabled(true);
		if (page == max_page)
			button_next.setEnabled(false);
		else
			button_next.setEnabled(true);
	}


	public void getPostListData() {
		task = new GetPostList();
		task.execute(true);
	}

	private class GetPostList extends AsyncTask<Boolean, Void, Posts> {

		@Override
		protected Posts doInBackground(Boolean... params) {
			try {
				// Any parse, JSON or IO failure yields null, which onPostExecute reports as a load
				// error while keeping the old rows.
				return hfbbs.getHfbbs().getPostList(thread.getTid(), uid,
						thread.getFid(), page - 1, params[0]);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The dialog calls are guarded so that a failure to show or dismiss does not stop the
			// load or the handling of its result.
			try {
				loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Posts posts) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null == posts) {
				Toast.makeText(PostActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// The server's state wins: the favourite flag and the reply count are copied into
				// thread, so ensurefav, max_page and later calls see fresh values.
				thread.setIsfav(posts.getIsfav());
				ensurefav();
				thread.setReplies(String.valueOf(posts.getTotal()));
				max_page = (int) Math.ceil((Double.parseDouble(thread
						.getReplies()) + 1)
						/ hfbbs.getPostShowNum());
				listAdapter.clear();
				listAdapter.addAll(posts.getPosts());
				listAdapter.notifyDataSetChanged();
				
				// An empty page means the thread is gone. finish() does not return, so the rest of
				// this method still runs.
				if (posts.getPosts().size() == 0) {
					Toast.makeText(PostActivity.this, "该贴已经被删除或不存在", Toast.LENGTH_SHORT).show();	
					finish();
				
				}
				
				try{
					// The forum label and its link to ThreadsActivity appear only when the
					// response names a forum.
					if(posts.getForum()!=null){
					forum = posts.getForum();
					posts_forum.setText("[" + forum.getName() + "]");
					posts_forum.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(PostActivity.this,
									ThreadsActivity.class);
							intent.putExtra("forum",  forum);
							startActivity(intent);
						}
					});}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			// Runs on success and on failure alike, using max_page as last computed.
			initPageButtonState();
			
			// position is set by ReplySkip; prev, next and goto set it back to the top.
			getListView().setSelection(position);
		}
	}
	
	
	private class ReplySkip extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Returns the thread's reply count as text. null marks a network failure and "0"
				// is treated as nothing to jump to.
				return hfbbs.getHfbbs().getPostTotal(thread.getTid());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (null == result) {
				Toast.makeText(PostActivity.this, R.string.neterror,
						Toast.LENGTH_SHORT).show();
				Toast.makeText(PostActivity.this, "回复跳转失败",
						Toast.LENGTH_SHORT).show();
			} else if ("0".equals(result)) {
				Toast.makeText(PostActivity.this, "回复跳转失败",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PostActivity.this, "回复跳转到", Toast.LENGTH_SHORT).show();
				replyCount =Integer.parseInt(result);
				
				// Floor number counts the opening post as floor 1. At 20 per page, 39 replies give
				// floor 40: page 2, position 20. 40 replies give floor 41: page 3, position 1.
				int storeyCount=replyCount+1;
				if(storeyCount % hfbbs.getPostShowNum() == 0)
					page = storeyCount / hfbbs.getPostShowNum();
				else
					page = storeyCount / hfbbs.getPostShowNum() + 1;
				
				position = (storeyCount - 1) % hfbbs.getPostShowNum() + 1;
				
				// page and position are set only here; GetPostList loads that page and scrolls to
				// the reply.
				getPostListData();
			}

		}
		
	}

	private class FavTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The action follows the local flag: "delete" when the thread is already a
				// favourite, otherwise "add".
				return hfbbs.getHfbbs().updateUserFavThread(
						hfbbs.getCurrentUser().getUid(),
						thread.getTid(),
						thread.getIsfav() == 1 ? "delete"
								: "add");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (null == result)
				Toast.makeText(PostActivity.this, R.string.neterror,
						Toast.LENGTH_SHORT).show();
			else {
				// "1" means success, and only then is the local flag flipped; the button is
				// redrawn either way.
				if (thread.getIsfav() == 1) {
					if ("1".equals(result)) {
						thread.setIsfav(0);
						Toast.makeText(PostActivity.this, "取消收藏成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(PostActivity.this, "取消收藏失败", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					if ("1".equals(result)) {
						thread.setIsfav(1);
						Toast.makeText(PostActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PostActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
					}
				}
				ensurefav();
			}
		}
	}

	/**
	 * A new uid affects only the loads started after it is set.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Keeps the fave button's image in step with thread's isfav, and is called after each change
	 * of that flag.
	 */
	public void ensurefav() {
		if (thread.getIsfav() == 1)
			button_fave.setBackgroundResource(R.drawable.button_faved);
		else
			button_fave.setBackgroundResource(R.drawable.button_fav);
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mLoggedOutReceiver);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back while loading dismisses the dialog and cancels the task held in task, the last
			// load started.
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				task.cancel(true);
			} else {
				finish();
			}
		}
		// false is returned for every key, so no key event is reported as handled here.
		return false;
	}

	AnalyseMetaData analyseMetadata;

	protected void onResume() {
		super.onResume();
		// The metadata from onPageResume is handed back to onPagePause.
		analyseMetadata = HouseAnalyse.onPageResume(this, getPageName());
		// Each resume also reloads the current page, passing false where the other loads pass
		// true, so a fresh start runs both the onCreate load and this one.
		task = new GetPostList();
		task.execute(false);
	}

	protected void onPause() {
		super.onPause();
		HouseAnalyse.onPagePause(analyseMetadata);
	}

	/**
	 * Name reported to HouseAnalyse for this screen.
	 */
	public String getPageName() {
		return "帖子正文页";
	}
}
