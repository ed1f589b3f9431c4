/*
 * Closes the splash screen by finishing SplashActivity when the view is clicked.
 */
package com.oblavo.android.ui;

import android.view.View;

class SplashCloseListener implements View.OnClickListener {
    final SplashActivity activity;

    SplashCloseListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
