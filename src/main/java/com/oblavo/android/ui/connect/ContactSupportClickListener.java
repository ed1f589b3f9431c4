/*
 * Builds matching label and URL lists for the support email, the Facebook page and the Twitter
 * feed. It then shows them in a UrlChoiceDialogFragment so the user can pick one.
 */
package com.oblavo.android.ui.connect;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.oblavo.android.CardStarApplication;
import com.oblavo.android.R;
import com.oblavo.android.ui.UrlChoiceDialogFragment;

import java.util.ArrayList;

class ContactSupportClickListener implements View.OnClickListener
{
    final CardStarConnectActivity activity;

    ContactSupportClickListener(CardStarConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        // The two lists are kept in step, so index i of items labels index i of urls. Always add
        // to both together.
        ArrayList<String> items = new ArrayList<String>(2);
        ArrayList<String> urls = new ArrayList<String>(2);

        items.add(activity.getString(R.string.menu_customer_support));
        // Formatting comes first, then every space is replaced with %20. This includes any space
        // in the version name, so the mailto subject stays a valid URI.
        urls.add(String.format("mailto:support@pocketpass.example?Subject=Customer Support for PocketPass %s Android", CardStarApplication.getVersionName())
                        .replace(" ", "%20"));

        items.add(activity.getString(R.string.facebook_page));
        urls.add("http://facebook.com/PocketPass");

        items.add(activity.getString(R.string.twitter_feed));
        urls.add("http://twitter.com/pocketpass");

        // The dialog receives its title and both arrays under these keys. The arrays are copied
        // from the lists at their current size.
        Bundle args = new Bundle();
        args.putString("UrlChoiceDialogFragment.title", activity.getString(R.string.contact_selection_title, "PocketPass"));
        args.putStringArray("UrlChoiceDialogFragment.items", items.toArray(new String[items.size()]));
        args.putStringArray("UrlChoiceDialogFragment.urls", urls.toArray(new String[urls.size()]));

        // Fragment.instantiate creates the dialog through its no-argument constructor and attaches
        // args. This lets the fragment manager recreate it with the same arguments.
        DialogFragment dialog = (DialogFragment) Fragment.instantiate(activity, UrlChoiceDialogFragment.class.getName(), args);
        dialog.show(activity.getSupportFragmentManager(), "UrlChoiceDialogFragment");
    }
}
