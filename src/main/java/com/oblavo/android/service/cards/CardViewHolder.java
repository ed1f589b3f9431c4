/*
 * Holds a list row's title view along with the ReorderCardAdapter it belongs to.
 */
package com.oblavo.android.service.cards;

import android.widget.TextView;

class CardViewHolder {
    final ReorderCardAdapter adapter;
    public TextView titleView;

    CardViewHolder(final ReorderCardAdapter adapter) {
        this.adapter = adapter;
    }
}
