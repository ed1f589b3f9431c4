/*
 * Display styles for dates and times; None hides that part.
 */
package com.melvevex.passes.pass;

public enum DateStyle {
	None,Short,Medium,Long,Full
}
