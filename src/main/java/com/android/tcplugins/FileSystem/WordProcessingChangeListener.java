/*
 * Inherits all behaviour from FormatChangeListener for the given preference activity, adding
 * nothing.
 */
package com.android.tcplugins.FileSystem;

class WordProcessingChangeListener extends FormatChangeListener {
    WordProcessingChangeListener (MainPreferenceActivity activity)
    {
        super(activity);
    }
}
