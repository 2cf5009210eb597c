// Stand-in for Google Play services' GoogleAuthUtil, which no registry here serves: it hands out
// a token for a Google account on the device and forgets it when it is cleared. A token is the
// account's name, '/' and a random part, so that the Drive stand-in knows whose drive it opens.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException {
        // Unlike Play services, this stub never throws UserRecoverableAuthException, even where
        // consent would be needed.
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")).contains(account))
            throw new IOException("No Google account " + account.name + " on this device");
        return tokens.computeIfAbsent(account.name + " " + scope, key -> account.name + "/" + UUID.randomUUID());
    }

    /** Clears a token from the cache, so that the next getToken gives a new one. */
    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
