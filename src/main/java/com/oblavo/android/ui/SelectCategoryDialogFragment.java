/*
 * Builds an alert dialog that lists category groups from the merchant repository's category
 * cursor, with one extra first row for the decorated "all merchants" category. The cursor adapter
 * is wrapped with that header row, and the same wrapper goes to CategoryClickListener, so a
 * clicked position can be resolved against both the header and the cursor rows.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.oblavo.android.widgets.HeaderViewListAdapter;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.event.EventManager;
import roboguice.fragment.RoboDialogFragment;

public class SelectCategoryDialogFragment extends RoboDialogFragment {

	@Inject private LayoutInflater inflater;
	@Inject private MerchantRepository merchantStore; 
	@Inject EventManager eventManager;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_category);
		
		ArrayList<ListView.FixedViewInfo> headers = new ArrayList<ListView.FixedViewInfo>(1);
		// A throwaway ListView is made only because FixedViewInfo is an inner class and needs an
		// enclosing ListView instance.
		ListView dummy = new ListView(getActivity());
		ListView.FixedViewInfo resetHeader = dummy.new FixedViewInfo();
		resetHeader.view = inflater.inflate(android.R.layout.simple_list_item_1, null);
		((TextView)resetHeader.view).setText(merchantStore.getAllMerchantsDecoratedCategory());
		// The header's data equals its shown text, so a click on it can be read back through the
		// wrapper adapter like any row.
		resetHeader.data = merchantStore.getAllMerchantsDecoratedCategory();
		resetHeader.isSelectable = true;
		headers.add(resetHeader);
		
		// Each cursor row shows its "CategoryGroup" column in text1, so the cursor must carry that
		// column.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_1, merchantStore.queryCategories(),
				new String[] {"CategoryGroup"},
				new int[] {android.R.id.text1});
		// With the header first and no footers, position 0 is the all-merchants row and cursor row
		// k sits at position k+1.
		HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(headers, null, adapter);

		builder.setAdapter(wrapperAdapter, new CategoryClickListener(this, wrapperAdapter));
		return builder.create();
	}
}
