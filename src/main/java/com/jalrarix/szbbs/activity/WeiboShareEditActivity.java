/*
 * Edits a share text, prefilled from the optional "thread" extra, and posts it to whichever bound
 * accounts are checked. Each checked account gets its own WeiboAsyncRequest. pending counts the
 * requests still in flight and failed records whether any reported an error, so the loading dialog
 * closes only after the last reply. The activity finishes only when every request succeeded;
 * otherwise the text stays in place for another try.
 */
package com.jalrarix.szbbs.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.core.weibo.Weibo;
import com.jalrarix.core.weibo.WeiboApiRequest;
import com.jalrarix.core.weibo.WeiboAsyncRequest;
import com.jalrarix.core.weibo.WeiboException;
import com.jalrarix.core.weibo.WeiboHttpAPi;
import com.jalrarix.core.weibo.qq.QQWeiboApiRequest;
import com.jalrarix.core.weibo.sina.SinaWeiboApiRequest;
import com.jalrarix.szbbs.model.Thread;

/**
 * 把帖子分享到已绑定的微博，extra "thread" 为要分享的帖子
 */
public class WeiboShareEditActivity extends ResourceActivity {

	private EditText et_share_content;
	private ImageView iv_sina, iv_qqw;
	private boolean sinaChecked, qqwChecked;
	/**
	 * One wrapper shared by both requests; each post call opens its own client.
	 */
	private WeiboHttpAPi httpApi = new WeiboHttpAPi();
	// 还没有返回的分享请求数，以及其中是否有失败的
	private int pending;
	private boolean failed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share_edit);

		Button top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText(R.string.text_share);
		Button top_do_btn = (Button) findViewById(R.id.top_do_btn);
		top_do_btn.setText(R.string.text_share_confrim);
		top_do_btn.setVisibility(View.VISIBLE);
		top_do_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});

		et_share_content = (EditText) findViewById(R.id.et_share_content);
		Thread thread = (Thread) getIntent().getSerializableExtra("thread");
		if (thread != null) {
			et_share_content.setText(thread.getSubject() + " " + thread.getUrl());
		}

		Weibo weibo = Weibo.getInstace(this);
		// Bound accounts start checked; unbound ones can never become checked, since the click
		// handlers refuse to toggle them.
		sinaChecked = weibo.isBind(Weibo.TYPE_SINA);
		qqwChecked = weibo.isBind(Weibo.TYPE_QQ);
		iv_sina = (ImageView) findViewById(R.id.iv_sina);
		iv_sina.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Weibo.getInstace(WeiboShareEditActivity.this).isBind(Weibo.TYPE_SINA)) {
					sinaChecked = !sinaChecked;
					updateIcons();
				} else {
					showToast(R.string.text_weibo_account_not_bind);
				}
			}
		});
		iv_qqw = (ImageView) findViewById(R.id.iv_qqw);
		iv_qqw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Weibo.getInstace(WeiboShareEditActivity.this).isBind(Weibo.TYPE_QQ)) {
					qqwChecked = !qqwChecked;
					updateIcons();
				} else {
					showToast(R.string.text_weibo_account_not_bind);
				}
			}
		});
		updateIcons();
	}

	private void updateIcons() {
		Weibo weibo = Weibo.getInstace(this);
		// Binding is re-read each time, so an account without a token shows the unauth icon
		// whatever its checked flag says.
		if (!weibo.isBind(Weibo.TYPE_SINA)) {
			iv_sina.setImageResource(R.drawable.icon_sina_unauth);
		} else {
			iv_sina.setImageResource(sinaChecked ? R.drawable.icon_sina_checked
					: R.drawable.icon_sina);
		}
		if (!weibo.isBind(Weibo.TYPE_QQ)) {
			iv_qqw.setImageResource(R.drawable.icon_qqw_unauth);
		} else {
			iv_qqw.setImageResource(qqwChecked ? R.drawable.icon_qqw_checked
					: R.drawable.icon_qqw);
		}
	}

	private void send() {
		String content = et_share_content.getText().toString();
		if (TextUtils.isEmpty(content)) {
			showToast(R.string.text_share_null);
			return;
		}
		if (!sinaChecked && !qqwChecked) {
			showToast(R.string.text_share_way_null);
			return;
		}
		showLoadingDialog(R.string.text_weibo_sharing);
		// Reset on every send; both share calls run here on the main thread before any callback
		// can, so pending reaches its full count first.
		pending = 0;
		failed = false;
		if (sinaChecked) {
			share(new SinaWeiboApiRequest(this), Weibo.TYPE_SINA, content,
					R.string.text_weibo_share_error_sina);
		}
		if (qqwChecked) {
			share(new QQWeiboApiRequest(), Weibo.TYPE_QQ, content,
					R.string.text_weibo_share_error_qq);
		}
	}

	private void share(WeiboApiRequest request, int type, String content,
			final int errorId) {
		pending++;
		// pic is null, so only text is posted; the key info comes from the same helper the auth
		// screen used.
		new WeiboAsyncRequest(request, httpApi, Weibo.getInstace(this),
				HfbbsWeiboAuthActivity.getAppKeyInfo(type), content, null,
				new WeiboAsyncRequest.RequestListener() {

					@Override
					public void onComplete(String response) {
						done();
					}

					@Override
					public void onError(WeiboException e) {
						// Set before done so that the final done call sees it even when this is
						// the last reply.
						failed = true;
						String msg = getString(errorId);
						if (!TextUtils.isEmpty(e.getMessage())) {
							msg += "：" + e.getMessage();
						}
						showToast(msg);
						done();
					}
				}).execute();
	}

	private void done() {
		// Example with both accounts: pending starts at 2; a TYPE_SINA error shows a toast and
		// leaves 1, then a TYPE_QQ success drops it to 0, which closes the dialog without the
		// success toast and without finishing.
		if (--pending > 0) {
			return;
		}
		dismissLoadingDialog();
		if (!failed) {
			showToast(R.string.text_weibo_share_success);
			finish();
		}
	}

	@Override
	public String getPageName() {
		return "微博分享";
	}
}
