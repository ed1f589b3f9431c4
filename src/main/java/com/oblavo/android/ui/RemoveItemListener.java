/*
 * Handles a drag-sort list's remove callback by deleting the Card2 at the given position from
 * ReorderActivity's card adapter.
 */
package com.oblavo.android.ui;

import com.oblavo.android.model.Card2;
import com.mobeta.android.dslv.DragSortListView;

class RemoveItemListener implements DragSortListView.RemoveListener {
    final ReorderActivity activity;

    RemoveItemListener(ReorderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void remove(int which) {
        activity.cardAdapter.remove((Card2) activity.cardAdapter.getItem(which));
    }
}
