/*
 * Acts on a choice in UrlChoiceDialogFragment. The tapped title is mapped to the URL at the same
 * index in the fragment's urls array, and an intent is built by scheme. tel opens the dialer,
 * mailto opens a send intent with the address and an optional subject, and any other scheme opens
 * a view intent. A missing handler app shows a toast chosen by scheme.
 */
package com.oblavo.android.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.oblavo.android.R;

import roboguice.util.Ln;

class UrlChoiceClickListener implements DialogInterface.OnClickListener {
    final UrlChoiceDialogFragment fragment;

    UrlChoiceClickListener(UrlChoiceDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row's index in items. The loop then finds the first index with an
        // equal title, so duplicate titles always resolve to the earliest URL.
        String selected = fragment.items[which];

        // Find the url matching the selected title
        for (int i = 0; i < fragment.items.length; i++) {
            if (fragment.items[i].equals(selected)) {
                // Load the URL chosen by the user
                Uri uri = Uri.parse(fragment.urls[i]);
                try {
                    Intent intent;

                    // ACTION_DIAL only fills in the dialer; the user still has to place the call.
                    if (uri.getScheme().equals("tel")) {
                        intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(uri);
                    } else if (uri.getScheme().equals("mailto")) {
                        // The mailto URI is turned into an ACTION_SEND with an EXTRA_EMAIL array,
                        // rather than handed to a view intent.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        String subject = null;
                        String emailAddress = uri.getSchemeSpecificPart();
                        int queryLoc = emailAddress.indexOf("?Subject=");
                        if (queryLoc >= 0) {
                            subject = emailAddress.substring(queryLoc + 9);
                            emailAddress = emailAddress.substring(0, queryLoc);
                        }
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
                        if (subject != null) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                    }

                    fragment.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Only tel failures get the call error; mailto and web failures both show the
                    // website error.
                    if (uri.getScheme().equals("tel")) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cannot_call_error), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cannot_show_website_error), Toast.LENGTH_SHORT).show();
                    }
                    Ln.e(e);
                }

                // Returning after the first match means at most one intent is started per click.
                return;
            }
        }

        // We should never get here
        throw new UnknownError("Couldn't match selection to list of items");
    }
}
