/*
 * Carries a single ServiceResult, set at construction, so that it can be passed around as an
 * event.
 */
package com.oblavo.android.ui;

import com.oblavo.android.service.cards.ServiceResult;

public class CardResultEvent {
    private final ServiceResult cardResult;

    public CardResultEvent(ServiceResult cardResult) {
        this.cardResult = cardResult;
    }

    public ServiceResult getCardResult() {
        return cardResult;
    }
}
