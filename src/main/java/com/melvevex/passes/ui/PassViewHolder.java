/*
 * Holds the views of one pass list row. PassListAdapter.newView fills them in, and bindView reads
 * them back from the row's tag.
 */
package com.melvevex.passes.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class PassViewHolder {
	final PassListAdapter owner;
	public View background;
	public ImageView logo;
	public TextView logoText;
	
	PassViewHolder(PassListAdapter owner) {
		this.owner = owner;
	}
}
