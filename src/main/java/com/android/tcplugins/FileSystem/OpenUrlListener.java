/*
 * Opens a fixed URL through an ACTION_VIEW intent. It works both as a dialog button listener and
 * as a view click listener, and both onClick overloads hand off to open.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a web page from a dialog button or a view.
 */
class OpenUrlListener implements DialogInterface.OnClickListener, View.OnClickListener {
    final Activity activity;
    final String url;
    OpenUrlListener (Activity activity, String url)
    {
        this.activity = activity;
        this.url = url;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        open();
    }
    @Override
    public void onClick(View v) {
        open();
    }
    void open() {
        // Any failure to start the intent, such as no app handling the URL, is swallowed, so a
        // click never ends the screen.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }
}
