/*
 * Finishes the held PermissionRequestActivity when the attached view is clicked, which closes the
 * permission request screen.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class PermissionCloseListener implements View.OnClickListener {
    final PermissionRequestActivity activity;
    PermissionCloseListener (PermissionRequestActivity activity)
    {
        this.activity = activity; 
    }
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
