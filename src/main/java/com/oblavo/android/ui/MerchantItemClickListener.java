/*
 * Records the tapped merchant on the fragment, then fires a MerchantEvent with it.
 */
package com.oblavo.android.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

class MerchantItemClickListener implements AdapterView.OnItemClickListener {
    final SelectMerchantFragment fragment;

    MerchantItemClickListener(SelectMerchantFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        Object item = list.getItemAtPosition(position);
        // Cursor rows carry the merchant in column 1. Any other row item is used directly as the
        // merchant string.
        if (item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            fragment.selectedMerchant = cursor.getString(1);
        } else {
            fragment.selectedMerchant = (String) item;
        }
        fragment.eventManager.fire(new MerchantEvent(fragment.selectedMerchant));
    }
}
