// Stand-in for Google Play services' security provider update: the platform's provider is used as
// it is.
package com.google.android.gms.security;

import android.content.Context;

public final class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context) {
    }
}
