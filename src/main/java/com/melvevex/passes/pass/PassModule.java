package com.melvevex.passes.pass;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class PassModule extends AbstractModule {
    @Override protected void configure() {
        // Guice generates the PassFactory implementation, passing the caller's assisted arguments
        // to the PassInstance constructor.
        install(new FactoryModuleBuilder()
            .implement(PassInstance.class, PassInstance.class)
            .build(PassFactory.class));
    }
}
