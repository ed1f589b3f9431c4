/*
 * Installs a freshly loaded pass list in the container fragment's pager, selects the pass named by
 * the path that came with the load, and redraws. Errors are only logged.
 */
package com.melvevex.passes.ui;

import com.melvevex.passes.pass.PassStringTable;

import java.util.List;

import roboguice.util.Ln;

class PassAddedLoaderCallback implements PassUpdateListener {
	final PassContainerFragment fragment;

	PassAddedLoaderCallback(PassContainerFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onPassLoaded(PassStringTable passes, List<String> path) {
		Ln.d("Loaded " + passes.size() + " passes after new pass added: " + path);
    	fragment.adapter = new PassPagerAdapter(fragment.getActivity(), passes);
    	
    	// Only a three-segment path is read, with segment 1 as the type identifier and segment 2
    	// as the serial number. For example, [a, T, S] selects pass (T, S); any other path opens
    	// page 0.
    	if (path == null || path.size() != 3) {
    		fragment.currentPage = 0;
    	}
    	else {
	    	fragment.currentPage = fragment.adapter.indexOfPass(path.get(1), path.get(2));
	    	if (fragment.currentPage == -1) {
	    		fragment.currentPage = 0;
	    	}
    	}

    	fragment.refresh();
	}

	@Override
	public void onError(Exception ex) {
		Ln.e(ex);
	}
}
