/*
 * Opens a map app for a given address. A click is logged to analytics, then a geo URI is built
 * from LocationInfo's last coordinates with the URL-encoded address as the query, and the view
 * intent is started. If encoding fails, the URI keeps an empty q=.
 */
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
        AnalyticsTracker.trackInfoLocator(activity.card.getTitle(), activity.card.getMerchant(), activity.card.getFormat());
        // LocationInfo is created on each click and refreshed before lastLat and lastLong are
        // read. The URI carries whatever coordinates those fields then hold.
        com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo nearby = new com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo(activity);
        nearby.refresh(activity);

        // Builds geo:lastLat,lastLong?q= followed by the encoded address. For example, the address a b becomes
        // q=a+b.
        StringBuilder sb = new StringBuilder();
        sb.append("geo:");
        sb.append(nearby.lastLat); // latitude
        sb.append(",");
        sb.append(nearby.lastLong); // longitude
        sb.append("?q=");
        try {
            // URLEncoder turns spaces into plus signs and escapes reserved characters, so
            // characters such as & or ? in the address cannot break the geo query.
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
