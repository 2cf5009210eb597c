package com.android.tcplugins.FileSystem;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * Fetches the token after a sign-in, off the main thread, and hands it over through
 * PluginService.authToken ("" when there is none). A token that needs consent first starts the
 * consent screen.
 */
class AuthTokenFetcher implements Runnable {
    final LoginActivity activity;
    AuthTokenFetcher (LoginActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void run() {
        try {
            // The token is requested for the full Drive scope.
            activity.pluginService.authToken = GoogleAuthUtil.getToken(activity, PluginService.account, "oauth2:https://www.googleapis.com/auth/drive");
        } catch (UserRecoverableAuthException e) {
            // A consent case stores the intent and retries the login without finishing.
            activity.pluginService.consentIntent = e.getIntent();
            activity.retryLogin();
            return;
        } catch (Exception e) {
            // Any other failure leaves an empty token.
            activity.pluginService.authToken = "";
        }
        activity.clearErrorAndFinish();
    }
}
