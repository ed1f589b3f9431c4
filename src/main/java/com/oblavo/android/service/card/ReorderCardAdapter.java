/*
 * Supplies the rows of a card reordering list. It loads every stored card once at construction, in
 * the store's current sort order. Each card is rendered as a row that shows its title, with the
 * drag grabber visible and the deal flag and arrow hidden. The adapter keeps its own list, so
 * later store changes do not appear until a new adapter is built.
 */
package com.oblavo.android.service.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card;
import com.google.inject.Inject;

import java.util.Vector;

public class ReorderCardAdapter extends ArrayAdapter<Card> {

  @Inject private LayoutInflater _layoutInflater;

  @Inject
  public ReorderCardAdapter(Context context, CardStore cardStore) {
    super(context, 0);

    Vector<Card> allCards = cardStore.loadAll();

    for(int index = 0; index < allCards.size(); index++){
      add(allCards.get(index));
    }
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {

    Holder holder;

    // Views are set up once when inflated; a recycled view carries its Holder in the tag, so the
    // lookups and visibility changes are skipped.
    if (view == null) {

      holder = new Holder();

      view = _layoutInflater.inflate(R.layout.cardlistitemview, parent, false);

      holder.merchantNameText = (TextView) view.findViewById(R.id.merchantNameText);
      
      View dealFlag = view.findViewById(R.id.deal_flag);
      dealFlag.setVisibility(View.GONE);

      View grabber = view.findViewById(R.id.grabber);
      grabber.setVisibility(View.VISIBLE);

      View arrow = view.findViewById(R.id.arrow);
      arrow.setVisibility(View.GONE);

      view.setTag(holder);

    } else {
      holder = (Holder)view.getTag();
    }

    Card card = getItem(position);

    if (card != null) {
      holder.merchantNameText.setText(card.getTitle());
    }

    return view;
  }

  private class Holder {
    public TextView merchantNameText;
  }
}
