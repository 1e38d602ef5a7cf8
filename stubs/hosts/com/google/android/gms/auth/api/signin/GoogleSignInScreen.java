// Stand-in for Google's sign-in screen, which is not on this machine: the result Intent that the
// screen hands back once an account has signed in, built with play-services-auth's own classes. A
// cancelled screen hands back nothing.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInScreen {
    private GoogleSignInScreen() {
    }

    public static Intent signedIn(String email) {
        // The account carries only the email here, with no ID token or server auth code.
        return new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(email, "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
