/*
 * Opens URLs in a Custom Tabs provider and keeps one bound connection to that provider's service.
 * The static openCustomTab asks ASAAManager for the provider package, pins the intent to it and
 * reports false so the caller can choose another way. The instance methods share three fields: a
 * bind stores the connection, the connected callback stores the client, and getSession lazily
 * makes a session from that client. Call bindCustomTabsService before getSession can return
 * non-null, and call unbindCustomTabsService to reset all three fields so a later bind can run.
 */
package com.branozo.onesdk;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * Keeps the connection to the Custom Tabs service and opens tabs in its provider.
 */
public class CustomTabActivityHelper {
    /**
     * Holds the connection from the latest bind the platform accepted, until unbind; it also stops
     * a second bind, since only one reference is kept for unbind to release.
     */
    private CustomTabsServiceConnection mConnection;
    /**
     * Set only by the connected callback, so it stays null between a bind and the service actually
     * connecting.
     */
    private CustomTabsClient mClient;
    private CustomTabsSession mCustomTabsSession;

    /**
     * Returns false when no provider exists or it cannot show the uri.
     */
    public static boolean openCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri uri) {
        String packageName = ASAAManager.getPackageNameToUse(context);
        if (packageName == null) {
            return false;
        }
        // Pinning the package makes the tab open in the provider that offers Custom Tabs instead
        // of whatever handler the system would resolve for the uri.
        customTabsIntent.intent.setPackage(packageName);
        try {
            customTabsIntent.launchUrl(context, uri);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public void bindCustomTabsService(Context context) {
        // A bind is already in place or pending, even after a disconnect, until unbind clears the
        // field.
        if (mConnection != null) {
            return;
        }
        String packageName = ASAAManager.getPackageNameToUse(context);
        if (packageName == null) {
            return;
        }
        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mClient = client;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the client and session are dropped; mConnection stays set, so bind remains
                // a no-op until unbind runs.
                mClient = null;
                mCustomTabsSession = null;
            }
        };
        // A false return means the bind never started; clearing the field lets a later call retry
        // and keeps unbind from releasing a connection that was never bound.
        if (!CustomTabsClient.bindCustomTabsService(context, packageName, mConnection)) {
            mConnection = null;
        }
    }

    public void unbindCustomTabsService(Context context) {
        if (mConnection == null) {
            return;
        }
        // After unbinding, all three fields are cleared, so getSession returns null and
        // bindCustomTabsService can bind again.
        context.unbindService(mConnection);
        mConnection = null;
        mClient = null;
        mCustomTabsSession = null;
    }

    /**
     * Null until the service is connected.
     */
    public CustomTabsSession getSession() {
        // A missing client also drops any cached session, so a session from a lost connection is
        // never handed out.
        if (mClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            // Created with no callback on the first request after connecting, then reused until a
            // disconnect or an unbind clears it.
            mCustomTabsSession = mClient.newSession(null);
        }
        return mCustomTabsSession;
    }
}
