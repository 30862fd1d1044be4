/*
 * Invisible hop that fetches every picture URL of the thread passed as the "thread" extra. It
 * wraps the URLs as image URLs of an otherwise empty Post and opens BigImgActivity2 with it under
 * the "post" extra. It never sets a layout and finishes itself on every outcome, so Back from the
 * viewer does not return here.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalrarix.szbbs.model.Post;
import com.jalrarix.szbbs.model.Thread;

import java.util.List;

import org.json.JSONObject;

/**
 * 全部图片: loads every picture of the thread and shows them in BigImgActivity2's pager.
 */
public class BigImgActivity extends ResourceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "thread" extra is required; a missing one fails at getTid.
		Thread thread = (Thread) getIntent().getSerializableExtra("thread");
		new GetPicList().execute(thread.getTid());
	}

	private class GetPicList extends AsyncTask<String, Void, List<String>> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected List<String> doInBackground(String... tid) {
			try {
				return hfbbs.getHfbbs().getPicListByTid(tid[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure becomes null, which onPostExecute reports as a load error, kept
				// apart from an empty list that means the thread has no pictures.
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<String> result) {
			dismissLoadingDialog();
			if (result == null) {
				showToast(R.string.load_error);
			} else if (result.isEmpty()) {
				showToast("该帖没有图片");
			} else {
				Post post = new Post(new JSONObject());
				for (String url : result) {
					post.addImageUrl(url);
				}
				Intent intent = new Intent(BigImgActivity.this,
						BigImgActivity2.class);
				intent.putExtra("post", post);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	public String getPageName() {
		return "全部图片页";
	}
}
