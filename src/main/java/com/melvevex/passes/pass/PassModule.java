package com.melvevex.passes.pass;

import com.melvevex.dates.FileLogPrinter;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import roboguice.util.Ln;

public class PassModule extends AbstractModule {
    @Override protected void configure() {
        // Guice generates the PassFactory implementation, passing the caller's assisted arguments
        // to the PassInstance constructor.
        install(new FactoryModuleBuilder()
            .implement(PassInstance.class, PassInstance.class)
            .build(PassFactory.class));
        bind(PassWriter.class).to(PassWebService.class);
        // Log lines also go to the log file once StartupService opened it (PassPreferences.isLogging)
        bind(Ln.Print.class).to(FileLogPrinter.class);
    }
}
