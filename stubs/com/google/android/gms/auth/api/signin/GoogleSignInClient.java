// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in intent's result is read by
// GoogleSignIn.getSignedInAccountFromIntent; silent sign-in and sign-out act on this machine's account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }

    /** A fresh id token for the signed-in account; SIGN_IN_REQUIRED (4) when none. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.refresh();
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(4)));
        }
        return Tasks.forResult(account);
    }
}
