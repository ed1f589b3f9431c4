/*
 * Shows a chooser of web account links. When the view is clicked and the activity's merchant is
 * loaded, it packs a fixed title and the parallel items and urls lists into arguments for a
 * UrlChoiceDialogFragment. UrlChoiceClickListener resolves a choice by pairing items[i] with
 * urls[i].
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.oblavo.android.R;

import java.util.ArrayList;

class WebAccountClickListener implements View.OnClickListener {
    final ViewCardActivity activity;

    private final ArrayList items;
    private final ArrayList urls;

    WebAccountClickListener(ViewCardActivity activity, ArrayList items, ArrayList urls) {
        this.activity = activity;
        this.items = items;
        this.urls = urls;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until the merchant is loaded, as in ContactClickListener, even though
        // this title does not use the merchant's name.
        if (activity.merchant != null) {
            Bundle args = new Bundle();
            args.putString("UrlChoiceDialogFragment.title", activity.getString(R.string.web_account_selection_title));
            // Both arrays must keep the same order and length, because a choice is resolved by
            // index.
            args.putStringArray("UrlChoiceDialogFragment.items", (String[]) items.toArray(new String[items.size()]));
            args.putStringArray("UrlChoiceDialogFragment.urls", (String[]) urls.toArray(new String[urls.size()]));

            DialogFragment dialog = (DialogFragment) Fragment.instantiate(activity, UrlChoiceDialogFragment.class.getName(), args);
            // The dialog reuses the same fragment tag as the contact chooser.
            dialog.show(activity.getSupportFragmentManager(), "UrlChoiceDialogFragment");
        }
    }
}
