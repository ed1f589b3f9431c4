/*
 * Runs one passcode screen for several connect flows. The mode extra sets flags in onCreate, and
 * those flags decide which id, confirmation and passcode fields remain visible. They also decide
 * whether the passcode is entered twice. Submit, cancel, focus and editor handling are delegated
 * to listener classes that receive this activity. Callers in this package read "connectAccount"
 * and "passcode" extras from its result.
 */
package com.oblavo.android.ui.connect;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.oblavo.android.R;
import com.oblavo.android.service.PreferenceService;
import com.google.inject.Inject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Used to enter a passcode for backup/restore/sync/etc...
 */
public class PasscodeEntryActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity {

	@Inject
	private PreferenceService connectPrefs;

	@InjectView(R.id.error_frame)
	private View errorFrame;

	@InjectView(R.id.error_message)
	private TextView errorMessageView;

	@InjectView(R.id.message)
	private TextView messageView;

	@InjectView(R.id.connect_id)
	EditText connectIdField;

	@InjectView(R.id.connect_id_confirm)
	EditText connectIdConfirmField;

	@InjectView(R.id.passcode_prompt)
	private TextView passcodePrompt;

	@InjectView(R.id.passcode)
	EditText passcodeField;

	@InjectView(R.id.confirm_passcode)
	EditText confirmPasscodeField;

	@InjectView(R.id.positive)
	Button positiveButton;

	@InjectView(R.id.negative)
	private Button negativeButton;

	@InjectResource(R.string.empty_connectid_error)
	String emptyConnectIdError;

	@InjectResource(R.string.passcode_mismatch_error)
	String passcodeMismatchError;

	@InjectResource(R.string.passcode_length_error)
	String passcodeLengthError;

	@InjectResource(R.string.connect_email_mismatch_error)
	String connectEmailMismatchError;

	@InjectResource(R.string.invalid_email_error)
	String invalidEmailError;

	/**
	 * This extra is required and chooses the flow; the shown callers pass Backup, Restore, Sync,
	 * PasscodeLock or Upgrade.
	 */
	@InjectExtra("mode")
	private final ConnectAction mode = ConnectAction.Backup;

	/**
	 * This extra is optional. It is shown in the error frame only in LaunchProtection and
	 * PasscodeLock modes; ConnectLaunchProtectionActivity sets it after a passcode mismatch.
	 */
	@InjectExtra(value = "message", optional = true)
	private final String message = null;

	// the state of the ui depending on the flavor of passcode we need to
	// collect
	boolean confirmMode = false;
	/**
	 * The defaults describe a single-passcode form with no id fields, which Restore and
	 * PasscodeLock use unchanged.
	 */
	boolean showConnectId = false;
	boolean showConnectIdConfirm = false;
	boolean upgradeMode = false;
	boolean showPasscode = true;

	/**
	 * One listener instance is shared by both passcode fields.
	 */
	private final View.OnFocusChangeListener focusChangeListener = new PasscodeFocusListener(
			this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_passcode);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// listen for focus changes on the passcode boxes
		passcodeField.setOnFocusChangeListener(focusChangeListener);
		confirmPasscodeField.setOnFocusChangeListener(focusChangeListener);

		// Backup shows the id, its confirmation and a double passcode. Sync shows only the id and
		// one passcode. Upgrade shows the id and its confirmation with no passcode, and
		// LaunchProtection depends on whether an id is already stored.
		switch (mode) {
		case Backup:
			actionBar.setTitle(R.string.backup_title);
			messageView.setText(R.string.backup_message);

			// show the link account flow
			showConnectId = true;
			showConnectIdConfirm = true;
			// enable the passcode confirmation
			confirmMode = true;
			break;
		case Restore:
			actionBar.setTitle(R.string.restore_title);
			messageView.setText(R.string.restore_message);
			// only the passcode is shown
			break;
		case Sync:
			actionBar.setTitle(R.string.sync_title);
			messageView.setText(R.string.sync_message);
			connectIdField.setHint(R.string.connect_account_hint);
			showConnectId = true;
			break;
		case LaunchProtection:
			actionBar.setTitle(R.string.launch_protection_title);
			// An already linked account only asks for the passcode; without one, the form matches
			// the Backup new-account layout.
			if (connectPrefs.hasConnectUserId()) {
				messageView.setText(R.string.launch_protection_message);
			} else {
				messageView.setText(R.string.launch_protection_new_account_message);
				showConnectId = true;
				showConnectIdConfirm = true;
				confirmMode = true;
			}
			if (!TextUtils.isEmpty(message)) {
				errorFrame.setVisibility(View.VISIBLE);
				errorMessageView.setText(message);
			}
			break;
		case PasscodeLock:
			actionBar.setTitle(R.string.passcode_lock_title);
			messageView.setText(R.string.passcode_lock_message);
			if (!TextUtils.isEmpty(message)) {
				errorFrame.setVisibility(View.VISIBLE);
				errorMessageView.setText(message);
			}
			// hide the cancel button
			negativeButton.setVisibility(View.INVISIBLE);
			break;
		case Upgrade:
			actionBar.setTitle(R.string.upgrade_account_title);
			messageView.setText(R.string.upgrading_account_message);
			// they need to connect their connect id to an email address
			showConnectId = true;
			showConnectIdConfirm = true;
			// we are in upgrade mode
			upgradeMode = true;
			// don't show the passcode
			showPasscode = false;
			break;
		}

		// Fields are hidden only after the switch, so the flags set by every mode decide the final
		// layout.
		if (!showConnectId) {
			connectIdField.setVisibility(View.GONE);
		}

		if (!showConnectIdConfirm) {
			connectIdConfirmField.setVisibility(View.GONE);
			// When the confirmation field is hidden but the passcode is shown, focus jumps from
			// the id field straight to the passcode. For example, Sync shows the id and passcode
			// but hides the confirmation.
			if (showPasscode) {
				// don't prompt them for the connect id, direct them to the
				// passcode field
				connectIdField.setNextFocusDownId(R.id.passcode);
				connectIdField.setNextFocusRightId(R.id.passcode);
			}
		}

		// Only Upgrade clears showPasscode, removing the prompt and both passcode fields.
		if (!showPasscode) {
			passcodePrompt.setVisibility(View.GONE);
			passcodeField.setVisibility(View.GONE);
			confirmPasscodeField.setVisibility(View.GONE);

		}

		// In confirm mode, typing and the editor action are watched on both fields. Otherwise the
		// IME Go action submits from the single field and the confirmation field is hidden,
		// including in Upgrade.
		if (confirmMode) {
			// the passcode has to be entered twice
			passcodeField.addTextChangedListener(new PasscodeTextWatcher(this));
			confirmPasscodeField
					.setOnEditorActionListener(new PasscodeEditorActionListener(
							this));
		} else {
			// a single passcode entry is enough
			passcodeField.setImeOptions(EditorInfo.IME_ACTION_GO);
			passcodeField.setOnEditorActionListener(new ConfirmEditorActionListener(this));
			confirmPasscodeField.setVisibility(View.GONE);
		}

		// The same submit and cancel listeners serve every mode; in PasscodeLock, the cancel
		// button is present but invisible.
		positiveButton.setText(R.string.passcode_dialog_positive);
		positiveButton.setOnClickListener(new PasscodeSubmitListener(this));

		negativeButton.setText(android.R.string.cancel);
		negativeButton.setOnClickListener(new PasscodeCancelListener(this));
	}
}
