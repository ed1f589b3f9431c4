/*
 * Per-row holder for a deal list item's icon, name and description views, tied to its DealAdapter.
 */
package com.oblavo.android.ui;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	
	final DealAdapter adapter;
	public ImageView icon;
	public TextView nameText;
	public TextView descriptionText;
	
	ViewHolder(DealAdapter adapter) {
		this.adapter = adapter;
	}

}
