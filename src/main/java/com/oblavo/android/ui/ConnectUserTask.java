/*
 * Runs the connect-user registration as a RoboGuice background task. call() runs register off the
 * UI thread, and onSuccess hands the result to applyConnectResult on the UI thread. On success,
 * applyConnectResult writes the account, the signed passcode and the email into PreferenceService.
 * On failure it shows any server message in a dialog. onSuccess runs only when call returns
 * normally, so a thrown exception skips both the stored state and the event.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.oblavo.android.R;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardSyncService;
import com.oblavo.android.service.cards.ServiceResult;

import javax.inject.Inject;

import roboguice.event.EventManager;
import roboguice.util.RoboAsyncTask;

/**
 * Runs register off the main thread. On success it stores the connect credentials, and in every
 * case it fires a CardResultEvent.
 */
public class ConnectUserTask extends RoboAsyncTask {

    @Inject
    private EventManager eventManager;

    @Inject
    private CardSyncService cardService;

    @Inject
    private PreferenceService connectService;

    /**
     * Captured at construction and used twice: once for register and once to derive the stored
     * signed passcode.
     */
    private final String username;
    private final String passcode;

    @Override
    public Object call() throws Exception {
        return doConnect();
    }

    @Override
    protected void onSuccess(Object _serviceResult) {
        ServiceResult result = (ServiceResult) _serviceResult;
        applyConnectResult(result);
    }

    public ConnectUserTask(Context context, String username, String passcode) {
        super(context);
        this.username = username;
        this.passcode = passcode;
    }

    @Override
    protected void onPreExecute() {
    }

    public ServiceResult doConnect() {
        return cardService.register(username, passcode);
    }

    /**
     * Only a succeeded result writes preferences. A failed result with a null message gives the
     * user no visible feedback, but the event is still fired.
     */
    protected void applyConnectResult(ServiceResult result) {
        if (result.succeeded) {
            connectService.setConnectUserId(result.account);
            // The stored value is signRequest(account, passcode), not the raw passcode the user
            // typed.
            connectService.setConnectUserSecurePasscode(cardService.signRequest(result.account, passcode));
            // An empty or null detail clears any previously stored email, so a stale address from
            // an earlier account does not survive a reconnect.
            if (TextUtils.isEmpty(result.detail)) {
                connectService.clearConnectUserEmail();
            } else {
                connectService.setConnectUserEmail(result.detail);
            }
        } else if (result.message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.connect_error_title);
            builder.setMessage(result.message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }

        // This fires after the preference writes on the same thread, so a listener that reads
        // PreferenceService sees the new credentials.
        eventManager.fire(new CardResultEvent(result));
    }

    @Override
    protected void onFinally() {
    }

}
