/*
 * Guice module that binds BarcodeGenerator to one shared BarcodeImageProvider and injects
 * BarcodeTextFormatter's static members when the injector is created.
 */
package com.oblavo.common.barcode;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class BarcodeModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(BarcodeGenerator.class).to(BarcodeImageProvider.class).in(Scopes.SINGLETON);
        requestStaticInjection(BarcodeTextFormatter.class);
    }
}
