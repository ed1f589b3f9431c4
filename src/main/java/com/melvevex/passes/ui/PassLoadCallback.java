/*
 * Result of loading one pass: either the pass with its changed field keys, or the exception that
 * stopped the load.
 */
package com.melvevex.passes.ui;

import com.melvevex.passes.pass.PassInstance;

import java.util.ArrayList;

public interface PassLoadCallback {
	void onPassLoaded(PassInstance pass, ArrayList<String> changedFieldKeys);
	void onLoadFailed(Exception ex);
}
