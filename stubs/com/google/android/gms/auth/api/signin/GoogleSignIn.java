// Stand-in for Google sign-in: the account screen's result intent carries the chosen account in
// the EXTRA_* extras; without them the user backed out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static final String EXTRA_ID = "googleSignInAccount.id";
    public static final String EXTRA_NAME = "googleSignInAccount.displayName";
    public static final String EXTRA_EMAIL = "googleSignInAccount.email";
    static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Kept only in memory, so after a restart getLastSignedInAccount gives null, unlike the real
     * one, which keeps the signed-in account across restarts.
     */
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL));
        return Tasks.forResult(lastAccount);
    }
}
