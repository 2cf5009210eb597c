/*
 * An OpenUrlListener pinned to the terms-of-service web page, used from the preference activity.
 */
package com.android.tcplugins.FileSystem;

class TermsOfServiceListener extends OpenUrlListener {
    TermsOfServiceListener (MainPreferenceActivity activity)
    {
        super(activity, "https://www.google.com/drive/terms-of-service/");
    }
}
