package com.android.tcplugins.FileSystem;

import android.preference.EditTextPreference;
import android.preference.Preference;

class ConvertTypesToggleListener implements Preference.OnPreferenceChangeListener {
    final MainPreferenceActivity activity;
    ConvertTypesToggleListener (MainPreferenceActivity activity)
    {
        this.activity = activity; 
    }
	public boolean onPreferenceChange(Preference p, Object newValue) {
    // The preference does not hold newValue yet at this point, so newValue is read.
    EditTextPreference e = (EditTextPreference)activity.findPreference("convertTypes");
    // The type list is editable only while the checkbox is checked.
    e.setEnabled((Boolean)newValue);
    return true;
  }
}
