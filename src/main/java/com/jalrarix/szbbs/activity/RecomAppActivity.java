/*
 * Displays a recommendation web page built from Preferences.verUrl and
 * Preferences.app_recommend_own_id, with a back button and a progress bar that tracks loading.
 */
package com.jalrarix.szbbs.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarix.szbbs.Preferences;

/**
 * 应用推荐: the maker's recommendation page for this app.
 */
public class RecomAppActivity extends ResourceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		((TextView) findViewById(R.id.top_nav_title)).setText("应用推荐");
		Button top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final ProgressBar progress = (ProgressBar) findViewById(R.id.web_progress);
		WebView webview = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				// The bar stays visible below 100 and hides once the page reports completion.
				progress.setVisibility(newProgress < 100 ? View.VISIBLE
						: View.GONE);
			}
		});
		webview.loadUrl(Preferences.verUrl + "/recommend?id="
				+ Preferences.app_recommend_own_id);
	}

	@Override
	public String getPageName() {
		return "应用推荐页";
	}
}
