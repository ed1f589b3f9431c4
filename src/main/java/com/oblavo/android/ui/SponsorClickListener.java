package com.oblavo.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.oblavo.android.R;
import com.oblavo.android.service.AnalyticsTracker;

class SponsorClickListener implements View.OnClickListener
{
	final HomeActivity activity;
	
	SponsorClickListener(HomeActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		// Logged before the intent is built, so every click is counted whichever target opens.
		AnalyticsTracker.trackSponsorClicked(activity.sponsor.getSponsorType(), activity.sponsor.getTitle());
		
		// Open the sponsor's URL directly (dialing "tel:" links), or the internal
		// sponsor page if there is no URL.
		Intent intent;
		String url = activity.sponsor.getLink();
		if(url != null && url.length() > 0)
		{
			if(url.startsWith("tel:"))
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			else
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		else
		{
			intent = new Intent(activity, SponsorActivity.class);
			intent.putExtra("sponsor", activity.sponsor);
		}
		
		// An ACTION_VIEW or ACTION_DIAL intent with no app to handle it shows an error instead.
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, url.startsWith("tel:") ? R.string.cannot_call_error : R.string.cannot_show_website_error,
					Toast.LENGTH_SHORT).show();
		}
	}
}
