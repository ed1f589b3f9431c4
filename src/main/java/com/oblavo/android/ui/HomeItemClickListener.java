/*
 * Routes a tap on the home list to the screen for that row, choosing by which sub-adapter of the
 * activity's list adapter owns the position. A card row is looked up by the title in cursor column
 * 1 and opened in ViewCardActivity. A pass row opens ViewPassActivity with a content URI built
 * from its OrgName column. Any other row is identified by its view tag.
 */
package com.oblavo.android.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;

import com.oblavo.android.model.Card2;
import com.oblavo.android.ui.connect.CardStarConnectActivity;
import com.melvevex.passes.ui.PassListAdapter;
import com.melvevex.passes.ui.ViewPassActivity;

class HomeItemClickListener implements OnItemClickListener {
	final HomeActivity homeActivity;
	
	HomeItemClickListener(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListAdapter adapter = homeActivity.listAdapter.getAdapterForPosition(position);
		if (adapter instanceof CardAdapter) {
			Cursor item = (Cursor) parent.getItemAtPosition(position);
			// The card is matched by its title alone, so the title column is what links the cursor
			// row to the stored card.
			Card2 card = homeActivity.cardsManager.findByTitle(item.getString(1));
			Intent intent = new Intent(homeActivity, ViewCardActivity.class);
			intent.putExtra("com.oblavo.android.NewCard", card);
			homeActivity.startActivity(intent);
		} else if (adapter instanceof PassListAdapter) {
			Cursor item = (Cursor) parent.getItemAtPosition(position);
			Intent intent = new Intent(homeActivity, ViewPassActivity.class);
			Uri.Builder builder = new Uri.Builder();
			final String orgName = item.getString(item.getColumnIndex("OrgName"));
			// The pass is addressed by a content URI whose path is the organisation name, appended
			// as one encoded segment.
			builder.scheme(ContentResolver.SCHEME_CONTENT).appendPath(orgName);
			intent.setData(builder.build());
			homeActivity.startActivity(intent);
		} else {
			// The row view's tag must be an Integer. Tag 1 opens the notifications screen and tag
			// 2 opens the connect screen; any other value opens nothing.
			switch ((Integer) view.getTag()) {
				case 1:
					Intent intent = new Intent(homeActivity, ViewNotificationsActivity.class);
					homeActivity.startActivity(intent);
					break;
				case 2:
					intent = new Intent(homeActivity, CardStarConnectActivity.class);
					homeActivity.startActivity(intent);
					break;
			}
		}
	}
}
