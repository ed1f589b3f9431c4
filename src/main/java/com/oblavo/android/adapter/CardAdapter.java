/*
 * Binds the user's cards to list rows, taking a cursor from the card service that is chosen by two
 * preference flags: whether deals are shown and whether auto sort is on. The constructor picks the
 * first cursor. requery() compares the stored flags with the current preferences and swaps in a
 * new cursor if either has changed. The inner binder sets the deal marker's visibility from the
 * deal count. getCardFromPosition turns a list position back into a card by looking it up by
 * title.
 */
package com.oblavo.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.oblavo.android.R;
import com.oblavo.android.model.Card;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.card.CardService;
import com.google.inject.Inject;

public class CardAdapter extends SimpleCursorAdapter
{

    /**
     * Holds the cursor currently attached to the adapter; requery() replaces it when preferences
     * change, and close() closes whichever one is current.
     */
    private Cursor                                  _cursor;

    private final CardService                       _cardService;

    /**
     * Holds the preference values that were used to pick the current cursor; requery() compares
     * them with the live preferences to decide whether a new cursor is needed.
     */
    private boolean                                 _showDeals;
    private boolean                                 _autoSortEnabled;
    private final PreferenceService                 _preferences;

    /**
     * Pairs with TO_VIEWS by index: the Title column goes to merchantNameText and the NumDeals
     * column goes to deal_flag.
     */
    private static final String[]                   FROM_COLUMNS = new String[] { "Title",
                                                                                 "NumDeals"         };

    private static final int[]                      TO_VIEWS     = new int[] { R.id.merchantNameText, R.id.deal_flag };

    @Inject
    private CardAdapter(Context context, PreferenceService preferences, CardService cardService)
    {
        // A null cursor is passed here; the real cursor is attached by changeCursor at the end of
        // the constructor.
        super(context, R.layout.cardlistitemview, null, FROM_COLUMNS, TO_VIEWS);

        _preferences = preferences;

        _cardService = cardService;

        _showDeals = preferences.isShowNewDealsEnabled();
        _autoSortEnabled = _preferences.isAutoSortEnabled();

        // The binder is set before any cursor is attached, so the very first rows are bound
        // through it.
        setViewBinder(new CardViewBinder());

        if (_showDeals)
        {
            _cursor = cardService.getCardsAndDealsCursor(_autoSortEnabled);
        }
        else
        {
            _cursor = cardService.getCardsCursor(_autoSortEnabled);
        }

        changeCursor(_cursor);
    }

    /**
     * If either flag differs from the preferences, both flags are reread and a matching cursor is
     * swapped in. For example, if deals were shown at construction and the user then turns them
     * off, getCardsCursor is used and every deal flag becomes GONE.
     */
    public void requery()
    {
        if (_showDeals != _preferences.isShowNewDealsEnabled() || _autoSortEnabled != _preferences.isAutoSortEnabled())
        {
            _showDeals = _preferences.isShowNewDealsEnabled();
            _autoSortEnabled = _preferences.isAutoSortEnabled();

            if (_showDeals)
            {
                _cursor = _cardService.getCardsAndDealsCursor(_autoSortEnabled);
            }
            else
            {
                _cursor = _cardService.getCardsCursor(_autoSortEnabled);
            }

            changeCursor(_cursor);
        }

        // Runs even right after a swap, and then notifies the list so it redraws with the current
        // rows.
        _cursor.requery();
        notifyDataSetChanged();
    }

    public void close()
    {
        _cursor.close();
    }

    public Card getCardFromPosition(int pos)
    {
        Card retval = null;
        // getItem returns the adapter's cursor moved to pos; the card is found by that row's
        // Title, and null is returned when there is no row.
        Cursor c = (Cursor) getItem(pos);
        if (c != null)
        {
            retval = _cardService.getCardByTitle(c.getString(c.getColumnIndex("Title")));
        }

        return retval;
    }

    private class CardViewBinder implements ViewBinder
    {

        public CardViewBinder()
        {
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            boolean handled = false;

            // Only deal_flag is handled here; returning false for the Title column lets
            // SimpleCursorAdapter bind its text as usual.
            if (view.getId() == R.id.deal_flag)
            {
                if (_showDeals)
                {
                    // A NumDeals value above 0 shows the marker, and 0 makes it INVISIBLE while
                    // keeping its space; GONE below removes the space entirely while deals are
                    // off.
                    view.setVisibility(cursor.getInt(columnIndex) > 0 ? View.VISIBLE : View.INVISIBLE);
                }
                else
                {
                    view.setVisibility(View.GONE);
                }

                handled = true;
            }

            return handled;
        }

    }
}
