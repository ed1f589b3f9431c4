/*
 * Contract a list's owner implements: canSelect vetoes each new check, and onDeleteItems receives
 * the checked positions after the action mode has ended.
 */
package com.melvevex.ui;

import android.widget.ListView;

/**
 * What a list in multi-choice mode asks of its owner: which rows may be selected, and what to do
 * with the selected rows when they are deleted.
 */
public interface MultiChoiceCallback {

	boolean canSelect(int position);

	void onDeleteItems(ListView listView, int[] positions);
}
