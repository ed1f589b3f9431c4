/*
 * Cancels the dialog on any button. Unlike dismiss, cancel also runs the dialog's cancel listener.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;

    class CancelDialogListener implements DialogInterface.OnClickListener {
        final SettingsActivity activity;

        CancelDialogListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Cancel
            dialog.cancel();
        }
    }
