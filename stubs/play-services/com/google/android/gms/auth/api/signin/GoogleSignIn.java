// Stand-in for Google Play services' sign-in entry point: the sign-in succeeds whenever the
// sign-in screen returned data.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task getSignedInAccountFromIntent(Intent data) {
        // Unlike Play services, any non-null data succeeds.
        return new Task(data != null);
    }
}
