/*
 * Reports how a pass deletion ended: either success, or the exception that stopped it.
 */
package com.melvevex.passes.ui;

public interface DeletePassCallback {
	void onDeleted();
	void onError(Exception ex);
}
