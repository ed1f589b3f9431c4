package com.oblavo.android.service.card;

import roboguice.config.AbstractAndroidModule;

public class CardModule extends AbstractAndroidModule {

  @Override
  protected void configure() {
    // Binds the interface to the package-private implementation, so code outside this package can
    // only reach it through injection.
    bind(CardService.class).to(CardServiceImpl.class);
  }

}
