/*
 * Shows a preference's newly entered text as its summary and returns true so the value is saved.
 * The new value must be a String.
 */
package com.android.tcplugins.FileSystem;

import android.preference.Preference;

class SummaryUpdateListener implements Preference.OnPreferenceChangeListener {
    final MainPreferenceActivity activity;
    SummaryUpdateListener (MainPreferenceActivity activity)
    {
        this.activity = activity; 
    }
    public boolean onPreferenceChange(Preference p, Object newValue) {
       p.setSummary((String) newValue);
       return true;
     }
}
