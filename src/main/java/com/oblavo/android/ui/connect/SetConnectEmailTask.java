/*
 * Upgrades the account to the given email in the background while a cancelable progress dialog is
 * shown. On success it stores the email and toasts the server message; on failure it shows an
 * alert when a message is returned. SafeAsyncTask runs onPreExecute, then call off the UI thread,
 * then onSuccess, and finally onFinally, which dismisses the dialog.
 */
package com.oblavo.android.ui.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.oblavo.android.R;
import com.oblavo.android.service.cards.ServiceResult;

import roboguice.util.SafeAsyncTask;

class SetConnectEmailTask extends SafeAsyncTask {

	@Override
	public ServiceResult call() {
		return requestUpdate();
	}

	@Override
	protected void onSuccess(Object result) {
		handleResult((ServiceResult) result);
	}

	final CardStarConnectActivity activity;
	private final String email;

	public SetConnectEmailTask(CardStarConnectActivity activity, String email) {
		super();
		this.activity = activity;
		this.email = email;
	}

	private ProgressDialog progressDialog;

	@Override
	protected void onPreExecute() {
		String connectUpgrade = activity
				.getString(R.string.upgrade_progress_message);
		progressDialog = ProgressDialog.show(activity, null, connectUpgrade,
				true, true, new ProgressCancelListener(this));
	}

	/**
	 * The user id and secure passcode are read from settings when the background call runs, not
	 * when the task is built.
	 */
	public ServiceResult requestUpdate() {

		return activity.cardsHelper.upgradeAccount(
				activity.settings.getConnectUserId(), email,
				activity.settings.getConnectUserSecurePasscode());
	}

	protected void handleResult(ServiceResult result) {
		if (result.succeeded) {
			activity.settings.setConnectUserEmail(email);
			Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
		} else {
			// A failed result with a null message ends silently, apart from the dialog being
			// dismissed.
			if (result.message != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.connect_error_title);
				builder.setMessage(result.message);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		}
	}

	@Override
	protected void onFinally() {
		progressDialog.dismiss();
	}
}
