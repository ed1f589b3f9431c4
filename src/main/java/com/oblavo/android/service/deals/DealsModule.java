/*
 * Binds DealRepository to DealRepositoryImpl as one shared instance for injection.
 */
package com.oblavo.android.service.deals;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class DealsModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(DealRepository.class).to(DealRepositoryImpl.class)
				.in(Scopes.SINGLETON);
	}
}
