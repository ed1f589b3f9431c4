/*
 * Guice module that binds SearchUrlProvider to DefaultSearchUrlProvider for injection.
 */
package com.melvevex.passes.loyalty;

import com.google.inject.AbstractModule;

public class LoyaltyModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(SearchUrlProvider.class).to(DefaultSearchUrlProvider.class);
	}
}
