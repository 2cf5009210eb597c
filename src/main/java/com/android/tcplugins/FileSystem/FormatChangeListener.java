package com.android.tcplugins.FileSystem;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows the chosen export format as summary and tells the app through the result that the
 * listings must be reloaded, since they hold the export links of the old format.
 */
class FormatChangeListener implements Preference.OnPreferenceChangeListener {
    final MainPreferenceActivity activity;
    FormatChangeListener (MainPreferenceActivity activity)
    {
        this.activity = activity;
    }
    public boolean onPreferenceChange(Preference p, Object newValue) {
        ListPreference list = (ListPreference)p;
        // A value missing from the list gives -1 and leaves the summary unchanged. The change is
        // still flagged.
        int index = list.findIndexOfValue((String)newValue);
        if (index >= 0)
            list.setSummary(list.getEntries()[index]);
        activity.changed = true;
        activity.reloadRequired = true;
        // The screen closes on the first change.
        activity.finishWithResult();
        // Returning true stores the new value.
        return true;
    }
}
