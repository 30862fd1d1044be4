/*
 * Builds a themed voting dialog from a layout with a title, a line showing how many have joined,
 * an answer list fed by the caller's adapter, and an OK and a cancel button. Callers set fields on
 * Builder in any order and then call create(), which inflates the layout, fills the views and
 * wires both buttons through ConfirmDialog.setButton. Only dialog type 1 makes the list selectable
 * and passes item clicks on. Any other type shows the same list with no choice mode and no item
 * listener.
 */
package com.jalrarix.szbbs.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;

/**
 * 投票对话框：类型 1 选择选项并提交，类型 2 只显示结果（不响应选项点击）
 */
public class VoteDialog extends Dialog {

	/**
	 * Private, so a dialog can only come from Builder.create(), which always applies the dialog
	 * style.
	 */
	private VoteDialog(Context context) {
		super(context, R.style.dialog);
	}

	public static class Builder {
		private final Context context;
		private int dialogType;
		private String title;
		private int voteNum;
		private AdapterView.OnItemClickListener onItemClickListener;
		/**
		 * Defaults to single choice, and is read only when the dialog type is 1.
		 */
		private boolean is_single_choose = true;
		private BaseAdapter listAdapter;
		/**
		 * String resource ids that create() resolves with getString. They stay 0 unless the button
		 * setters run, so both setters must be called before create().
		 */
		private int positiveText;
		private int negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setDialogType(int dialogType) {
			this.dialogType = dialogType;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setVoteNum(int voteNum) {
			this.voteNum = voteNum;
			return this;
		}

		public Builder setOnItemClickListener(
				AdapterView.OnItemClickListener listener) {
			onItemClickListener = listener;
			return this;
		}

		public Builder setIs_single_choose(boolean is_single_choose) {
			this.is_single_choose = is_single_choose;
			return this;
		}

		public Builder setListAdapter(BaseAdapter listAdapter) {
			this.listAdapter = listAdapter;
			return this;
		}

		public Builder setPositiveButton(int text,
				DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text,
				DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public VoteDialog create() {
			VoteDialog dialog = new VoteDialog(context);
			dialog.setContentView(R.layout.dialog_vote_question);
			((TextView) dialog.findViewById(R.id.vote_title)).setText(title);
			((TextView) dialog.findViewById(R.id.vote_have_join_text))
					.setText(context.getString(R.string.vote_question_join_text,
							voteNum));
			ListView list = (ListView) dialog.findViewById(R.id.vote_answer_list);
			list.setAdapter(listAdapter);
			// Types other than 1 keep the list's default choice mode and never attach
			// onItemClickListener, so answers can't be picked.
			if (dialogType == 1) {
				list.setChoiceMode(is_single_choose ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_MULTIPLE);
				list.setOnItemClickListener(onItemClickListener);
			}
			ConfirmDialog.setButton(dialog, R.id.btn_ok,
					context.getString(positiveText), positiveListener,
					DialogInterface.BUTTON_POSITIVE);
			ConfirmDialog.setButton(dialog, R.id.btn_cancel,
					context.getString(negativeText), negativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}
	}
}
