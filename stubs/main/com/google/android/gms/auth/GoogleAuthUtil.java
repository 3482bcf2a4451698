// Stand-in for Google Play services' GoogleAuthUtil: gives the OAuth token that AccountManager holds for a Google account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Blocks, so it may not run on the main thread. The token is the auth token of type scope that AccountManager
     * holds for the "com.google" account of that name; with none, the user has yet to grant the scope, through an
     * intent whose extras name the account and the scope.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getToken blocks and may not be called on the main thread");
        }
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                String token;
                try {
                    token = manager.blockingGetAuthToken(account, scope, false);
                } catch (OperationCanceledException e) {
                    throw new GoogleAuthException(e.toString());
                } catch (AuthenticatorException e) {
                    throw new GoogleAuthException(e.toString());
                }
                if (token == null) {
                    // The intent's action and extras are this stub's own; in Play services the
                    // intent opens Play services' own consent screen.
                    throw new UserRecoverableAuthException(accountName + " has not granted " + scope, new Intent("com.google.android.gms.auth.GRANT")
                            .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope));
                }
                return token;
            }
        }
        throw new GoogleAuthException("no Google account " + accountName);
    }
}
