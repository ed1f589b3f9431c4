/*
 * Card operations for the app: lookups and existence checks by title, merchant or id, list cursors
 * sorted by title or saved position, merchant codes, reordering, and XML backup and restore of all
 * cards.
 */
package com.oblavo.android.service.card;

import android.database.Cursor;

import com.oblavo.android.model.Card;

import java.util.List;

public interface CardService {

  void persist(Card card);

  void deleteCard(Card card);

  boolean hasCardWithMerchant(String merchantName);

  boolean hasCardWithTitle(String title);

  Cursor getCardsCursor(boolean autoSortEnabled);

  Cursor getCardsAndDealsCursor(boolean autoSortEnabled);

  Integer[] getMerchantCodes();

  Card getCardByTitle(String title);

  Card getCardById(long id);

  long getCardCount();

  boolean saveCardsToXml();

  boolean loadCardsFromXml();

  boolean updateCardPositions(List<Card> orderedList);

 }
