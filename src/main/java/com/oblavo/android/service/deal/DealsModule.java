/*
 * Guice module that binds DealsService to DealsServiceImpl, so every injection point shares one
 * singleton instance.
 */
package com.oblavo.android.service.deal;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class DealsModule extends AbstractModule {

    @Override
    protected void configure() {
        bind (DealsService.class).to(DealsServiceImpl.class).in(Scopes.SINGLETON);
    }
}
