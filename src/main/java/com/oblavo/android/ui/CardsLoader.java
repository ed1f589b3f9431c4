/*
 * Builds the card list cursor off the main thread, choosing a query with or without deal counts
 * from the new-deals preference and passing the auto-sort preference to either query.
 */
package com.oblavo.android.ui;

import android.content.Context;
import android.database.Cursor;

import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.google.inject.Inject;

/**
 * Loads the list of user's cards asynchronously.
 */
public class CardsLoader extends com.commonsware.cwac.loaderex.acl.AbstractCursorLoader {

    @Inject
    private CardStore _cardService;

    @Inject
    private PreferenceService _prefs;

    @Inject
    public CardsLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor buildCursor() {
        // Preferences are read on every build, so a reload picks up changed settings.
        if (_prefs.isShowNewDealsEnabled()) {
            return this._cardService
                    .queryCardsWithDealCounts(_prefs.isAutoSortEnabled());
        }
        return this._cardService
                .queryCardsWithoutDealCounts(_prefs.isAutoSortEnabled());
    }
}
