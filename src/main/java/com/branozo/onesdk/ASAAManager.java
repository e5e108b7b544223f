/*
 * Opens a web flow in a Custom Tab, or in a plain browser when no Custom Tabs service is
 * installed, and reports the outcome to the Unity object "ASAAManager" through OnResultFromNative.
 * Results come back as deep links with scheme flambe and host vpc-complete or
 * verification-complete, which the host activity passes in from onCreate and onNewIntent. The
 * customTabOpened flag links the two paths: opening sets it, a matching deep link clears it, and
 * onResume treats a flag still set one second later as the user closing the page.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;

public class ASAAManager {

    private static final String TAG = "ASAAManager";
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    public static final String REDIRECT_SCHEME = "flambe";

    /**
     * Both hosts count as a finished flow and are handled the same way in dealIntent.
     */
    public static final String REDIRECT_HOST = "vpc-complete";
    public static final String VERIFICATION_HOST = "verification-complete";

    private Context mContext = null;
    private boolean customTabOpened = false;
    private CustomTabActivityHelper mCustomTabActivityHelper = null;
    private static ASAAManager s_instance = null;

    private ASAAManager(Context context) {
        mContext = context;
    }


    /**
     * Asks the package manager for services that handle the Custom Tabs connection action and
     * takes the first match. It returns null when there is none, which sends openUrl to the
     * plain-browser fallback.
     */
    public static String getPackageNameToUse(Context context) {

        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentServices(intent, 0);
        if (resolveInfoList.isEmpty()) {
            return null;
        }
        return resolveInfoList.get(0).serviceInfo.packageName;
    }

    /**
     * The context from the first call is kept for the rest of the process; later calls return the
     * same instance and ignore their argument.
     */
    public static ASAAManager getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new ASAAManager(context);
        }
        return s_instance;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static ASAAManager Instance() {
        return s_instance;
    }

    public void openUrl(final String url) {
        // An empty url returns without any callback to Unity.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Log.i(TAG, url);

        String customTabPackageName = getPackageNameToUse(mContext);
        if (TextUtils.isEmpty(customTabPackageName)) {
            Log.i(TAG, "No Custom Tabs supporting browser found.");
            showInBrowser(url);
            return;
        }

        // The helper is created and bound on the first tab open; until then onStart and onStop do
        // nothing.
        if (mCustomTabActivityHelper == null) {
            mCustomTabActivityHelper = new CustomTabActivityHelper();
            mCustomTabActivityHelper.bindCustomTabsService(mContext);
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(mCustomTabActivityHelper.getSession());
        builder.setStartAnimations(mContext, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        builder.setExitAnimations(mContext, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        CustomTabsIntent customTabsIntent = builder.build();
        // The flag follows whether the launch succeeded, so a failed launch does not also trigger
        // the close report in onResume.
        customTabOpened = CustomTabActivityHelper.openCustomTab(mContext, customTabsIntent, Uri.parse(url));
        if (!customTabOpened) {
            // Unbinding and dropping the helper forces a fresh bind on the next openUrl.
            mCustomTabActivityHelper.unbindCustomTabsService(mContext);
            mCustomTabActivityHelper = null;
            sendCallbackToUnity("FAIL", "", "", "Fail to open CustomTab");
        } else {
            Log.i(TAG, "Open Custom Tabs");
        }
    }

    /**
     * The flag is set before the browser starts, so the onResume close check also covers this
     * fallback. If startActivity throws, the flag is cleared and FAIL is reported; a context that
     * is not an activity reports FAIL without trying.
     */
    private void showInBrowser(String url) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                customTabOpened = true;
                activity.startActivity(browser);
            } else {
                sendCallbackToUnity("FAIL", "", "", "Fail to open Browser: context is not activity");
            }
        } catch (Exception e) {
            customTabOpened = false;
            sendCallbackToUnity("FAIL", "", "", "Fail to open Browser");
        }
    }

    public void onCreate(Intent intent) {
        dealIntent(intent);
    }

    public void onStop() {
        if (mCustomTabActivityHelper != null) {
            mCustomTabActivityHelper.unbindCustomTabsService(mContext);
        }
    }

    public void onStart() {
        if (mCustomTabActivityHelper != null) {
            mCustomTabActivityHelper.bindCustomTabsService(mContext);
        }
    }

    /**
     * Coming back with the flag still set schedules a check 1000 ms later on the main looper.
     * Example: the user backs out of the tab, no deep link arrives, and one second later Unity
     * receives status FAIL with "CustomTab Close".
     */
    public void onResume() {
        if (customTabOpened) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because a deep link handled during the delay clears the flag
                    // and cancels the report.
                    if (customTabOpened) {
                        customTabOpened = false;
                        Log.i(TAG, "CustomTab Close");
                        sendCallbackToUnity("FAIL", "", "", "CustomTab Close");
                    }
                }
            }, 1000);
        }
    }

    public void onNewIntent(Intent intent) {
        dealIntent(intent);
    }

    private void dealIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String scheme = data.getScheme();
        String host = data.getHost();
        if (REDIRECT_SCHEME.equals(scheme) && (REDIRECT_HOST.equals(host) || VERIFICATION_HOST.equals(host))) {
            customTabOpened = false;

            String sessionId = data.getQueryParameter("sessionId");
            String verificationId = data.getQueryParameter("verificationId");
            String status = data.getQueryParameter("status");
            if (TextUtils.isEmpty(status)) {
                status = data.getQueryParameter("result");
            }
            Log.i(TAG, "sessionId:" + sessionId);
            sendCallbackToUnity(status, sessionId, verificationId, String.valueOf(data));
        }
    }


    /**
     * Null values are left out of the JSON, because JSONObject.put removes the key for null. Any
     * exception is only logged, and Unity then receives nothing.
     */
    public void sendCallbackToUnity(String status, String sessionId, String verificationId, String msg) {
        try {
            JSONObject objData = new JSONObject();
            objData.put("status", status);
            objData.put("sessionId", sessionId);
            objData.put("verificationId", verificationId);
            objData.put("msg", msg);
            UnityPlayer.UnitySendMessage("ASAAManager", "OnResultFromNative", objData.toString());
        } catch (Exception e) {
            Log.e(TAG, "Callback failed:" + e.getMessage());
        }
    }
}
