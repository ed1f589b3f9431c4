/*
 * Turns a category choice into a MerchantSelectedEvent carrying the category and a formatted
 * search prompt. A cursor row supplies its category from column 1. Any other row means all
 * merchants: the category stays null and the prompt uses the all-merchants label.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;
import android.database.Cursor;

import com.oblavo.android.R;
import com.oblavo.android.widgets.HeaderViewListAdapter;

class CategoryClickListener implements DialogInterface.OnClickListener {
    final SelectCategoryDialogFragment fragment;
    private final HeaderViewListAdapter adapter;

    CategoryClickListener(SelectCategoryDialogFragment fragment, HeaderViewListAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String category = null;
        String promptText;

        // which indexes the adapter's items, so header rows are counted along with cursor rows.
        Object item = adapter.getItem(which);
        if (item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            category = cursor.getString(1);
            promptText = fragment.getString(R.string.merchant_search_prompt, category);
        } else {
            promptText = fragment.getString(R.string.merchant_search_prompt, fragment.getString(R.string.all_merchants_category));
        }

        fragment.eventManager.fire(new MerchantSelectedEvent(category, promptText));
    }
}
