/*
 * Static bridge that lets Unity code send analytics events, user data and crash-report data to
 * Firebase using plain strings and numbers. Analytics calls share one FirebaseAnalytics instance,
 * created on first use from the current Unity activity, so that activity must exist before the
 * first analytics call. Crashlytics calls fetch their instance each time. logEvent turns a flat
 * JSON string into an event parameter Bundle; the other methods pass their arguments through under
 * fixed event names or keys.
 */
package com.branozo;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUtil {

    private static FirebaseAnalytics analytics = null;

    private static FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(UnityPlayer.currentActivity);
        }
        return analytics;
    }

    public static void setUserProperty(String name, String value) {
        getAnalytics().setUserProperty(name, value);
    }

    /**
     * Sets the same id in both Analytics and Crashlytics, so events and crash reports carry one
     * user id.
     */
    public static void setUserId(String userId) {
        getAnalytics().setUserId(userId);
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    /**
     * Stores each JSON value under its key with the first type that parses: int, then double, else
     * string. For {"count":"3","big":"3000000000","price":"2.5","name":"sword"} the bundle gets
     * count=3 as an int, big=3.0E9 as a double because it overflows int, price=2.5 as a double,
     * and name="sword". Empty keys and empty values are dropped. An empty eventValues logs the
     * event with no parameters.
     */
    public static void logEvent(String eventName, String eventValues) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                JSONObject valuesJO = new JSONObject(eventValues);
                Iterator<String> keysItr = valuesJO.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    // optString also turns JSON numbers and booleans into text, so a JSON number 7
                    // arrives here as "7" and is stored as an int.
                    String value = valuesJO.optString(key);
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    boolean goOut = false;
                    try {
                        bundle.putInt(key, Integer.parseInt(value));
                        goOut = true;
                    } catch (NumberFormatException e) {
                        goOut = false;
                    }
                    if (goOut) {
                        continue;
                    }
                    try {
                        bundle.putDouble(key, Double.parseDouble(value));
                        goOut = true;
                    } catch (Exception e) {
                        goOut = false;
                        e.printStackTrace();
                    }
                    if (goOut) {
                        continue;
                    }
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                // Malformed JSON returns here, before the logEvent call below, so nothing is
                // logged for this event.
                return;
            }
        }
        getAnalytics().logEvent(eventName, bundle);
    }

    public static void logLevelUpEvent(long level) {
        Bundle bundle = new Bundle();
        bundle.putLong("level", level);
        getAnalytics().logEvent("level_up", bundle);
    }

    /**
     * The "value" parameter carries valuemicros as given and "adNetwork" carries adunit; currency
     * is always the literal USD.
     */
    public static void logAdEarnedEvent(double valuemicros, String adunit, double revenue) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", valuemicros);
        bundle.putString("currency", "USD");
        bundle.putString("adNetwork", adunit);
        bundle.putDouble("adLTV", revenue);
        getAnalytics().logEvent("Ad_Impression_Revenue", bundle);
    }

    public static void crashlyticsLog(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void crashlyticsSetKeyValue(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void recordException(String message) {
        FirebaseCrashlytics.getInstance().recordException(new Throwable(message));
    }
}
