package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

/**
 * Closing the Play services error dialog in any way ends the login.
 */
class ErrorDialogDismissListener implements DialogInterface.OnDismissListener {
    final LoginActivity activity;
    ErrorDialogDismissListener (LoginActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs however the dialog closes, including after a cancel.
        activity.clearErrorAndFinish();
    }
}
