/*
 * A FormatChangeListener bound to the preference activity, defining nothing beyond its base class.
 */
package com.android.tcplugins.FileSystem;

class SpreadsheetChangeListener extends FormatChangeListener {
    SpreadsheetChangeListener (MainPreferenceActivity activity)
    {
        super(activity);
    }
}
