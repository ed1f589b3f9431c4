/*
 * Activity that loads the page named by the intent's "url" extra into the layout's WebView. The
 * page is loaded once in onCreate, after setContentView, so the view it needs is in place.
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.oblavo.android.R;

import roboguice.inject.InjectView;

public class HelpActivity
extends CardstarTrackingActivity
{
	@InjectView(R.id.webview)
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpactivity);
		initializeWebView();
	}

	private void initializeWebView()
	{
		webView.loadUrl(getIntent().getStringExtra("url"));

	}

	@Override
	protected void onRestart()
	{
		// Close the help page rather than returning to it after a restart.
		super.onRestart();
		finish();
	}
}
