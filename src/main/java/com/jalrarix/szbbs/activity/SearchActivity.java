/*
 * Searches the forum by the typed keyword and shows the results in a pull-to-refresh list, either
 * as threads or as forums. The spinner sets searchType from a value array that runs parallel to
 * the labels. The search button then uses that type to choose the adapter, the refresh listener
 * and the item-click listener, and starts the matching task. GetThread and GetForum reset page to
 * 0 and replace the list contents, while GetMoreThread advances page and appends. All three tasks
 * share page, hasFooter and footerview, and change them in their pre- and post-execute steps.
 */
package com.jalrarix.szbbs.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.ForumAdapter;
import com.jalrarix.szbbs.adapter.ThreadListAdapter;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.util.TimeUtil;
import com.jalrarix.szbbs.view.ListFooterView;
import com.jalrarix.szbbs.view.PullToRefreshListView;
import com.jalrarix.szbbs.view.PullToRefreshListView.OnRefreshListener;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SearchActivity extends ResourceActivity {

	private static final String TAG = "SearchActivity";

	private static final boolean DEBUG = false;
	private PullToRefreshListView focuslist;
	private ThreadListAdapter listAdapter;
	/**
	 * Zero-based page index sent with each thread search. GetThread and GetForum set it to 0 and
	 * GetMoreThread raises it by one.
	 */
	private int page;
	/**
	 * Size of a full page, taken from Preferences.AVAPAGE. A result with at least this many rows
	 * is treated as possibly having more, so the load-more footer is shown.
	 */
	private int avgpage;
	private ListFooterView footerview;
	/**
	 * Tracks whether footerview is attached to focuslist, so the footer is added or removed only
	 * when its state actually changes.
	 */
	private boolean hasFooter;
	private Spinner search_type;
	/**
	 * Value from searchTypeVal for the chosen spinner entry. "3" runs a forum search, "2" runs the
	 * two-argument thread search, and any other value runs the title search.
	 */
	private String searchType;
	private String[] searchTypeVal;
	private ArrayAdapter<String> searchTypeAdapter;
	private ForumAdapter forumListAdapter;
	private EditText search_input;
	private Button search_btn;
	private InputMethodManager imm;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		((TextView) (findViewById(R.id.title))).setText("搜索");

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		avgpage = Preferences.AVAPAGE;
		search_type = (Spinner) findViewById(R.id.search_type);
		searchTypeVal = getResources().getStringArray(R.array.searchtypeval);
		searchTypeAdapter = new SearchSpinnerAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.searchtype));
		searchTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		search_type.setAdapter(searchTypeAdapter);
		search_type.setPrompt("选择搜索分类");
		search_type.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The label array and searchTypeVal are indexed in parallel, so the label at
				// position N maps to the value at N.
				searchType = searchTypeVal[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		footerview = new ListFooterView(this);
		listAdapter = new ThreadListAdapter(this);
		forumListAdapter = new ForumAdapter(this);

		// Stays hidden until a search task's onPreExecute makes it visible.
		focuslist.setVisibility(View.GONE);

		search_input = (EditText) findViewById(R.id.search_input);
		search_btn = (Button) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input only shows the hint toast and starts no search.
				if (TextUtils.isEmpty(search_input.getEditableText().toString()))
					Toast.makeText(SearchActivity.this, R.string.search_hint, Toast.LENGTH_SHORT).show();
				else {
					imm.hideSoftInputFromWindow(
							search_input.getWindowToken(), 0);
					// Each click rebinds the adapter and both listeners, so changing the type
					// between searches swaps which data the list shows and which task a
					// pull-to-refresh runs.
					if ("3".equals(searchType)) {
						focuslist.setAdapter(forumListAdapter);
						focuslist
								.setOnRefreshListener(new OnRefreshListener() {
									@Override
									public void onRefresh() {
										new GetForum().execute();
									}
								});
						focuslist
								.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										// Item positions are shifted by one leading row, so
										// adapter items are read at position - 1 and position 0 is
										// ignored. Position count + 1 is the footer row: with 20
										// forums, a tap at 21 reloads, while a tap at 5 opens
										// forum 4. The reload is skipped when the list is empty.
										if (position == forumListAdapter
												.getCount() + 1) {
											if (forumListAdapter.getCount() != 0)
												new GetForum().execute();
										} else if (position != 0) {

											Intent intent = new Intent(
													SearchActivity.this,
													ThreadsActivity.class);
											intent.putExtra("forum",
													(Serializable) forumListAdapter
															.getItem(position - 1));
											startActivity(intent);

										}
									}

								});
						new GetForum().execute();
					} else {
						focuslist.setAdapter(listAdapter);
						focuslist
								.setOnRefreshListener(new OnRefreshListener() {
									@Override
									public void onRefresh() {
										new GetThread().execute();
									}
								});
						focuslist
								.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										// Same row layout as the forum list: a tap at count + 1
										// loads the next page, and any other position except 0
										// opens the thread at position - 1.
										if (position == listAdapter.getCount() + 1) {
											if (listAdapter.getCount() != 0)
												new GetMoreThread().execute();
										} else if (position != 0){
											// A thread opens only when the current user's power is
											// at least the thread's power; otherwise a toast is
											// shown instead.
											if (hfbbs.getCurrentUser().getPower() >= listAdapter
													.getItem(position - 1).getPower()) {
												Intent intent = new Intent(
														SearchActivity.this,
														PostActivity.class);
												intent.putExtra(
														"thread",
														(Serializable) listAdapter
																.getItem(position - 1));
												startActivity(intent);
											}else
												Toast.makeText(SearchActivity.this, "您的阅读权限不够", Toast.LENGTH_SHORT).show();
										}
									}

								});
						new GetThread().execute();
					}
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		}
		return false;
	}

	/**
	 * The current page of the thread search. Type "2" uses the two-argument getThreadByK. Every
	 * other type passes "title" as the first argument. A first page and the pages after it use the
	 * same variant.
	 */
	private List<com.jalrarix.szbbs.model.Thread> searchThreads() throws ClientProtocolException,
			JSONException, IOException {
		if ("2".equals(searchType))
			return hfbbs.getHfbbs().getThreadByK(
					search_input.getEditableText().toString(), page);
		return hfbbs.getHfbbs().getThreadByK("title",
				search_input.getEditableText().toString(), page);
	}

	private class GetThread extends
			AsyncTask<Void, Void, List<com.jalrarix.szbbs.model.Thread>> {

		@Override
		protected void onPreExecute() {
			// A fresh search restarts at page 0 and detaches the footer, so onPostExecute decides
			// from scratch whether the footer belongs.
			page = 0;
			focuslist.setVisibility(View.VISIBLE);
			focuslist.setSelection(0);
			focuslist.prepareForRefresh();
			hasFooter = false;
			focuslist.removeFooterView(footerview);
		}

		@Override
		protected List<com.jalrarix.szbbs.model.Thread> doInBackground(
				Void... args) {
			try {
				return searchThreads();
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
		protected void onPostExecute(
				List<com.jalrarix.szbbs.model.Thread> result) {
			// A null result means one of the caught exceptions occurred in doInBackground.
			if (result == null) {
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}

				Toast.makeText(SearchActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				if (result.size() == 0){
					// An empty result hides the list and leaves the old adapter contents in place.
					focuslist.setVisibility(View.GONE);
					Toast.makeText(SearchActivity.this, "没有搜到您相关主题内容", Toast.LENGTH_SHORT).show();
				}else
				{
					// With avgpage 20, a result of 20 rows attaches the footer so more can be
					// loaded, while a result of 12 detaches it.
					if (result.size() >= avgpage && hasFooter == false) {
						focuslist.addFooterView(footerview);
						hasFooter = true;
					} else if (hasFooter == true && result.size() < avgpage) {
						focuslist.removeFooterView(footerview);
						hasFooter = false;
					}
					// Clearing before adding is what makes a new search replace the earlier
					// results instead of extending them.
					listAdapter.clear();
					listAdapter.addAll(result);
					listAdapter.notifyDataSetChanged();
				}
			}
			
			// Runs on success and on failure alike, so the refresh header always stops and records
			// the current time.
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onPostExecute(result);
		}
	}

	private class GetForum extends AsyncTask<Boolean, Void, List<Forum>> {

		@Override
		protected void onPreExecute() {
			page = 0;
			focuslist.setVisibility(View.VISIBLE);
			focuslist.setSelection(0);
			focuslist.prepareForRefresh();
			hasFooter = false;
			focuslist.removeFooterView(footerview);
		}

		@Override
		protected List<Forum> doInBackground(Boolean... isFirst) {
			try {
				// The forum search takes only the input text, so page is reset here but not used.
				return hfbbs.getHfbbs().getForum(
						search_input.getEditableText().toString(), true);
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
		protected void onPostExecute(List<Forum> result) {
			if (result == null) {
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}

				Toast.makeText(SearchActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// Forum results get no footer handling; an empty list is hidden, but the adapter
				// is still cleared.
				if (result.size() == 0)
					focuslist.setVisibility(View.GONE);
				forumListAdapter.clear();
				forumListAdapter.addAll(result);
				forumListAdapter.notifyDataSetChanged();
			}
			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));
			super.onPostExecute(result);
		}
	}

	private class GetMoreThread extends
			AsyncTask<Void, Void, List<com.jalrarix.szbbs.model.Thread>> {

		@Override
		protected void onPreExecute() {
			// The page is advanced before the request so that searchThreads fetches the next page.
			page++;
			footerview.setPBVisible();
		}

		@Override
		protected List<com.jalrarix.szbbs.model.Thread> doInBackground(
				Void... args) {
			try {
				return searchThreads();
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
		protected void onPostExecute(
				List<com.jalrarix.szbbs.model.Thread> result) {
			footerview.setPBGone();
			if (result == null) {
				// Rolling back after a failure means tapping the footer again requests the same
				// page. For example, if page 2 fails, page returns to 1 and the retry asks for 2
				// again.
				page--;
				Toast.makeText(SearchActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// The same full-page rule as GetThread: a short page removes the footer because no
				// further pages are expected.
				if (result.size() >= avgpage && hasFooter == false) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter == true && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Appends without clearing, so earlier pages stay in the list.
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Renders the closed spinner from items with black 14-size text. Dropdown rows keep the view
	 * set by setDropDownViewResource.
	 */
	private class SearchSpinnerAdapter<T> extends ArrayAdapter<String> {
		String[] items = new String[] {};
		Context context;

		public SearchSpinnerAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(14);
			return convertView;
		}

	}

	@Override
	public String getPageName() {
		return "搜索";
	}
}
