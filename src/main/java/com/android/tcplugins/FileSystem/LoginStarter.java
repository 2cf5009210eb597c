package com.android.tcplugins.FileSystem;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Starts the Google sign-in for the account in PluginService.account; the result comes back to
 * LoginActivity.onActivityResult with REQUEST_SIGN_IN.
 */
class LoginStarter implements Runnable {
    final LoginActivity activity;
    LoginStarter (LoginActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void run() {
        // PluginService.account must be set here; its name ties the sign-in to that one account.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .setAccountName(PluginService.account.name).build();
        // Replaces any earlier client on the activity before the sign-in intent is taken from it.
        activity.signInClient = GoogleSignIn.getClient(activity, options);
        activity.startActivityForResult(activity.signInClient.getSignInIntent(), LoginActivity.REQUEST_SIGN_IN);
    }
}
