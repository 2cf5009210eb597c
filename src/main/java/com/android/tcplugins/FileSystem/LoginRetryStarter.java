package com.android.tcplugins.FileSystem;

/**
 * Starts the consent screen kept in PluginService.consentIntent; its token comes back to
 * LoginActivity.onActivityResult with REQUEST_AUTH_TOKEN.
 */
class LoginRetryStarter implements Runnable {
    final LoginActivity activity;
    LoginRetryStarter (LoginActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void run() {
        // The request code lets onActivityResult tell this consent result apart from the sign-in
        // result.
        activity.startActivityForResult(activity.pluginService.consentIntent, LoginActivity.REQUEST_AUTH_TOKEN);
    }
}
