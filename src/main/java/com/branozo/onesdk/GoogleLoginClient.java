/*
 * Signs the user in with Google, asking for the email address, and reports the outcome through the
 * callback given at construction. login either reports a cached account straight away or starts
 * the Google sign-in activity. The host activity must forward its result to onActivityResult,
 * which unpacks the returned account and reports success with id, name and email, or failure with
 * an error message. logout signs out and only logs when it completes.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

//Single Sign-On
public class GoogleLoginClient {
    /**
     * Static handle to the most recently constructed client, replaced by each new construction.
     */
    public static GoogleLoginClient INSTANCE;
    private final Activity activity;
    /**
     * Request code that tags the sign-in launch, so onActivityResult handles only results this
     * class started.
     */
    private static final int RC_SIGN_IN = 9001;
    private final GoogleSignInClient signInClient;
    private final IUnityGoogleSignIn signInListener;

    public GoogleLoginClient(final Activity activity, final IUnityGoogleSignIn callback){
        this.signInListener = callback;
        this.activity = activity;
        this.signInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail().build());
        INSTANCE = this;
    }

    /**
     * Must be called from the host activity's onActivityResult; results carrying any other request
     * code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public void  login(){
        // A cached account lets an already signed-in user skip the sign-in screen; on this path
        // name and email are passed unchanged and the last argument is the account's string form.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account != null){
            this.signInListener.OnSignInCallback(true, account.getId(), account.getDisplayName(), account.getEmail(), account.toString());
        }
        else {
            Intent signInIntent = signInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    public void logout(){
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.i("GoogleLoginClient", "Logout complete.");
            }
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in did not succeed, which is reported as a
            // failure with empty id, name and email.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            signInListener.OnSignInCallback(true, account.getId(),
                    strValue(account.getDisplayName()), strValue(account.getEmail()), "");
        } catch (ApiException e) {
            String error = String.format(Locale.US, "Failed: %s", e.getMessage());
            signInListener.OnSignInCallback(false, "", "", "", error);
        }
    }

    /**
     * Maps null or empty to "", so the callback never receives null for name or email.
     */
    private String strValue(String str){
        return TextUtils.isEmpty(str) ? "" : str;
    }
}
