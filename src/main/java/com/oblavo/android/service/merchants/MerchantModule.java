/*
 * Binds MerchantService to MerchantServiceImpl so every injection point shares one singleton
 * instance.
 */
package com.oblavo.android.service.merchants;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class MerchantModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(MerchantService.class).to(MerchantServiceImpl.class).in(Scopes.SINGLETON);
	}
}
