/*
 * Guice module that binds MerchantRepository to MerchantLogoCache, so every injection shares one
 * instance.
 */
package com.oblavo.android.service.merchants;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class MerchantsModule extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(MerchantRepository.class).to(MerchantLogoCache.class).in(Scopes.SINGLETON);
  }
}
