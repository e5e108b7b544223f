/*
 * Launches Main with a verification deep link and takes it through its lifecycle. The manifest
 * must route the link to Main, and launching must connect billing, fill the FCM token and pass the
 * link's query to Unity exactly once. Destroying the activity must leave the billing connection
 * closed.
 */
package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.branozo.onesdk.MFBillingClient;
import com.branozo.onesdk.Platform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The program's start: Main launched from the manifest and taken through its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void launchRunsLifecycle() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("flambe://vpc-complete?sessionId=s1&status=OK"));
        // Resolving through the package manager checks the manifest's intent filter, not just the
        // class name.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(Main.class.getName(), target.activityInfo.name);

        ActivityController<Main> controller = Hosts.launch(intent).setup();
        BillingClient store = (BillingClient) Hosts.field(MFBillingClient.getInstance(controller.get()), "billingClient");
        // Billing connects asynchronously, so the looper is pumped until the client reports ready.
        Hosts.idleUntil(store::isReady);

        assertTrue(store.isReady());
        assertFalse(Platform.FCM_TOKEN.isEmpty());
        List<JSONObject> unity = Hosts.unityResults();
        assertEquals(1, unity.size());
        JSONObject result = unity.get(0);
        assertEquals("OK", result.getString("status"));
        assertEquals("s1", result.getString("sessionId"));

        // Main reaches destroy through pause and stop, as Android orders it, and billing must be
        // CLOSED afterwards.
        controller.pause().stop().destroy();
        assertEquals(BillingClient.ConnectionState.CLOSED, store.getConnectionState());
    }
}
