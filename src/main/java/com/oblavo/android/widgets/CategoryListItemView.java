/*
 * Builds a list row that inflates the merchant list layout once and shows a category name in its
 * title text.
 */
package com.oblavo.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavo.android.R;

public class CategoryListItemView extends LinearLayout {

	private View child;
	
	public CategoryListItemView(Context context, String category) {
		super(context);
		
		final View child_tmp = LayoutInflater.from(getContext()).inflate(R.layout.merchantlistview, null);
		setChild(child_tmp);
		addView(child_tmp); 
		// Must run after setChild, since initialize finds the title view through the stored child;
		// calling it again later relabels the row.
		initialize(category);
	}
	
	public void initialize(String category) {
			final TextView titleText = (TextView) getChild().findViewById(R.id.cardTitleText);
			
			titleText.setText(category);
	}

	private View getChild() {
		return child;
	}
	
	private void setChild(View v) {
		child = v;
	}
	
}
