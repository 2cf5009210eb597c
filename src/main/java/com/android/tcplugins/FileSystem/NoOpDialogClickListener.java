/*
 * Dialog button listener that does nothing, for buttons whose only effect should be letting the
 * dialog close.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final MainPreferenceActivity activity;
    NoOpDialogClickListener (MainPreferenceActivity activity)
    {
        this.activity = activity; 
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
