/*
 * Base for receivers that turn a pair of broadcast actions into progress feedback on an activity
 * that also implements ProgressDisplay. onReceive compares the intent's action with the subclass's
 * start and complete actions. A start shows the indicator and an optional dialog; a complete hides
 * the indicator, then reports the ServiceResult extra or closes the dialog. The dialog is held in
 * a field between the two calls, so it closes only when its start and complete reach the same
 * receiver. Subclasses supply the action names and may add a dialog message and start or
 * completion hooks.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import com.oblavo.android.service.cards.ServiceResult;

import roboguice.util.Ln;

/**
 * Pairs a start action with a complete action. Progress and results show only while the activity
 * is resumed, but the progress ends and the subclass hooks run either way.
 */
public abstract class ProgressBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Both weak references point at the same object, once as an activity and once as a
	 * ProgressDisplay, and neither keeps it from being collected.
	 */
	private final WeakReference<ActionBarBaseActivity2> activityRef;
	private final WeakReference<ProgressDisplay> displayRef;
	private ProgressDialog progressDialog;
	
	public ProgressBroadcastReceiver(ActionBarBaseActivity2 activity) {
		this(activity, true);
	}
	
	/**
	 * Any activity that is not also a ProgressDisplay is rejected here, which makes the cast on
	 * the next lines sound.
	 */
	public ProgressBroadcastReceiver(ActionBarBaseActivity2 activity, boolean deferIfNeeded) {
		if ((activity instanceof ProgressDisplay) == false) {
			throw new IllegalArgumentException("activity must implement ProgressDisplay interface");
		}
		activityRef = new WeakReference<ActionBarBaseActivity2>(activity);
		displayRef = new WeakReference<ProgressDisplay>((ProgressDisplay) activity);
	}
	
	protected abstract String getStartAction();
	protected abstract String getCompleteAction();
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		final ActionBarBaseActivity2 activity = activityRef.get();
		final ProgressDisplay display = displayRef.get();
		// equals is called on the intent's action, so each intent must carry one; a null start or
		// complete action from a subclass never matches.
		if (intent.getAction().equals(getStartAction())) {
			if (activity.isActivityResumed()) {
				Ln.v("Increasing background progress: " + getStartAction());
				display.showProgress();
				showProgressDialog(context);
			}
			onOperationStarted(context, intent);
		} else if (intent.getAction().equals(getCompleteAction())) { 
			Ln.v("Decreasing background progress: " + getCompleteAction());
			display.hideProgress();
			if (activity.isActivityResumed()) {
				showResult(context, intent);
			} else if (progressDialog != null) {
				progressDialog.dismiss();
			}
			onOperationCompleted(context, intent);
		}
	}
	
	/**
	 * A negative id means no progress dialog; subclasses return a string resource id to get one,
	 * since showProgressDialog shows a dialog only for an id of zero or more.
	 */
	protected int getProgressMessageId() {
		return -1;
	}
	
	/**
	 * Override to perform updates in receiver when operation is started
	 */
	protected void onOperationStarted(Context context, Intent intent) {
	}
	
	/**
	 * Override to perform updates in receiver when operation is completed
	 */
	protected void onOperationCompleted(Context context, Intent intent) {
	}
	
	private void showProgressDialog(Context context) {
		if (getProgressMessageId() >= 0) {
			final String message = context.getString(getProgressMessageId());
			// The dialog is indeterminate and cancellable, and it is built on the activity from
			// the weak reference, not on the receiving context.
			progressDialog = ProgressDialog.show(activityRef.get(), null, message, true, true);
		}
	}
	
	private void showResult(Context context, Intent intent) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if (intent.hasExtra("result")) {
			final ServiceResult result = (ServiceResult) intent.getSerializableExtra("result");
			// Nothing is shown when the result extra is missing or its message is empty. A
			// successful result's message appears as a short toast; a failure's message appears in
			// an alert with an OK button.
			if (!TextUtils.isEmpty(result.message)) {
				if (result.succeeded) {
					Toast.makeText(activityRef.get(), result.message, Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
					builder.setMessage(result.message);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();
				}
			}
		}
	}
}
