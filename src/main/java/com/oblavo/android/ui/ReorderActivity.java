/*
 * Lets the user drag cards into a new order in a drag-sort list, where a drag starts from each
 * row's grabber view. Leaving by either the Up button or the Back key calls saveOrder, which reads
 * the adapter's items in their current order, stores that order through CardStore, and then either
 * starts a backup or marks one as required. The drop and remove listeners are built with the
 * activity and attached in onCreate.
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.cards.CardsService;
import com.oblavo.android.service.cards.ReorderCardAdapter;
import com.google.inject.Inject;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class ReorderActivity extends ActionBarBaseActivity2 implements View.OnCreateContextMenuListener {

	@InjectView(value=R.id.reorder_list)
	private DragSortListView reorderList;
	
	@Inject ReorderCardAdapter cardAdapter;
	@Inject private CardStore cardStore;
	@Inject private PreferenceService preferences;
	
	private final DragSortListView.DropListener dropListener = new DragReorderListener(this);
	private final DragSortListView.RemoveListener removeListener = new RemoveItemListener(this);
 
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.act_reorder);
		
		ActionBar bar = getSupportActionBar();
		bar.setTitle(R.string.reorder_title);
		bar.setDisplayHomeAsUpEnabled(true);
		
		
		DragSortController controller = new DragSortController(reorderList);
		controller.setSortEnabled(true);
		controller.setDragHandleId(R.id.grabber);
		controller.setDragInitMode(0);
		// Removal gestures are turned off here, although a remove listener is still attached
		// below.
		controller.setRemoveEnabled(false);
		
		reorderList.setAdapter(cardAdapter);
		// One controller serves as both float view manager and touch listener, so touches on the
		// grabber are what begin a drag.
		reorderList.setFloatViewManager(controller);
		reorderList.setOnTouchListener(controller);
		reorderList.setDragEnabled(true);
		reorderList.setDropListener(dropListener);
		reorderList.setRemoveListener(removeListener);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up saves before finishing and consumes the item, so the superclass never sees it.
		if (item.getItemId() == android.R.id.home) {
			saveOrder();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the same save-then-finish path as Up and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveOrder();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void saveOrder() {
				// The dragged order lives only in the adapter, so its items are copied out by
				// position, from 0 to getCount() minus one.
				ArrayList<Card2> newCards = new ArrayList<Card2>(cardAdapter.getCount());
				for (int i=0; i<cardAdapter.getCount(); i++) {
					newCards.add(cardAdapter.getItem(i));
				}
				cardStore.updateOrder(newCards);
				// A backup starts at once only when a connect user id exists and auto backup is
				// on; otherwise a flag records that a backup is still owed.
				if (preferences.hasConnectUserId() && preferences.shouldAutoBackup()) {
					CardsService.startBackup(ReorderActivity.this);
				}
				else {
					preferences.setBackupRequired(true);
				}
	}
}
