/*
 * Custom-styled confirmation dialog with a title, a message and two buttons, assembled by its
 * Builder from a fixed layout. Button clicks are passed to DialogInterface listeners with the
 * standard positive and negative constants; the dialog does not dismiss itself.
 */
package com.jalrarix.szbbs.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;

/**
 * 带标题、内容和确定/取消按钮的对话框，由 Builder 创建
 */
public class ConfirmDialog extends Dialog {

	/**
	 * Private, so instances only come from Builder.create, which also sets the layout that
	 * setButton relies on.
	 */
	private ConfirmDialog(Context context) {
		super(context, R.style.dialog);
	}

	/**
	 * 按钮点击时以对话框和 which 回调 listener
	 */
	static void setButton(final Dialog dialog, int id, String text,
			final DialogInterface.OnClickListener listener, final int which) {
		// The id must exist in the dialog's current layout, so this is only called after
		// setContentView.
		Button button = (Button) dialog.findViewById(id);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the dialog itself, so a listener can call dismiss on it.
				listener.onClick(dialog, which);
			}
		});
	}

	public static class Builder {
		private final Context context;
		/**
		 * A string resource id; create passes it to setText(int), so it must be set to a real
		 * resource before create.
		 */
		private int title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text,
				DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public ConfirmDialog create() {
			ConfirmDialog dialog = new ConfirmDialog(context);
			// Must come before the findViewById calls below, which look up views in this layout.
			dialog.setContentView(R.layout.dialog_confirm);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			((TextView) dialog.findViewById(R.id.dialog_message))
					.setText(message);
			setButton(dialog, R.id.dialog_button_ok, positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			// Both buttons are always wired, so both a text and a listener need to be given to the
			// builder.
			setButton(dialog, R.id.dialog_button_cancel, negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}
	}
}
