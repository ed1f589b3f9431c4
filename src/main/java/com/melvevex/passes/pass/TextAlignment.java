/*
 * Text alignment choices, with Natural as a fifth option beside the four fixed alignments.
 */
package com.melvevex.passes.pass;

public enum TextAlignment {
	Left, Center, Right, Justified, Natural
}
