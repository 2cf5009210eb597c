/*
 * Inherits all behavior from FormatChangeListener, adding only a constructor.
 */
package com.android.tcplugins.FileSystem;

class DrawingChangeListener extends FormatChangeListener {
    DrawingChangeListener (MainPreferenceActivity activity)
    {
        super(activity);
    }
}
