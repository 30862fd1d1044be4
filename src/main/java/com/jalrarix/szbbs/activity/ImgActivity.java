/*
 * Shows image threads in a grid, with a refresh button that reloads from page 0 and a more button
 * that appends the next page. GetImgThread and GetMoreImgThread share the page counter and disable
 * their own button while loading. Tapping a thread opens PostActivity only when the current user's
 * power is at least the thread's.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.ImgThreadAdapter;
import com.jalrarix.szbbs.model.Thread;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ImgActivity extends ResourceActivity{
	private static final boolean DEBUG = false;
	private static final String TAG = "ImgActivity";
	private Button refresh,more;
	private GridView imggrid;
	private ImgThreadAdapter listAdapter;
	private int avgpage=Preferences.AVAPAGE;
	private int page;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_thread);
		refresh=(Button)findViewById(R.id.refresh);
		more=(Button)findViewById(R.id.more);
		imggrid = (GridView)findViewById(R.id.img_thread_grid);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new GetImgThread().execute(true);
			}});
		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new GetMoreImgThread().execute();
			}
		});
		listAdapter = new ImgThreadAdapter(this);
		imggrid.setAdapter(listAdapter);
		imggrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position,    			
					long id) {
				// Equal power is enough to open the thread; only a lower value gets the refusal
				// toast.
				if (hfbbs.getCurrentUser().getPower()>=listAdapter.getItem(position).getPower()) {
					Intent intent = new Intent(ImgActivity.this,PostActivity.class);
					intent.putExtra("thread",(Serializable)listAdapter.getItem(position));
					startActivity(intent);
				}else{
					Toast.makeText(ImgActivity.this, "您的阅读权限不够", Toast.LENGTH_SHORT).show();
				}
			}});
		// The first load passes false, while the refresh button passes true.
		new GetImgThread().execute(false);
	}
	private class GetImgThread extends AsyncTask<Boolean, Void, List<Thread>>{
		@Override
		protected void onPreExecute() {
			page=0;
			// Stays disabled until onPostExecute re-enables it, so repeated taps cannot start
			// overlapping reloads.
			refresh.setEnabled(false);
			refresh.setText("正在载入...");
		}

		@Override
		protected List<Thread> doInBackground(Boolean... param) {

			try {
				return hfbbs.getHfbbs().getThreadByType("img", page,param[0]);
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
		protected void onPostExecute(List<Thread> result) {
			refresh.setEnabled(true);
			refresh.setText("刷新");
			if (result == null) {
				// On failure the more button is hidden, so paging waits for a successful refresh.
				more.setVisibility(View.GONE);
				Toast.makeText(ImgActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Only a full page reveals the more button; GetMoreImgThread can hide it but never
				// shows it again.
				if (result.size() >= avgpage) {
					more.setVisibility(View.VISIBLE);
				} else {
					more.setVisibility(View.GONE);
				}
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged(); 
			}
			super.onPostExecute(result);
		}
	}
	private class GetMoreImgThread extends AsyncTask<Void, Void, List<Thread>> {
		@Override
		protected void onPreExecute() {
			// Advanced before the fetch and stepped back on failure, so the next tap retries the
			// same page.
			page++;
			more.setText("正在载入...");
			more.setEnabled(false);
		}

		@Override
		protected List<Thread> doInBackground(Void... param) {

			try {
				return hfbbs.getHfbbs().getThreadByType("img", page, true);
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
		protected void onPostExecute(List<Thread> result) {
			more.setText("更多");
			more.setEnabled(true);
			if (result == null) {
				page--;
				Toast.makeText(ImgActivity.this, R.string.load_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				// A short page hides the more button; a full one leaves it visible as it already
				// is.
				if (result.size() < avgpage) {
					more.setVisibility(View.GONE);
				}
				// Appends to the grid, keeping earlier pages in front.
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();

			}
			super.onPostExecute(result);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
		}
		return false;
	}
	@Override
	public String getPageName() {
		return "图片页";
	}
}
