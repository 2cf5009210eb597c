package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

/**
 * Cancelling the Play services error dialog ends the login.
 */
class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {
    final LoginActivity activity;
    ErrorDialogCancelListener (LoginActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled dialog is also dismissed, so with both listeners set this runs before the
        // dismiss listener.
        activity.clearErrorAndFinish();
    }
}
