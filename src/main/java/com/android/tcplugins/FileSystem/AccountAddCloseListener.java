/*
 * Finishes the held AccountAddActivity when the view this listener is attached to is clicked,
 * which closes that screen.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class AccountAddCloseListener implements View.OnClickListener {
    final AccountAddActivity activity;
    AccountAddCloseListener (AccountAddActivity activity)
    {
        this.activity = activity; 
    }
    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
