/*
 * Unregisters the connect account through the injected CardSyncService, off the UI thread. On
 * success it turns off launch protection, clears the stored id, passcode and email, fires a
 * ConnectEvent and toasts the message. On a failure that has a message, it shows an alert instead.
 * The progress dialog opens in the constructor rather than in onPreExecute, and onFinally
 * dismisses it.
 */
package com.oblavo.android.ui.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.oblavo.android.R;
import com.oblavo.android.service.cards.CardSyncService;
import com.oblavo.android.service.cards.ServiceResult;
import com.google.inject.Inject;

import roboguice.util.RoboAsyncTask;

class UnregisterTask extends RoboAsyncTask {

	final DeleteDialogFragment fragment;

	private final String connectUserId;
	private final String passcode;

	private final ProgressDialog progressDialog;

	/**
	 * RoboAsyncTask's constructor injects this field through the given context, so it is set
	 * before call runs.
	 */
	@Inject
	private CardSyncService cardService;

	@Override
	public ServiceResult call() {
		return unregister();
	}

	@Override
	protected void onSuccess(Object result) {
		handleResult((ServiceResult) result);
	}

	public UnregisterTask(DeleteDialogFragment fragment, Context context,
			String connectUserId, String passcode) {
		super(context);

		this.fragment = fragment;
		this.connectUserId = connectUserId;
		this.passcode = passcode;

		// Building a task already puts the dialog on screen, before execute is called.
		String title = fragment.getString(R.string.unregister_title);
		String message = fragment.getString(R.string.unregister_message);
		progressDialog = ProgressDialog.show(fragment.getActivity(), title,
				message, true, true, new UnregisterCancelListener(this));
	}

	public ServiceResult unregister() {
		return cardService.unregister(connectUserId, passcode);
	}

	protected void handleResult(ServiceResult result) {
		if (result.succeeded) {
			// Turn off launch protection, clear the stored credentials
			// and inform the listeners we've been disconnected

			fragment.connectPrefs.setLaunchProtection(false);
			// Credentials are cleared before the event fires, so listeners that rebuild menus see
			// the account as disconnected.
			fragment.connectPrefs.clearConnectUserId();
			fragment.connectPrefs.clearConnectUserPasscode();
			fragment.connectPrefs.clearConnectUserEmail();
			fragment.eventManager.fire(new ConnectEvent());

			Toast.makeText(getContext(), result.message, Toast.LENGTH_SHORT)
					.show();
		} else {
			if (result.message != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setTitle(R.string.unregister_error_title);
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
