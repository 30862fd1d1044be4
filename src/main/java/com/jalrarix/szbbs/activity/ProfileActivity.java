/*
 * Shows the signed-in user's avatar, location, bio, credits, points and post and favourite counts,
 * with links to their posts, favourite threads and favourite forums. onCreate binds the views and
 * fills them from the user cached in hfbbs. Every onResume then runs GetUserProfile, which fetches
 * the user by uid. On success it replaces both the local and the application user and redraws
 * through ensureUi. Because the fetch runs on each resume, changes made in EditProfileActivity
 * show up on return.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.model.User;

public class ProfileActivity extends ResourceActivity {
	private static final boolean DEBUG = false;
	private static final String TAG = "ProfileActivity";

	private User user;

	private TextView title;
	private Button editprofile;
	private TextView message, post, favforum, favthread;
	private ImageView user_avatar;
	private TextView username, usercp, userpoint, user_location, user_bio;
	private Button top_back_btn;

	private View message_layout, post_layout, favforum_layout, favthread_layout;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		title = (TextView) findViewById(R.id.top_nav_title);
		title.setText(R.string.menu_user_info_text);

		// The cached application user draws the screen at once; onResume replaces it with fresh
		// data.
		user = hfbbs.getCurrentUser();
		user_avatar = (ImageView) findViewById(R.id.user_avatar);
		username = (TextView) findViewById(R.id.username);
		usercp = (TextView) findViewById(R.id.usercp);
		userpoint = (TextView) findViewById(R.id.userpoint);
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		editprofile = (Button) findViewById(R.id.top_do_btn);
		editprofile.setVisibility(View.VISIBLE);
		editprofile.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this,
						EditProfileActivity.class);
				// Passes the user held by hfbbs, which GetUserProfile keeps updated.
				intent.putExtra("user", hfbbs.getCurrentUser());
				startActivity(intent);
			}
		});

		user_location = (TextView) findViewById(R.id.user_location);
		user_bio = (TextView) findViewById(R.id.user_bio);

		message = (TextView) findViewById(R.id.message);
		post = (TextView) findViewById(R.id.post);
		favforum = (TextView) findViewById(R.id.favforum);
		favthread = (TextView) findViewById(R.id.favthread);

		message_layout = findViewById(R.id.message_layout);
		post_layout = findViewById(R.id.post_layout);
		favforum_layout = findViewById(R.id.favforum_layout);
		favthread_layout = findViewById(R.id.favthread_layout);

		ensureUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		new GetUserProfile().execute();
	}

	/**
	 * Called again after each successful refresh, so the click listeners are set anew each time;
	 * the avatar falls back to the small default icon.
	 */
	private void ensureUi() {
		invalidate(user.getAvatar());

		setImage(user_avatar, user.getAvatar(), R.drawable.icon_default_avatar_small);

		username.setText(user.getUsername());
		user_location.setText(user.getArea());
		user_bio.setText(user.getBio());

		usercp.setText("CP：" + user.getCredits());

		userpoint.setText(new StringBuilder("总积分：")
		.append(user.getPoints()==null?"0":user.getPoints()).toString());

		post.setText("我的帖子 ( " + user.getPosts() + " )");
		favthread.setText("我的收藏帖 ( " + user.getFavthreads() + " )");
		favforum.setText("我的收藏版 ( " + user.getFavforums() + " )");

		post_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this,
						MyThreadActivity.class);
				startActivity(intent);
			}
		});

		favthread_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this,
						MyFavThread.class);
				startActivity(intent);
			}
		});

		favforum_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this,
						MyFavForum.class);
				startActivity(intent);
			}
		});
	}

	private class GetUserProfile extends AsyncTask<Void, Void, User> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected User doInBackground(Void... params) {
			// Looked up by the uid of the user last shown, so a refresh never switches to another
			// account.
			return hfbbs.getHfbbs().getUserByUId(user.getUid());
		}

		@Override
		protected void onPostExecute(User ruser) {
			dismissLoadingDialog();
			// A result of 2 is treated as a network error and keeps the old data; any other result
			// replaces the user both here and in hfbbs.
			if (ruser.getResult() != 2) {
				user = ruser;
				hfbbs.setUser(ruser);
				ensureUi();
			}else{
				Toast.makeText(ProfileActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Name reported for this screen, in the same way as PostActivity.getPageName.
	 */
	public String getPageName() {
		return "个人中心页";
	}
}
