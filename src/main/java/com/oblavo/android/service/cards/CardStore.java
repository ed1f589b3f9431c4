package com.oblavo.android.service.cards;

import android.database.Cursor;

import com.oblavo.android.model.Card2;

import java.util.List;

public interface CardStore {

    /**
     * Get the merchant ids of the cards known to the store.
     */
    Integer[] listMerchantIds();

    @Deprecated
    boolean restoreLegacyBackup();

    /**
     * Get the number of cards in the store.
     */
    long count();

    ServiceResult syncCards(String userId, String pin);

    ServiceResult backupCards(String userId, String email, String pin);

    ServiceResult restoreBackup(String userId, String email, String pin);

    /**
     * Delete the specified Card and its Places.
     */
    void deleteCard(Card2 card);

    /**
     * Persist the specified Card with the list of Places associated with it.
     */
    void saveCard(Card2 card);

    Card2 findByTitle(String title);

    /**
     * Update the order of all of the stored cards to match the list of cards.
     */
    boolean updateOrder(List<Card2> cards);

    /**
     * Both return a cursor that is still open; whoever receives it is responsible for closing it.
     */
    Cursor queryCardsWithDealCounts(boolean useAlpha);
    Cursor queryCardsWithoutDealCounts(boolean useAlpha);

    ServiceResult restoreByCode(String pin);

    /**
     * Find a card with the specified id.
     */
    Card2 findById(long id);

    boolean hasMerchant(String merchant);

    boolean hasTitle(String title);
}
