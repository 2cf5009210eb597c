package com.android.tcplugins.FileSystem;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

class ConvertTypesToggleListener implements Preference.OnPreferenceChangeListener {
    final MainPreferenceActivity activity;
    ConvertTypesToggleListener (MainPreferenceActivity activity)
    {
        this.activity = activity; 
    }
	public boolean onPreferenceChange(Preference p, Object newValue) {
    // The box state is read from the preference, which may not yet reflect newValue at this point.
    CheckBoxPreference cb = (CheckBoxPreference)p;
    EditTextPreference e = (EditTextPreference)activity.findPreference("convertTypes");
    // The type list is editable only while the checkbox is unchecked.
    e.setEnabled(!cb.isChecked());
    return true;
  }
}
