/*
 * Modal loading dialog whose text comes from a resource and can be replaced later.
 */
package com.jalrarix.szbbs.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

	private final TextView mMessage;

	public LoadingDialog(Context context, int theme, int messageRes) {
		super(context, theme);
		setContentView(R.layout.dialog_loading);
		mMessage = (TextView) findViewById(R.id.loading_text);
		// The message resource is shown as soon as the dialog is built; setMessage replaces it.
		mMessage.setText(messageRes);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}
}
