/*
 * A FormatChangeListener for the preference activity that adds no behaviour of its own.
 */
package com.android.tcplugins.FileSystem;

class PresentationChangeListener extends FormatChangeListener {
    PresentationChangeListener (MainPreferenceActivity activity)
    {
        super(activity);
    }
}
