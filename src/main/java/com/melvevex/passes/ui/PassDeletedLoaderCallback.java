/*
 * Handles the pass list reloaded after a deletion by installing it in the container's pager and
 * redrawing. When the list is empty, it fires PassDeletedEvent instead of redrawing.
 */
package com.melvevex.passes.ui;

import com.melvevex.passes.pass.PassStringTable;

import java.util.List;

import roboguice.util.Ln;

class PassDeletedLoaderCallback implements PassUpdateListener {
	final PassContainerFragment fragment;

	PassDeletedLoaderCallback(PassContainerFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onPassLoaded(PassStringTable passes, List<String> path) {
		Ln.d("Loaded " + passes.size() + " passes after deleted");
    	fragment.adapter = new PassPagerAdapter(fragment.getActivity(), passes);
    	// With zero passes there is nothing to page through, so refresh is skipped and the event
    	// alone reports the empty list.
    	if (fragment.adapter.getCount() == 0) {
    		fragment.eventManager.fire(new PassDeletedEvent());
    		return;
    	}
    	
    	fragment.refresh();
	}

	@Override
	public void onError(Exception ex) {
		Ln.e(ex);
		// The progress dialog goes and the pager is redrawn with the passes it had.
		fragment.refresh();
	}
}
