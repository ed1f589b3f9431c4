package com.oblavo.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.oblavo.android.R;
import com.oblavo.android.service.AnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import roboguice.util.Ln;

class OpenMapClickListener implements View.OnClickListener {
    final ViewCardActivity activity;

    private final String address;

    OpenMapClickListener(ViewCardActivity activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void onClick(View view) {
        // Tracked before the map opens, so the click counts even when no map app exists.
        AnalyticsTracker.trackInfoLocator(activity.card.getMemo(), activity.card.getIssuer(), activity.card.getFormat());
        com.littlefluffytoys.littlefluffylocationlibrary.d nearby = new com.littlefluffytoys.littlefluffylocationlibrary.d(activity);
        nearby.a(activity);

        // Builds geo:c,d?q= followed by the encoded address. For example, the address a b becomes
        // q=a+b.
        StringBuilder sb = new StringBuilder();
        sb.append("geo:");
        sb.append(nearby.c); // latitude
        sb.append(",");
        sb.append(nearby.d); // longitude
        sb.append("?q=");
        try {
            sb.append(URLEncoder.encode(address, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Ln.e(e);
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.cannot_load_map_error), Toast.LENGTH_SHORT).show();
            Ln.e(e);
        }
    }
}
