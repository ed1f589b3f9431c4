/*
 * Guice binding that hands out the singleton CardServiceImpl wherever CardService is injected.
 */
package com.oblavo.android.service.card;

import com.google.inject.AbstractModule;

public class CardModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(CardService.class).to(CardServiceImpl.class);
  }

}
