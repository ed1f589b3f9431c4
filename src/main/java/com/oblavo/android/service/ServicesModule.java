package com.oblavo.android.service;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.oblavo.android.service.cards.CardStarClient;
import com.oblavo.android.service.cards.CardSyncService;

import roboguice.inject.SharedPreferencesName;

/**
 * Binds the app's services to their implementations. The injected SharedPreferences is the file
 * "default" that the settings screen writes.
 */
public class ServicesModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(PreferenceService.class).to(PreferenceServiceImpl.class);
		bind(CacheStorage.class).to(FileServiceImpl.class).in(Singleton.class);
		bind(CardSyncService.class).to(CardStarClient.class);
		bind(IdentityStore.class).to(IdentityStoreImpl.class);
		bind(InstallationIdProvider.class).to(InstallationIdProviderImpl.class);
		bindConstant().annotatedWith(SharedPreferencesName.class).to("default");
		requestStaticInjection(AnalyticsTracker.class);
	}
}
