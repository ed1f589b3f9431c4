/*
 * Result carrying a timestamp and an array of string items.
 */
package com.melvevex.passes.pass;

import com.melvevex.passes.Result;

public class ListResult extends Result {
	public long timestamp;
	public String[] items;
}
