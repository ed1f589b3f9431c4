/*
 * Shows every stored card as a list row for reordering. The constructor loads the cards from the
 * database once, so later database changes are not reflected. getView inflates each row with the
 * grabber shown and the deal flag hidden.
 */
package com.oblavo.android.service.cards;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.google.inject.Inject;

import java.util.Vector;

public class ReorderCardAdapter extends ArrayAdapter<Card2> {

	@Inject private LayoutInflater _layoutInflater;
	
	private final int _backgroundColor;
	
	@Inject
	public ReorderCardAdapter(Context context, CardDatabase database) {
		// The resource id 0 is never used for rows, because getView inflates its own layout.
		super(context, 0);
		Resources resources = context.getResources();
		_backgroundColor = resources.getColor(R.color.background_holo_light);
		
		Vector<Card2> list = database.loadAll(false);
		for (int i = 0; i < list.size(); i++) {
			add(list.get(i));
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardViewHolder holder;
		// Only new rows are inflated and styled; recycled rows keep their holder in the tag and
		// reuse its title view.
		if (convertView == null) {
			holder = new CardViewHolder(this);

			convertView = _layoutInflater.inflate(R.layout.li_card, parent, false);
			convertView.setBackgroundColor(_backgroundColor);
			convertView.setTag(holder);
			holder.titleView = (TextView) convertView.findViewById(R.id.merchantNameText);
			convertView.findViewById(R.id.deal_flag).setVisibility(View.GONE);
			convertView.findViewById(R.id.grabber).setVisibility(View.VISIBLE);

		} else {
			holder = (CardViewHolder) convertView.getTag();
		}
		
		Card2 card = getItem(position);

		// A null item leaves the recycled row's previous title in place.
		if (card != null) {
			holder.titleView.setText(card.getTitle());
		}

		return convertView;
	}
}
