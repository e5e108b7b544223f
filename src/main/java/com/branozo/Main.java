/*
 * Unity host activity that ties the game's native services to the Android lifecycle. onCreate
 * initialises Firebase, creates the billing client, starts advertising-id retrieval, requests the
 * FCM token and hands the launch intent to ASAAManager. Later callbacks forward resume, destroy,
 * start, stop, new intents and activity results to the billing client, to ASAAManager and to the
 * Google login client.
 */
package com.branozo;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.branozo.onesdk.ASAAManager;
import com.branozo.onesdk.BillingManager;
import com.branozo.onesdk.GoogleLoginClient;
import com.branozo.onesdk.Platform;
import com.unity3d.player.UnityPlayerActivity;

public class Main extends UnityPlayerActivity {

    private String TAG = Main.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Exceptions are swallowed here so that the billing, ad-id and deep-link setup below
            // still runs.
            FirebaseApp.initializeApp(this);
        } catch (Exception e) {
        }
        BillingManager.getInstance(this).getClient().create();
        Platform.StartGoogleAdidRetrive(this);
        try {
            // The token arrives in a later callback, so Platform.FCM_TOKEN stays unset until the
            // task completes and is not set at all when it fails.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    Platform.FCM_TOKEN = task.getResult();
                }
            });
        } catch (Exception e) {
        }
        // Passing the launch intent means a deep link that started the app is handled the same way
        // as one arriving later through onNewIntent.
        ASAAManager.getInstance(this).onCreate(getIntent());
    }


    @Override
    protected void onResume() {
        super.onResume();
        BillingManager.getInstance(this).getClient().resume();
        ASAAManager.getInstance(this).onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only when a login client instance exists; otherwise only the
        // superclass sees them.
        if (GoogleLoginClient.INSTANCE != null) {
            GoogleLoginClient.INSTANCE.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The billing client is torn down before super.onDestroy runs.
        BillingManager.getInstance(this).getClient().destroy();
        // The Unity player's child views are removed first only on API level 25 and below; a
        // failure there is ignored so destruction continues.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            try {
                mUnityPlayer.removeAllViews();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ASAAManager.getInstance(this).onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onStop rebind and unbind the Custom Tabs service, once a tab helper exists.
        ASAAManager.getInstance(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ASAAManager.getInstance(this).onStop();
    }
}
