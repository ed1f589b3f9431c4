package com.melvevex.passes.ui;

import android.support.v4.app.ActivityCompat;
import android.widget.CompoundButton;

/**
 * Checked state sets the pass's notifyUpdates flag; the notifyLocation flag is passed through
 * unchanged from the pass.
 */
class PassBackToggleTrueListener implements CompoundButton.OnCheckedChangeListener {
    final PassBackFragment fragment;
    
    PassBackToggleTrueListener(PassBackFragment fragment)
    {
    	this.fragment = fragment;
    }
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ActivityCompat.invalidateOptionsMenu(fragment.getActivity());
        
		new UpdatePassSettingsTask(fragment.getActivity(), fragment.pass, isChecked, fragment.pass.isNotifyLocation()).execute();
	}
}
