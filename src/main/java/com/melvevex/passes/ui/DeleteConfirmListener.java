/*
 * Forwards a click on any button of the delete confirmation dialog to the action callback of the
 * alert fragment it was built with.
 */
package com.melvevex.passes.ui;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{

    final
    DeletePassAlertFragment alertFragment;

    DeleteConfirmListener(DeletePassAlertFragment alertFragment) {
        this.alertFragment = alertFragment;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        alertFragment.callback.onAction();
    }
}
