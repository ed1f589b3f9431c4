package com.oblavo.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.google.inject.Inject;

/**
 * A {@link SimpleCursorAdapter} that provides a list of the user's cards.
 */
public class CardAdapter extends SimpleCursorAdapter {

    private static final String[] FROM_COLUMNS = { "Title", "NumDeals" };
    private static final int[] TO_VIEWS = { R.id.merchantNameText, R.id.deal_flag };

    final boolean _showDeals;
    private final CardStore _cardService;

    @Inject
    private CardAdapter(Context context, PreferenceService prefs, CardStore cardService) {
        // Created without a cursor. Rows appear only once a cursor is set.
        super(context, R.layout.li_card, null, FROM_COLUMNS, TO_VIEWS);
        _cardService = cardService;
        // The preference is read once here, so a change takes effect only in a new adapter.
        _showDeals = prefs.isShowNewDealsEnabled();
        this.setViewBinder(new DealFlagViewBinder(this));
    }

    /**
     * Gets the {@link Card2} represented by the row at the specified position.
     * 
     * @param position The adapter position of the element to retrieve.
     * @return The selected card, or null.
     */
    public Card2 getCardFromPosition(int position) {
        Cursor item = (Cursor) getItem(position);
        if (item != null) {
            // The card is looked up by its title, so the result depends on titles being unique.
            // This returns null when there is no row at the position.
            String title = item.getString(item.getColumnIndex("Title"));
            return _cardService.findByTitle(title);
        }
        return null;
    }
}
