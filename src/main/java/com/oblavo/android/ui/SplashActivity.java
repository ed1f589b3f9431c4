/*
 * Shows the splash layout and passes taps on its root view to a SplashCloseListener, which is
 * given this activity to act on.
 */
package com.oblavo.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.oblavo.android.R;

/**
 * What's new, shown by home once for each new version; a tap anywhere closes it.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		findViewById(R.id.splash).setOnClickListener(new SplashCloseListener(this));
	}
}
