/*
 * Holds one process-wide BillingClient, obtained from MFBillingClient for an activity, whose
 * lifecycle the host activity drives through getClient.
 */
package com.branozo.onesdk;

import android.app.Activity;

public class BillingManager {

    private final Activity activity;
    private final BillingClient client;

    private static volatile BillingManager INSTANCE = null;

    private BillingManager(Activity activity) {
        this.activity = activity;
        client = MFBillingClient.getInstance(activity);
    }

    /**
     * Uses double-checked locking on the volatile field; the activity from the first call is kept.
     */
    public static BillingManager getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (BillingManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingManager(activity);
                }
            }
        }
        return INSTANCE;
    }

    public BillingClient getClient() {
        return this.client;
    }
}
