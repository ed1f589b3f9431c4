/*
 * Assisted-inject factory for PassInstance; the two path strings are told apart by their @Assisted
 * names, which match the constructor's.
 */
package com.melvevex.passes.pass;

import com.google.inject.assistedinject.Assisted;

public interface PassFactory {
  PassInstance create(PassDefinition definition, @Assisted("internalBasePath") String internalBasePath, @Assisted("externalBasePath") String externalBasePath);
}
