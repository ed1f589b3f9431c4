/*
 * Blocks app launch behind the stored passcode. The passcode screen opens in PasscodeLock mode.
 * The entered passcode is signed with the stored user id and compared with the stored secure
 * passcode. A match suppresses launch protection and closes this activity; any other outcome
 * reopens the prompt.
 */
package com.oblavo.android.ui.connect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblavo.android.R;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardSyncService;
import com.oblavo.android.ui.ActivityTracker;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

public class ConnectLaunchProtectionActivity extends RoboActivity {

	@Inject
	private PreferenceService connectPrefs;

	@Inject
	private CardSyncService cardsHelper;

	@Inject
	private ActivityTracker appLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A re-created lock keeps the prompt that is already open.
		if (savedInstanceState == null) {
			Intent passcodeIntent = new Intent(this, PasscodeEntryActivity.class);
			passcodeIntent.putExtra("mode", ConnectAction.PasscodeLock);
			startActivityForResult(passcodeIntent, 1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1000 is handled; the prompt is restarted for every result except a matching
		// passcode.
		if (requestCode == 1000) {
			Intent passcodeIntent = new Intent(this,
					PasscodeEntryActivity.class);
			passcodeIntent.putExtra("mode", ConnectAction.PasscodeLock);
			switch (resultCode) {
			case Activity.RESULT_OK: {
				String passcode = data.getStringExtra("passcode");
				// Signed values are compared, never the plain passcode, so the entered value must
				// be signed with the same stored id that produced the saved one.
				String signedPasscode = cardsHelper.signRequest(
						connectPrefs.getConnectUserId(), passcode);
				if (signedPasscode.equals(connectPrefs
						.getConnectUserSecurePasscode())) {
					appLock.suppressLaunchProtection();
					finish();
					return;
				}
				// PasscodeEntryActivity shows this message extra in its error frame when in
				// PasscodeLock mode.
				passcodeIntent.putExtra("message",
						getString(R.string.passcode_mismatch_error));
				break;
			}
			default:
				// we'll just loop
				break;
			}
			// The prompt reopens after both a mismatch and a non-OK result. PasscodeLock mode also
			// hides the cancel button, so the loop only ends on a match.
			startActivityForResult(passcodeIntent, 1000);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
