/*
 * Validates the form in a fixed order and stops at the first failure, setting an error and focus
 * on that field. If every check passes, it finishes with RESULT_OK and the entered values as
 * extras. The activity's showConnectId, upgradeMode, showConnectIdConfirm, showPasscode and
 * confirmMode flags decide which checks run.
 */
package com.oblavo.android.ui.connect;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

class PasscodeSubmitListener implements View.OnClickListener {

	final PasscodeEntryActivity activity;

	PasscodeSubmitListener(PasscodeEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String connectAccount = activity.connectIdField.getText().toString();

		// An empty account is rejected only when the id field is shown. If the field is hidden,
		// its empty text passes on.
		if (activity.showConnectId
				&& TextUtils.isEmpty(connectAccount)) {
			activity.connectIdField.setError(activity.emptyConnectIdError);
			activity.connectIdField.requestFocus();
		} else {
			// In upgrade mode the account must contain both '@' and '.', anywhere in it. For
			// example, "a@b" fails and "a.b@c" passes.
			if (activity.showConnectId && activity.upgradeMode) {
				if (!connectAccount.contains("@")
						|| !connectAccount.contains(".")) {
					activity.connectIdField.setError(activity.invalidEmailError);
					activity.connectIdField.requestFocus();
					return;
				}
			}

			if (activity.showConnectId
					&& activity.showConnectIdConfirm
					&& !connectAccount.equals(activity.connectIdConfirmField
							.getText().toString())) {
				activity.connectIdConfirmField
						.setError(activity.connectEmailMismatchError);
				activity.connectIdConfirmField.requestFocus();
				return;
			}

			String passcode = activity.passcodeField.getText().toString();

			// A shown passcode needs at least four characters, so "123" fails. When showPasscode
			// is false, this check is skipped and confirmMode can still run.
			if (activity.showPasscode && passcode.length() < 4) {
				activity.passcodeField.setError(activity.passcodeLengthError);
				activity.passcodeField.requestFocus();
				return;
			} else if (activity.confirmMode) {
				String conf = activity.confirmPasscodeField.getText()
						.toString();

				if (conf.length() < 4) {
					activity.confirmPasscodeField.setError(activity.passcodeLengthError);
					activity.confirmPasscodeField.requestFocus();
					return;
				} else {
					if (passcode.equals(conf)) {
						// In confirm mode both extras are set whatever the show flags are.
						Intent data = new Intent();
						data.putExtra("passcode", passcode);
						data.putExtra("connectAccount", connectAccount);
						activity.setResult(Activity.RESULT_OK, data);
						activity.finish();
					} else {
						// Clear both fields
						activity.passcodeField.setText("");
						activity.confirmPasscodeField.setText("");

						// Set focus on the first passcode field for the user to try again
						activity.passcodeField.requestFocus();

						// And show the user they messed up
						activity.passcodeField.setError(activity.passcodeMismatchError);
					}
				}
			} else {
				// Only shown fields add extras, so a caller can find passcode or connectAccount
				// missing.
				Intent data = new Intent();
				if (activity.showPasscode) {
					data.putExtra("passcode", passcode);
				}
				if (activity.showConnectId) {
					data.putExtra("connectAccount", connectAccount);
				}
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}
		}
	}
}
