package com.oblavo.android.service.sponsors;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Module binding all sponsor{@link com.google.inject.Binder#bind(com.google.inject.Key) bindings} for Guice to
 * inject.
 */
public class SponsorsModule extends AbstractModule {

    /**
     * Creates all the necessary Guice bindings.
     */
    @Override
    protected void configure() {
        // One shared SponsorServiceImpl serves every injection of SponsorService.
        bind(SponsorService.class).to(SponsorServiceImpl.class).in(Scopes.SINGLETON);
    }
}
