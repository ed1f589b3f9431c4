/*
 * Callback with one method that takes no arguments and returns nothing.
 */
package com.melvevex.passes.ui;

public interface PassActionListener {
	void onAction();
}
