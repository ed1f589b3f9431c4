/*
 * Once a pass has loaded, this rebuilds the fragment's pager adapter from the passes for its
 * orgName, moves to that pass's page and redraws. A failed load changes nothing.
 */
package com.melvevex.passes.ui;

import com.melvevex.passes.pass.PassInstance;

import java.util.ArrayList;

class LoadPassesCallback implements PassLoadCallback {
    final PassContainerFragment fragment;
    
	LoadPassesCallback(PassContainerFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onPassLoaded(PassInstance pass, ArrayList<String> changedFieldKeys) {
    	fragment.adapter = new PassPagerAdapter(fragment.getActivity(), fragment.passManager.getPassesForOrg(fragment.orgName));
    	fragment.currentPage = fragment.adapter.indexOfPass(pass.getTypeIdentifier(), pass.getSerialNumber());
    	// A pass that is missing from the new adapter gives -1, so the pager falls back to the
    	// first page.
    	if (fragment.currentPage == -1) {
    		fragment.currentPage = 0;
    	}
    	
    	fragment.refresh();
	}

	@Override
	public void onLoadFailed(Exception ex) {
	}
}
