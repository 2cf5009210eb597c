/*
 * Hands the Apache License 2.0 address to OpenUrlListener for the preferences activity.
 */
package com.android.tcplugins.FileSystem;

class ApacheLicenseListener extends OpenUrlListener {
    ApacheLicenseListener (MainPreferenceActivity activity)
    {
        super(activity, "https://www.apache.org/licenses/LICENSE-2.0");
    }
}
