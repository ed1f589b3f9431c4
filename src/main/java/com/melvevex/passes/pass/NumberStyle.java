/*
 * Number formatting styles that a PassField may carry.
 */
package com.melvevex.passes.pass;

public enum NumberStyle {
	Decimal,Percent,Scientific,SpellOut
}
