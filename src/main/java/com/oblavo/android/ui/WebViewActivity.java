/*
 * Shows one page from the required "url" extra in a WebView. The optional "title" extra becomes
 * the action-bar title when present, and WebViewClient2 handles page navigation.
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.oblavo.android.R;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class WebViewActivity extends ActionBarBaseActivity2
{
	@InjectExtra("url") private String pageUrl;
	@InjectExtra(value = "title", optional = true) private String pageTitle;

	@InjectView(tag = "webview") private WebView webView;
	@InjectView(tag = "progress_frame") View progressFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_webview);

		if(pageTitle != null)
		{
			ActionBar ab = getSupportActionBar();
			ab.setTitle(pageTitle);
		}

		webView.setWebViewClient(new WebViewClient2(this));

		WebSettings settings = webView.getSettings();
		// The WebView stores neither passwords nor form data, and zoom and overview-mode fitting
		// are off.
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setLoadWithOverviewMode(false);
		settings.setSupportZoom(false);

		// The page loads only after the client and settings are in place, so they apply to this
		// first load.
		webView.loadUrl(pageUrl);
	}
}
