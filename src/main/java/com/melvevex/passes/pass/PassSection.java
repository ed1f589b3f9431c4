/*
 * The five field sections of a pass, matching PassDefinition's field maps.
 */
package com.melvevex.passes.pass;

public enum PassSection {
    Header, Primary, Secondary, Auxiliary, Back
}
