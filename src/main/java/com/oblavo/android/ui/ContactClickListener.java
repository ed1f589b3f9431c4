/*
 * Shows a chooser of merchant contact options. When the view is clicked and the activity's
 * merchant is loaded, it packs a title naming the merchant, plus the parallel items and urls
 * lists, into arguments for a UrlChoiceDialogFragment. UrlChoiceClickListener then resolves a
 * choice by reading items[i] and urls[i] at the same index.
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.oblavo.android.R;

import java.util.ArrayList;

class ContactClickListener implements View.OnClickListener {
    final ViewCardActivity activity;

    private final ArrayList items;
    private final ArrayList urls;

    ContactClickListener(ViewCardActivity activity, ArrayList items, ArrayList urls) {
        this.activity = activity;
        this.items = items;
        this.urls = urls;
    }

    @Override
    public void onClick(View view) {
        // While the merchant is still null the click is ignored, since the title needs the
        // merchant's name.
        if (activity.merchant != null) {
            Bundle args = new Bundle();
            args.putString("UrlChoiceDialogFragment.title", activity.getString(R.string.contact_selection_title, activity.merchant.getName()));
            // The two arrays must keep the same order and length, because the choice handler pairs
            // them by index.
            args.putStringArray("UrlChoiceDialogFragment.items", (String[]) items.toArray(new String[items.size()]));
            args.putStringArray("UrlChoiceDialogFragment.urls", (String[]) urls.toArray(new String[urls.size()]));

            // The fragment is created through Fragment.instantiate with an argument bundle, so it
            // can be recreated from those arguments.
            DialogFragment dialog = (DialogFragment) Fragment.instantiate(activity, UrlChoiceDialogFragment.class.getName(), args);
            dialog.show(activity.getSupportFragmentManager(), "UrlChoiceDialogFragment");
        }
    }
}
