/*
 * launch clears the static singletons and shared state by reflection, then builds Main with the
 * given intent; start also runs the activity through setup. The other helpers read results back:
 * idleUntil pumps the main looper while worker threads finish, logs and unityResults read what
 * ShadowLog captured, and field reads private state. Tests call launch or start before touching
 * any singleton.
 */
package com.branozo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.branozo.onesdk.ASAAManager;
import com.branozo.onesdk.BillingManager;
import com.branozo.onesdk.GoogleAgeManager;
import com.branozo.onesdk.MFBillingClient;
import com.branozo.onesdk.Platform;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the process that Unity and Android give the app: each test starts Main in a fresh process,
 * so the singletons that a real process keeps for its life are cleared first.
 */
final class Hosts {
    private Hosts() {
    }

    static ActivityController<Main> launch(Intent intent) {
        // The names must match the singletons' private fields; after a rename this fails with an
        // AssertionError instead of leaving stale state behind.
        clear(ASAAManager.class, "s_instance");
        clear(BillingManager.class, "INSTANCE");
        clear(MFBillingClient.class, "INSTANCE");
        clear(GoogleAgeManager.class, "_instance");
        clear(FirebaseUtil.class, "analytics");
        ((Map<?, ?>) read(MFBillingClient.class, null, "productMap")).clear();
        // Set back to the empty strings that tests check for, because these are plain statics that
        // no singleton reset covers.
        Platform.FCM_TOKEN = "";
        Platform.GOOGLE_ADID = "";
        return Robolectric.buildActivity(Main.class, intent);
    }

    static Main start() {
        // Robolectric's setup takes the activity through create, start, post-create and resume.
        return launch(new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    static void install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        // Registers the package with the shadow package manager so lookups by package name find
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds, giving worker threads up to ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a sleep of up to 50 ms give about ten seconds; when time runs out the
        // loop just ends, and the caller's assertion reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Skips the sleep when idling alone met the condition.
            if (!condition.getAsBoolean()) {
                Thread.sleep(50);
            }
        }
    }

    /** What reached Unity's ASAAManager.OnResultFromNative through UnitySendMessage, as JSON. */
    static List<JSONObject> unityResults() throws JSONException {
        String prefix = "UnitySendMessage ASAAManager OnResultFromNative ";
        List<JSONObject> results = new ArrayList<>();
        for (String line : logs("Unity")) {
            // Any other line under the Unity tag fails the test, so only OnResultFromNative
            // messages may be sent.
            assertTrue(line, line.startsWith(prefix));
            results.add(new JSONObject(line.substring(prefix.length())));
        }
        return results;
    }

    /** Log lines under a tag, such as those of the Firebase stand-ins. */
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps only the message text; tag and level are dropped.
            lines.add(item.msg);
        }
        return lines;
    }

    static Object field(Object target, String name) {
        return read(target.getClass(), target, name);
    }

    private static Object read(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become test failures.
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // The field is static, so the target is null.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
