package com.oblavo.android.service.cards;

import com.google.inject.AbstractModule;

public class CardsModule extends AbstractModule {
 
    /**
     * Any injection of CardStore receives a CardManager.
     */
    @Override
    protected void configure() {
    	// Bind service class to its implementation. 
    	bind(CardStore.class).to(CardManager.class);
    }
}
