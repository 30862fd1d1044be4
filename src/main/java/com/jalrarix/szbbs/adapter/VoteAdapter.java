/*
 * Fills a list of votes with one row per Vote and runs voting from each row. getView binds the
 * subject, vote count, status and time, and a cached image, and builds two option adapters per
 * row: VoteOptionItemAdapter lists options to pick and VoteOptionAdapter shows poll counts and
 * rates. If the application reports it is ready, the vote button opens showVoteQuestionDialog in
 * mode 1 (choose and submit) or mode 2 (results); otherwise it starts LoginActivity. Picks collect
 * in the shared chooseOption field, which each dialog resets. Submit hands them to the AddVote
 * task, whose reply can reopen the dialog in result mode.
 */
package com.jalrarix.szbbs.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.LoginActivity;
import com.jalrarix.szbbs.activity.PostActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Vote;
import com.jalrarix.szbbs.model.VoteOption;
import com.jalrarix.szbbs.model.VoteResult;
import com.jalrarix.szbbs.view.LoadingDialog;
import com.jalrarix.szbbs.view.VoteDialog;

import java.io.IOException;

import org.apache.http.ParseException;

public class VoteAdapter extends BaseCacheListAdapter<Vote> {

	/**
	 * Used for resources and intents, and cast to Activity to find the owner of the vote dialog.
	 */
	private Context context;

	private LayoutInflater inflater;
	/**
	 * AddVote shows this dialog before each submission and dismisses it when the reply arrives.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Comma-separated oids picked in the open dialog; the empty string means nothing is chosen,
	 * and submit refuses that.
	 */
	private String chooseOption = "";
	private HfbbsApplication hfbbs;

	public VoteAdapter(Context context) {
		super(context);
		this.context = context;
		this.hfbbs = (HfbbsApplication) context.getApplicationContext();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Pass the loading dialog here when rows can submit votes, since AddVote calls it.
	 */
	public VoteAdapter(Context context, LoadingDialog loadingDialog) {
		super(context);
		this.context = context;
		this.loadingDialog = loadingDialog;
		this.hfbbs = (HfbbsApplication) context.getApplicationContext();
		inflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only for a new row; a recycled row brings its ViewHolder in
		// its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_vote, null);
			holder = new ViewHolder();
			holder.vote_img = (ImageView) convertView
					.findViewById(R.id.vote_img);
			holder.vote_title = (TextView) convertView
					.findViewById(R.id.vote_title);
			holder.vote_join_text = (TextView) convertView
					.findViewById(R.id.vote_join_text);
			holder.vote_time_text = (TextView) convertView
					.findViewById(R.id.vote_time_text);
			holder.vote_button_vote = (TextView) convertView
					.findViewById(R.id.vote_button_vote);
			holder.vote_button_comment = (TextView) convertView
					.findViewById(R.id.vote_button_comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Vote vote = getItem(position);

		holder.vote_title.setText(vote.getSubject());

		// The vote count is formatted into the vote_join_text string resource.
		String joinText = context.getResources().getString(
				R.string.vote_join_text, vote.getVotes());
		holder.vote_join_text.setText(joinText);

		holder.vote_time_text.setText(vote.getStatusText() + " "
				+ vote.getTimeText());

		// A null or empty attachment still goes through setCacheImage, with null and the same
		// default drawable.
		if (!TextUtils.isEmpty(vote.getAttachment())) {
			setCacheImage(holder.vote_img, vote.getAttachment(),
					R.drawable.img_focus_default);
		} else {
			setCacheImage(holder.vote_img, null, R.drawable.img_focus_default);
		}
		// The button look follows isIsvote, which also picks the dialog mode in the click listener
		// below.
		if (vote.isIsvote()) {
			holder.vote_button_vote.setBackgroundResource(R.drawable.button_result);
		} else {
			holder.vote_button_vote.setBackgroundResource(R.drawable.button_vote);
		}
		// Both option adapters are rebuilt on every bind from this row's option list and captured
		// by the listeners, so the dialog always shows this vote's options.
		final VoteOptionItemAdapter voteoptionItemAdatper = new VoteOptionItemAdapter(
				context, vote.isIsvote());
		voteoptionItemAdatper.addAll(vote.getVoteOptionList());
		voteoptionItemAdatper.notifyDataSetChanged();

		// The vote's total count becomes the denominator for each option's rate.
		final VoteOptionAdapter voteoptionAdatper = new VoteOptionAdapter(
				context, vote.getVotes());

		voteoptionAdatper.addAll(vote.getVoteOptionList());
		voteoptionAdatper.notifyDataSetChanged();

		holder.vote_button_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PostActivity.class);
				intent.putExtra("thread", vote.getThread());
				context.startActivity(intent);
			}
		});

		holder.vote_button_vote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hfbbs.isReady()) {
					// A vote already cast opens mode 2 (results); otherwise mode 1 lets the user
					// choose.
					if (vote.isIsvote()) {
						showVoteQuestionDialog(2, vote,
								voteoptionItemAdatper, voteoptionAdatper);
					} else {
						showVoteQuestionDialog(1, vote,
								voteoptionItemAdatper, voteoptionAdatper);
					}
				} else {
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}

			}
		});
		
		holder.vote_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, PostActivity.class);
				intent.putExtra("thread", vote.getThread());
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Toggles newStr in the comma-separated list oldStr, so clicking an option a second time
	 * removes it. For example, ("", "2") gives "2", ("1", "2") gives "1,2", ("1,3", "3") turns
	 * ",1,3," into ",1," and returns "1", and ("3", "3") gives "".
	 */
	private String appendString(String oldStr, String newStr) {
		StringBuffer sb = new StringBuffer();
		if ("".equals(oldStr)) {
			sb.append(newStr);
		} else {
			String tempStr = "," + newStr + ",";
			// Both sides get commas around them so only a whole oid matches, at any position
			// ("1" is not found in "10"). The commas left at both ends are dropped by substring.
			String tempOldStr = "," + oldStr + ",";
			if (oldStr.equals(newStr)) {
				sb.append("");
			} else if (tempOldStr.contains(tempStr)) {
				tempOldStr = tempOldStr.replace(tempStr, ",");
				sb.append(tempOldStr.substring(1, tempOldStr.length() - 1));
			} else {
				sb.append(oldStr);
				sb.append(",");
				sb.append(newStr);
			}

		}
		return sb.toString();
	}

	/**
	 * Mode 1 lists dialogAdapter with a submit button; any other id lists dialogResultAdapter with
	 * a button that opens the thread.
	 */
	private void showVoteQuestionDialog(int dialogId, final Vote vote,
			final BaseAdapter dialogAdapter,
			final BaseAdapter dialogResultAdapter) {

		// Reset so picks from an earlier dialog don't carry into this one.
		chooseOption = "";
		VoteDialog.Builder customBuilder = new VoteDialog.Builder(
				((Activity) context).getParent());

		customBuilder.setDialogType(dialogId);
		customBuilder.setTitle(vote.getSubject());
		customBuilder.setVoteNum(vote.getVotes());

		customBuilder
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The clicked option is always looked up in dialogAdapter by position.
						VoteOption option = (VoteOption) dialogAdapter
								.getItem(position);
						// Multi-choice votes toggle the oid in the list; single-choice votes
						// replace it.
						if (vote.isIsmult()) {
							chooseOption = appendString(chooseOption,
									option.getOid());

						} else {
							chooseOption = option.getOid();
						}
						Log.d("chooseOption", "选择了:" + chooseOption);

					}
				});

		if (vote.isIsmult()) {
			customBuilder.setIs_single_choose(false);
		}

		if (dialogId == 1) {
			customBuilder.setListAdapter(dialogAdapter);
		} else {
			customBuilder.setListAdapter(dialogResultAdapter);
		}

		customBuilder.setNegativeButton(R.string.vote_close_button,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		if (dialogId == 1) {
			customBuilder.setPositiveButton(R.string.vote_submit_button,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Submission goes ahead only when a result adapter was given.
							if (dialogResultAdapter != null) {

								/***
								 * 已登陆时直接提交投票；未登陆时给出错误提示并跳到登陆页面
								 * 
								 */
								if (hfbbs.isReady()) {

									// With nothing picked, a toast is shown and the dialog stays
									// open.
									if ("".equals(chooseOption)) {
										Toast.makeText(context,
												R.string.vote_choose_error,
												Toast.LENGTH_SHORT).show();
									} else {
										dialog.dismiss();
										// VoteResult bundles the oids, the vote and both adapters
										// so onPostExecute can reopen the dialog with them.
										new AddVote().execute(new VoteResult(
												chooseOption, vote, dialogAdapter, dialogResultAdapter));
									}

								} else {
									dialog.dismiss();
									// 未登陆的状态
									Toast.makeText(context,
											R.string.vote_login_error,
											Toast.LENGTH_SHORT).show();

									Intent intent = new Intent(context,
											LoginActivity.class);
									context.startActivity(intent);
								}
							}
						}
					});
		} else {
			// Result mode offers commenting, which opens the vote's thread in PostActivity.
			customBuilder.setPositiveButton(R.string.vote_comment_button,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							Intent intent = new Intent(context,
									PostActivity.class);
							intent.putExtra("thread", vote.getThread());
							context.startActivity(intent);
						}
					});
		}
		customBuilder.create().show();

	}

	/**
	 * Sends the chosen oids off the UI thread and reports the server's reply code on the UI
	 * thread.
	 */
	private class AddVote extends AsyncTask<Object, Void, String> {
		private VoteResult voteresult;

		protected void onPreExecute() {
			loadingDialog.show();

		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				// params[0] must be a VoteResult; it is kept in a field for onPostExecute.
				voteresult = (VoteResult) params[0];
				// Sends the current user's uid, the vote's tid and the oid list, and returns the
				// reply code as a string.
				return (hfbbs.getHfbbs().addVote(hfbbs.getCurrentUser().getUid(), voteresult.getVote().getTid(),
						voteresult.getOids()));
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after either caught exception; onPostExecute turns null into a network error
			// toast.
			return null;

		}

		@Override
		protected void onPostExecute(String result) {

			loadingDialog.dismiss();
			// 1投票成功 2重复投票 其他投票失败
			if (result == null) {
				Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT)
						.show();

			} else {
				if ("1".equals(result)) {

					Toast.makeText(context, R.string.vote_submit_ok,
							Toast.LENGTH_SHORT).show();

					// On success the result dialog reopens with no choosing adapter, listing only
					// the option results.
					showVoteQuestionDialog(2,
							voteresult.getVote(), null, voteresult.getOptionAdapter());
				} else if ("2".equals(result)) {
					Toast.makeText(context, R.string.vote_submit_have,
							Toast.LENGTH_SHORT).show();

					// A repeated vote also reopens the result dialog, this time passing both
					// adapters.
					showVoteQuestionDialog(2,
							voteresult.getVote(), voteresult.getItemAdapter(), voteresult.getOptionAdapter());
				} else {
					Toast.makeText(context, R.string.vote_submit_error,
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	static class ViewHolder {
		ImageView vote_img;
		TextView vote_title;
		TextView vote_join_text;
		TextView vote_time_text;
		TextView vote_button_vote;
		TextView vote_button_comment;
	}

}
