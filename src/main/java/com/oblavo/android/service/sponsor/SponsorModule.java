/*
 * Guice module that binds SponsorService to SponsorServiceImpl, so one shared instance serves
 * every injection point.
 */
package com.oblavo.android.service.sponsor;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class SponsorModule
extends AbstractModule
{
	@Override
	protected void configure()
	{
		bind(SponsorService.class).to(SponsorServiceImpl.class).in(Scopes.SINGLETON);
	}
}
