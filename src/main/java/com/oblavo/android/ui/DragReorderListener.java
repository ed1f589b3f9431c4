/*
 * Applies a drop in the reorder list by removing the card at position from and inserting it at
 * position to in the adapter; dropping a card onto its own slot changes nothing.
 */
package com.oblavo.android.ui;

import com.oblavo.android.model.Card2;

class DragReorderListener implements com.mobeta.android.dslv.DragSortListView.DropListener {
	final ReorderActivity reorderActivity;

	DragReorderListener(ReorderActivity reorderActivity)
	{
		this.reorderActivity = reorderActivity;
	}
	
	@Override
	public void drop(int from, int to) {
		if (from != to) {
			final Card2 card = reorderActivity.cardAdapter.getItem(from);
			reorderActivity.cardAdapter.remove(card);
			reorderActivity.cardAdapter.insert(card, to);
		}
	}
}
