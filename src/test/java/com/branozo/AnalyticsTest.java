/*
 * Calls FirebaseUtil the way Unity does and reads what the Firebase test services log under the
 * FirebaseAnalytics and FirebaseCrashlytics tags. It also checks the advertising id fetch that
 * Main starts at launch, first without and then with the Play services package present.
 */
package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.branozo.onesdk.Platform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Analytics and crash reports as Unity calls FirebaseUtil, and the advertising id. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Activity main;

    @Before
    public void started() {
        main = Hosts.start();
    }

    /**
     * Returns the last line logged under FirebaseAnalytics and throws if nothing was logged, which
     * fails the test.
     */
    private String lastEvent() {
        List<String> lines = Hosts.logs("FirebaseAnalytics");
        return lines.get(lines.size() - 1);
    }

    @Test
    public void eventValuesAreTyped() {
        // String values are typed on the way into the bundle: "7" becomes an int, "2.5" a double,
        // "3000000000", too large for an int, shows as 3.0E9, "x" stays text, and the empty value
        // is left out.
        FirebaseUtil.logEvent("match_end",
                "{\"lv\":\"7\",\"score\":\"2.5\",\"big\":\"3000000000\",\"mode\":\"x\",\"empty\":\"\"}");
        String event = lastEvent();
        assertTrue(event.startsWith("logEvent match_end Bundle[{"));
        for (String value : Arrays.asList("lv=7,", "score=2.5", "big=3.0E9", "mode=x")) {
            assertTrue(event, event.contains(value));
        }
        assertFalse(event.contains("empty"));
    }

    @Test
    public void malformedValuesDropEventAndNullLogsEmpty() {
        // Unparseable JSON drops the whole event, so nothing is logged, while a null value string
        // still logs the event with an empty bundle.
        FirebaseUtil.logEvent("broken", "{\"lv\":");
        assertTrue(Hosts.logs("FirebaseAnalytics").isEmpty());
        FirebaseUtil.logEvent("plain", null);
        assertEquals("logEvent plain Bundle[{}]", lastEvent());
    }

    @Test
    public void levelUpAndAdRevenueEvents() {
        FirebaseUtil.logLevelUpEvent(12);
        assertEquals("logEvent level_up Bundle[{level=12}]", lastEvent());
        // The revenue event carries a fixed USD currency and stores the value as a double, so 1500
        // shows as 1500.0.
        FirebaseUtil.logAdEarnedEvent(1500, "admob", 0.42);
        String event = lastEvent();
        assertTrue(event.startsWith("logEvent Ad_Impression_Revenue "));
        for (String value : Arrays.asList("currency=USD", "adNetwork=admob", "value=1500.0", "adLTV=0.42")) {
            assertTrue(event, event.contains(value));
        }
    }

    @Test
    public void userAndCrashReportCalls() {
        FirebaseUtil.setUserId("u42");
        FirebaseUtil.setUserProperty("tier", "gold");
        FirebaseUtil.crashlyticsLog("hello");
        FirebaseUtil.crashlyticsSetKeyValue("stage", "3");
        FirebaseUtil.recordException("boom");
        // The user id goes to both services and the property only to analytics; recordException
        // wraps the message in a plain Throwable.
        assertEquals(Arrays.asList("setUserId u42", "setUserProperty tier=gold"), Hosts.logs("FirebaseAnalytics"));
        assertEquals(Arrays.asList("setUserId u42", "log hello", "setCustomKey stage=3",
                "recordException java.lang.Throwable: boom"), Hosts.logs("FirebaseCrashlytics"));
    }

    @Test
    public void advertisingIdNeedsPlayServices() throws Exception {
        // With no Play services installed, the fetch Main started logs exactly one warning and
        // leaves the id empty.
        Hosts.idleUntil(() -> !Hosts.logs("Platform").isEmpty());
        assertEquals(1, Hosts.logs("Platform").size());
        assertEquals("", Platform.GOOGLE_ADID);

        // Once the gms package is installed, a new fetch fills the id; the loop waits because the
        // value is written from a worker thread.
        Hosts.install("com.google.android.gms", 1);
        Platform.StartGoogleAdidRetrive(main);
        Hosts.idleUntil(() -> !Platform.GOOGLE_ADID.isEmpty());
        assertFalse(Platform.GOOGLE_ADID.isEmpty());
    }
}
