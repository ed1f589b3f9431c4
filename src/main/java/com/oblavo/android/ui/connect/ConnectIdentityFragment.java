/*
 * Shows the linked account id and email, or hides them when no account is linked. Labels are
 * refreshed on every resume. A ConnectIdentityUpdater is registered as the preference change
 * listener only while the fragment is resumed and is removed on pause.
 */
package com.oblavo.android.ui.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.service.ConnectChangeListener;
import com.oblavo.android.service.PreferenceService;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Shows the linked connect account
 */
public class ConnectIdentityFragment extends RoboFragment {

	@Inject
	private PreferenceService connectPrefs;

	@InjectView(R.id.connect_id)
	private TextView idText;
	
	@InjectView(R.id.connect_email)
	private TextView emailText;

	@InjectView(R.id.account_linked_frame)
	private View linkedFrame;

	/**
	 * The listener is created once per fragment instance and is handed to connectPrefs only
	 * between onResume and onPause.
	 */
	private final ConnectChangeListener connectListener = new ConnectIdentityUpdater(
			this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_connect_identity, container,
				false);
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Update all the labels
		refreshConnectInfo();

		// The labels are refreshed before the listener is attached, so they are current before
		// later changes arrive.
		connectPrefs.setConnectChangedListener(connectListener);
	}

	@Override
	public void onPause() {
		super.onPause();

		// clear out our update listener if we go invisible
		connectPrefs.setConnectChangedListener(null);
	}

	/** Shows the connect id and email if an account is linked, else hides them. */
	final void refreshConnectInfo() {
		// Without a stored id, the whole linked frame is gone. With an id but no email, the email
		// line falls back to the id, so both lines show the id.
		if (connectPrefs.hasConnectUserId()) {
			emailText.setVisibility(View.VISIBLE);
			idText.setVisibility(View.VISIBLE);
			linkedFrame.setVisibility(View.VISIBLE);
			idText.setText(connectPrefs.getConnectUserId());
			if (connectPrefs.hasConnectUserEmail()) {
				emailText.setText(connectPrefs.getConnectUserEmail());
			} else {
				emailText.setText(connectPrefs.getConnectUserId());
			}
		} else {
			emailText.setVisibility(View.GONE);
			idText.setVisibility(View.GONE);
			linkedFrame.setVisibility(View.GONE);
		}
	}
}
