/*
 * Runs MFInstallReferrerClient against the install referrer library, with Robolectric's package
 * manager standing in for the device. Without the Play Store the callback gets code 2 and an empty
 * referrer. With a Play Store service registered that answers referrer requests, the callback gets
 * code 0 and the referrer, and the connection is unbound afterwards.
 */
package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.branozo.onesdk.MFInstallReferrerClient;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The install referrer through the real client library. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private static final String REFERRER = "utm_source=google-play&utm_medium=organic";
    private final List<List<Object>> calls = new ArrayList<>();

    private void start() {
        new MFInstallReferrerClient(Hosts.start(), (code, referrer) -> calls.add(Arrays.asList(code, referrer))).start();
    }

    @Test
    public void noPlayStoreIsNotSupported() throws Exception {
        start();
        Hosts.idleUntil(() -> !calls.isEmpty());
        assertEquals(Arrays.asList(Arrays.asList(2, "")), calls);
    }

    @Test
    public void playStoreGivesReferrerOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs the Play Store package so the library finds something to bind to.
        Hosts.install("com.android.vending", 90000000L);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        // The service has to be registered, with an intent filter for the bind action, for the
        // library's bind to resolve.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        // Binds with this intent receive the stub, whose c answers every request with a bundle
        // holding the referrer.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service),
                service, new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", REFERRER);
                        return details;
                    }
                });

        start();
        Hosts.idleUntil(() -> !calls.isEmpty());
        assertEquals(Arrays.asList(Arrays.asList(0, REFERRER)), calls);
        // One unbound connection shows that the client closed the service after its single result.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
