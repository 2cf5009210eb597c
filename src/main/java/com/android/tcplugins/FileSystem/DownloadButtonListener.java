package com.android.tcplugins.FileSystem;

/**
 * Opens the store page of the file manager that hosts this plugin.
 */
class DownloadButtonListener extends OpenUrlListener {
    DownloadButtonListener (LoadingActivity activity)
    {
        // The market: scheme hands the page to the store app.
        super(activity, "market://details?id=" + LoadingActivity.TOTAL_COMMANDER_PACKAGE);
    }
}
