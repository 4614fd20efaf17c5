// Stands in for Google Play services' GoogleSignInApi (play-services-auth is not on the class
// path). There is no Google account service here: nobody is signed in unless a test's own call
// setTestAccount(...) gives the account that the sign-in screen would return. The caller starts
// getSignInIntent() for a result; the result data (any non-null intent, as the sign-in screen
// always returns one) is read by getSignInResultFromIntent: the test account, else cancelled.
// signOut (through a connected client) and revokeAccess forget the account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Google Play services declares GoogleSignInApi as an interface; this stub is a concrete class
 * whose only account is the static one a test sets.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static GoogleSignInAccount account;

    /** Test hook: the account the next sign-in returns; null: nobody can sign in (the default). */
    public static synchronized void setTestAccount(GoogleSignInAccount testAccount) {
        account = testAccount;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        // The intent is bound to the calling app's own package rather than to Google Play
        // services, so it resolves only to an activity the app itself declares for ACTION_SIGN_IN.
        return new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        synchronized (GoogleSignInApi.class) {
            if (data == null || account == null) {
                return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            }
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        setTestAccount(null);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        setTestAccount(null);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
