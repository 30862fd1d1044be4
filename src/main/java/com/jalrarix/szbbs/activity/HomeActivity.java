/*
 * Tab host for the home screen, with a strip of up to five focus slides inserted above the tab
 * bar. The slides are fetched once in the background and each is rendered by SlideAdapter into the
 * ViewFlipper. Swipes flip between slides, a tap opens PostActivity for the shown thread, and a
 * row of dots mirrors the flipper position. The activity closes itself when the logged-out
 * broadcast arrives.
 */
package com.jalrarix.szbbs.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrarix.szbbs.adapter.SlideAdapter;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.util.TabsUtil;

import java.util.List;

/**
 * 首页: the focus slides above the tabs 新贴, 活动, 图片 and 投票.
 */
public class HomeActivity extends TabActivity {

	/**
	 * One dot per slot, which also caps how many slides are kept.
	 */
	private static final int[] RATIO_IDS = { R.id.home_ratio_img_01,
			R.id.home_ratio_img_02, R.id.home_ratio_img_03,
			R.id.home_ratio_img_04, R.id.home_ratio_img_05 };

	private HfbbsApplication hfbbs;
	private ViewFlipper flipper;
	private SlideAdapter slideAdapter;
	private GestureDetector gestureDetector;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
	 * unregisterReceiver throws.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_OUT"));
		hfbbs = (HfbbsApplication) getApplication();
		((TextView) findViewById(R.id.title)).setText(R.string.app_name);
		findViewById(R.id.top_back_btn).setVisibility(View.GONE);

		TabHost tabs = getTabHost();
		TabWidget tabWidget = tabs.getTabWidget();
		// 焦点图放在标签上方
		View header = LayoutInflater.from(this).inflate(R.layout.focus_header,
				null);
		((ViewGroup) tabWidget.getParent()).addView(header, 0);
		// Inserting at index 0 of the tab widget's parent puts the header first and places the
		// dots in the activity's view tree, where showRatio looks them up with findViewById.
		flipper = (ViewFlipper) header.findViewById(R.id.focus_viewflipper);
		slideAdapter = new SlideAdapter(this);
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						// Claiming the down event is what lets the rest of the gesture reach the
						// detector; returning false would lose taps and flings.
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// Flipper children were added in adapter order, so the displayed child
						// index is also the adapter position.
						if (slideAdapter.getCount() == 0)
							return false;
						Intent intent = new Intent(HomeActivity.this,
								PostActivity.class);
						intent.putExtra("thread", slideAdapter.getItem(flipper
								.getDisplayedChild()));
						startActivity(intent);
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A leftward swipe has negative X velocity and shows the next slide;
						// ViewFlipper wraps from the last slide back to the first.
						if (velocityX < 0) {
							flipper.showNext();
						} else {
							flipper.showPrevious();
						}
						// The dots are refreshed by hand because flipping notifies nothing else.
						showRatio();
						return true;
					}
				});
		flipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		addTab(tabs, tabWidget, "0", "新贴", NewActivity.class);
		addTab(tabs, tabWidget, "1", "活动", EventActivity.class);
		addTab(tabs, tabWidget, "2", "图片", ImgActivity.class);
		addTab(tabs, tabWidget, "3", "投票", VoteActivity.class);
		tabs.setCurrentTab(0);

		new GetSlide().execute();
	}

	private void addTab(TabHost tabs, TabWidget tabWidget, String id,
			String name, Class<?> cls) {
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_view, tabWidget, false);
		tabIndicator.findViewById(R.id.tab_cust).setBackgroundResource(
				R.drawable.ic_top_tab_selected);
		((TextView) tabIndicator.findViewById(R.id.title)).setText(name);
		TabHost.TabSpec spec = tabs.newTabSpec(id).setContent(
				new Intent(this, cls));
		TabsUtil.setTabIndicator(spec, name, null, tabIndicator);
		tabs.addTab(spec);
	}

	/**
	 * 圆点标出当前显示的焦点图
	 */
	private void showRatio() {
		// Dots beyond the slide count are hidden: with three slides, dots 0 to 2 show and 3 and 4
		// are gone, and the dot at the displayed index uses the selected image.
		int shown = flipper.getDisplayedChild();
		for (int i = 0; i < RATIO_IDS.length; i++) {
			ImageView dot = (ImageView) findViewById(RATIO_IDS[i]);
			dot.setVisibility(i < slideAdapter.getCount() ? View.VISIBLE
					: View.GONE);
			dot.setImageResource(i == shown ? R.drawable.focus_img_ratio_selected
					: R.drawable.focus_img_ratio);
		}
	}

	private class GetSlide extends AsyncTask<Void, Void, List<Thread>> {

		@Override
		protected List<Thread> doInBackground(Void... params) {
			try {
				return hfbbs.getHfbbs().getSlide(true);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Thread> result) {
			// On failure the previous slides, if any, stay as they were.
			if (result == null)
				return;
			// The flipper and the adapter are both cleared before refilling so their indices stay
			// aligned; a list of eight threads is cut to the first five.
			flipper.removeAllViews();
			slideAdapter.clear();
			slideAdapter.addAll(result.subList(0,
					Math.min(result.size(), RATIO_IDS.length)));
			for (int i = 0; i < slideAdapter.getCount(); i++) {
				flipper.addView(slideAdapter.getView(i, null, flipper));
			}
			showRatio();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}
}
