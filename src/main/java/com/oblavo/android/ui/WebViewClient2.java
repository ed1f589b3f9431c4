/*
 * WebView client that shows the activity's progress frame when a page starts loading and hides it
 * when the page finishes, each time after the default handling.
 */
package com.oblavo.android.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebViewClient2 extends WebViewClient {
	final WebViewActivity activity;

	WebViewClient2(WebViewActivity activity) {
		this.activity = activity;
	}

	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.progressFrame.setVisibility(View.GONE);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		activity.progressFrame.setVisibility(View.VISIBLE);
	}
}
