/*
 * Callback for a pass load, which delivers the pass's string table and the names of changed
 * fields, or the error.
 */
package com.melvevex.passes.ui;

import com.melvevex.passes.pass.PassStringTable;

import java.util.List;

public interface PassUpdateListener
{
	public void onPassLoaded(final PassStringTable stringTable, List<String> changedFieldKeys);
    public void onError(Exception ex);
}
