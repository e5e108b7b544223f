/*
 * Covers ASAAManager's web verification flow around Main. openUrl opens a Custom Tab in a provider
 * when one is installed and a plain browser otherwise. Redirects delivered to Main become JSON for
 * Unity's OnResultFromNative. Returning to Main with no redirect reports a close after a delay,
 * and Main's stop and start unbind and rebind the Custom Tabs service.
 */
package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;

import com.branozo.onesdk.ASAAManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;

/** The web verification page opened from Unity, and its redirect handed back to Unity. */
@RunWith(RobolectricTestRunner.class)
public class WebVerificationTest {
    private static final String URL = "https://example.com/verify?id=7";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> controller;

    @Before
    public void started() {
        controller = Hosts.launch(new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** A browser that offers Custom Tabs; its service answers binds as a device's would, with a binder. */
    private void installCustomTabsBrowser() {
        String action = "android.support.customtabs.action.CustomTabsService";
        ComponentName service = new ComponentName("com.example.browser", "com.example.browser.TabsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        // The bind intent names the package, as CustomTabsClient's bind does, so only binds aimed
        // at this browser resolve, and they receive a bare binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage("com.example.browser"), service, new Binder());
    }

    private void redirect(String uri) {
        // newIntent hands the link to the running Main, as a redirect from the browser would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private void backFromBrowser() {
        // Pause and stop as the tab covers Main, then restart through resume as the user comes
        // back.
        controller.pause().stop().restart().start().resume();
    }

    @Test
    public void customTabOpensInProvider() {
        installCustomTabsBrowser();
        ASAAManager.getInstance(controller.get()).openUrl(URL);
        Intent tab = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(URL, tab.getDataString());
        assertEquals("com.example.browser", tab.getPackage());

        // Lets the bind complete so the second open goes through a connected client; the tab still
        // targets the same package.
        shadowOf(Looper.getMainLooper()).idle();
        ASAAManager.getInstance(controller.get()).openUrl(URL);
        assertEquals("com.example.browser", shadowOf(controller.get()).getNextStartedActivity().getPackage());
    }

    @Test
    public void withoutProviderBrowserOpens() {
        // An empty url opens nothing.
        ASAAManager.Instance().openUrl("");
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        ASAAManager.Instance().openUrl(URL);
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(URL, browser.getDataString());
        // No package is pinned, so the system picks any browser.
        assertNull(browser.getPackage());
    }

    @Test
    public void redirectsReachUnity() throws Exception {
        String uri = "flambe://vpc-complete?sessionId=s9&verificationId=v3&status=PASS";
        redirect(uri);
        redirect("flambe://verification-complete?result=DONE");
        // Only the flambe scheme with host vpc-complete or verification-complete reaches Unity, so
        // this https link and the unknown flambe host below are ignored.
        redirect("https://vpc-complete?status=PASS");
        redirect("flambe://elsewhere?status=PASS");

        List<JSONObject> results = Hosts.unityResults();
        assertEquals(2, results.size());
        assertEquals("PASS", results.get(0).getString("status"));
        assertEquals("s9", results.get(0).getString("sessionId"));
        assertEquals("v3", results.get(0).getString("verificationId"));
        // msg carries the whole redirect uri, query included.
        assertEquals(uri, results.get(0).getString("msg"));
        assertEquals("DONE", results.get(1).getString("status"));
    }

    @Test
    public void returningWithoutRedirectReportsClose() throws Exception {
        ASAAManager.Instance().openUrl(URL);
        backFromBrowser();
        // The close report is delayed, and one second of looper time is enough for it to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("CustomTab Close", Hosts.unityResults().get(0).getString("msg"));

        ASAAManager.Instance().openUrl(URL);
        backFromBrowser();
        redirect("flambe://vpc-complete?sessionId=s2&status=PASS");
        // A redirect after returning cancels the pending close, so after two more seconds only the
        // PASS result follows the first close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, Hosts.unityResults().size());
        assertEquals("PASS", Hosts.unityResults().get(1).getString("status"));
    }

    @Test
    public void startAndStopBindCustomTabsService() {
        installCustomTabsBrowser();
        ASAAManager.Instance().openUrl(URL);
        ShadowApplication shadowApp = shadowOf(app);
        // With a provider installed, opening a url leaves exactly one connection bound.
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(0, shadowApp.getBoundServiceConnections().size());
        // Stopping Main unbinds that connection.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        controller.restart().start();
        // Starting again rebinds it.
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
    }
}
