/*
 * Shows a sponsor given as the "sponsor" Receipt extra. The action bar title comes from that
 * sponsor, a SponsorBackgroundTask is started with this activity, and the view is recorded by
 * analytics with the sponsor's type and title.
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.oblavo.android.R;
import com.oblavo.android.model.Receipt;
import com.oblavo.android.service.AnalyticsTracker;
import com.oblavo.android.service.sponsors.SponsorService;
import com.google.inject.Inject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class SponsorActivity extends ActionBarBaseActivity2 {

	@Inject SponsorService sponsorStore;

	@InjectView(value=R.id.sponsor_image_full) ImageView fullImage;
	/**
	 * The extra must be present, because onCreate dereferences the sponsor at once.
	 */
	@InjectExtra(value="sponsor") Receipt sponsor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sponsor_activity);
		
		ActionBar bar = getSupportActionBar();
		bar.setTitle(sponsor.getTitle());
		bar.setDisplayHomeAsUpEnabled(true);
		
		checkSponsorUrl();
		
		// The task receives the activity itself, so its work can reach the injected image view and
		// sponsor fields.
		new SponsorBackgroundTask(this).execute();
		
		AnalyticsTracker.trackSponsorShown(sponsor.getSponsorType(), sponsor.getTitle());
	}
	
	private void checkSponsorUrl() {
		if (TextUtils.isEmpty(sponsor.getLink())) {
		}
	}
}
