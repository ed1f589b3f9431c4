/*
 * On click, dismisses the dialog before handleRestoreResult. BackupClickListener makes that same
 * call directly when the card store is empty.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;

    class LogoutDialogListener implements DialogInterface.OnClickListener {
        final SettingsActivity activity;

        LogoutDialogListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.handleRestoreResult();
        }
    }
