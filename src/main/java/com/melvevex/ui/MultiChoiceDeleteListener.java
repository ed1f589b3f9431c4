/*
 * Filters checks through the callback and, when the delete item is tapped, turns the list's
 * checked positions into an int array, ends the mode and hands the array over.
 */
package com.melvevex.ui;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.oblavo.android.R;

/**
 * The action mode of a multi-choice list: rows the callback refuses are not checked, and the mode's
 * delete item hands the checked positions to the callback.
 */
public class MultiChoiceDeleteListener implements AbsListView.MultiChoiceModeListener {
	private final ListView listView;
	private final MultiChoiceCallback callback;

	public MultiChoiceDeleteListener(ListView listView, MultiChoiceCallback callback) {
		this.listView = listView;
		this.callback = callback;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// Unchecking fires this callback again with checked false, which the condition lets
		// through, so it does not loop.
		if (checked && !callback.canSelect(position)) {
			listView.setItemChecked(position, false);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.notifications_delete)
				.setIcon(android.R.drawable.ic_menu_delete);
		// true lets the action mode start.
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// false: the menu built in onCreateActionMode stays as it is.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// The array may keep false entries for rows that were unchecked, hence the valueAt filter;
		// keys come in ascending order.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		// Sized by the true entries only, so count fills it exactly; {2: true, 5: false, 7: true}
		// gives [2, 7].
		int[] positions = new int[listView.getCheckedItemCount()];
		int count = 0;
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				positions[count++] = checked.keyAt(i);
			}
		}
		// Ending the mode clears the checks; the positions are read before.
		mode.finish();
		callback.onDeleteItems(listView, positions);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
