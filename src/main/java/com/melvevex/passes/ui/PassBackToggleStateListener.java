package com.melvevex.passes.ui;

import android.support.v4.app.ActivityCompat;
import android.widget.CompoundButton;

/**
 * Checked state becomes the notifyNearby flag; the notifyUpdates flag is carried over from the pass as it
 * stands.
 */
class PassBackToggleStateListener implements CompoundButton.OnCheckedChangeListener {
    final PassBackFragment fragment;

    PassBackToggleStateListener(PassBackFragment fragment)
    {
    	this.fragment = fragment;
    }
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ActivityCompat.invalidateOptionsMenu(fragment.getActivity());
        
		new UpdatePassSettingsTask(fragment.getActivity(), fragment.pass, fragment.pass.isNotifyUpdates(), isChecked).execute();
	}
}
