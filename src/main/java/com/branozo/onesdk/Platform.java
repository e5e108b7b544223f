/*
 * Keeps device identifiers in public static fields for Unity to read, and fills the advertising id
 * from a background thread that any caller can start.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Device values that Unity reads from static fields.
 */
public class Platform {
    private static final String TAG = "Platform";

    public static String FCM_TOKEN = "";
    /**
     * Declared volatile because the worker thread writes it while other threads read or poll it;
     * it stays the empty string until a read succeeds.
     */
    public static volatile String GOOGLE_ADID = "";

    /**
     * The advertising id may not be read on the main thread, so a worker thread fetches it.
     * Without Play services the field stays empty.
     */
    public static void StartGoogleAdidRetrive(final Activity activity) {
        new Thread(() -> {
            try {
                GOOGLE_ADID = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext()).getId();
            } catch (Exception e) {
                Log.w(TAG, "Advertising id unavailable: " + e.getMessage());
            }
        }).start();
    }
}
