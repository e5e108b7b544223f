/*
 * Queries Google Play Age Signals for the user's age range and supervision status and passes the
 * result to an IUnityAgeData callback. getAgeData chooses between the live manager, created once
 * from the Unity context, and a fake manager that replays one of the canned results built by
 * initFakeResult. Both paths attach the same listener fields, and these read the shared
 * ageCallback field when the task finishes. Outcomes reach the callback as (status code, lower
 * age, message): success gives 1 or 0, while failure, cancellation or a missing manager give -1.
 */
package com.branozo.onesdk;

import android.util.Log;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 官方年龄认证接口
 */
public class GoogleAgeManager {

    private final String TAG = "AgeManager";
    private static GoogleAgeManager _instance;

    /**
     * Replaced by each live or fake request; the listeners read it when their task finishes, so
     * the most recent request's callback receives the answer.
     */
    private IUnityAgeData ageCallback;
    private final boolean IS_TEST_MODE = false;

    /**
     * Null until initFakeResult runs, so a positive testMode in getAgeData needs initFakeResult to
     * be called first.
     */
    private List<AgeSignalsResult> fakeResults;
    private FakeAgeSignalsManager fakeAgeSignalsManager;
    private AgeSignalsManager ageSignalsManager;

    public static GoogleAgeManager getInstance() {
        if (_instance == null) {
            _instance = new GoogleAgeManager();
        }
        return _instance;
    }

    /**
     * The live manager exists only if a Unity context was present when the singleton was built.
     * The singleton is never rebuilt, so without a context every live request reports "init
     * error.".
     */
    private GoogleAgeManager() {
        if (UnityPlayer.currentContext != null) {
            ageSignalsManager = AgeSignalsManagerFactory.create(UnityPlayer.currentContext);
        }
    }

    /**
     * 初始化fakeResults.
     *
     * @param countryCode 国家代码
     */
    public void initFakeResult(String countryCode) {
        // Each call replaces the fake manager and the result list. The list starts with an UNKNOWN
        // entry (status 4) and an entry with no status. "br", matched without regard to case, adds
        // two DECLARED ranges for four entries in total; any other code adds six verified and
        // supervised variants for eight.
        Log.i(TAG, "initFakeResult:" + countryCode);
        fakeAgeSignalsManager = new FakeAgeSignalsManager();
        fakeResults = new ArrayList<AgeSignalsResult>(
                Arrays.asList(
                        AgeSignalsResult.builder().setUserStatus(4).build(),   //UNKNOWN
                        AgeSignalsResult.builder().setUserStatus(null).build() //IS_NULL
                )
        );
        if ("br".equalsIgnoreCase(countryCode)) {
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(5)
                    .setAgeLower(0).setAgeUpper(12).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(5)
                    .setAgeLower(13).setAgeUpper(15).build());
        } else {
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(0)
                    .setAgeLower(18).setAgeUpper(null).build());//VERIFIED
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(0)
                    .setAgeLower(13).setAgeUpper(15).build());//VERIFIED
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(1)
                    .setAgeLower(0).setAgeUpper(12).setInstallId("fake_install_id1")
                    .setMostRecentApprovalDate(new Date()).build());//SUPERVISED
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(1)
                    .setAgeLower(13).setAgeUpper(15).setInstallId("fake_install_id2")
                    .setMostRecentApprovalDate(null).build());//SUPERVISED
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(2)
                    .setAgeLower(13).setAgeUpper(15).setInstallId("fake_install_id3")
                    .setMostRecentApprovalDate(null).build());//SUPERVISED_APPROVAL_PENDING
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(3)
                    .setAgeLower(13).setAgeUpper(15).setInstallId("fake_install_id4")
                    .setMostRecentApprovalDate(new Date()).build());// SUPERVISED_APPROVAL_DENIED
        }
    }

    /**
     * 获取用户年龄数据
     *
     * @param ageCallback 具体的结果回调给unity
     * @param testMode    假数据，大于0时才是true，用于测试
     */
    public void getAgeData(IUnityAgeData ageCallback, int testMode) {
        // Zero or a negative value runs the live query. A positive value picks
        // fakeResults[testMode % size]: with eight entries, testMode 3 picks the VERIFIED 13-15
        // result and testMode 8 wraps to index 0, the UNKNOWN one.
        if (testMode <= 0) {
            getLiveAgeData(ageCallback);
        } else {
            AgeSignalsResult ageResult = fakeResults.get(testMode % fakeResults.size());
            getFakeAgeData(ageCallback, ageResult);
        }
    }

    private void getLiveAgeData(IUnityAgeData ageCallback) {
        // Reports the error at once and keeps no callback, because no task is started.
        if (ageSignalsManager == null) {
            if (ageCallback != null) {
                ageCallback.onAgeData(-1, -1, "init error.");
            }
            return;
        }
        this.ageCallback = ageCallback;
        AgeSignalsRequest ageSignalsRequest = AgeSignalsRequest.builder().build();
        Task<AgeSignalsResult> ageSignalsResultTask = ageSignalsManager.checkAgeSignals(ageSignalsRequest);
        ageSignalsResultTask.addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener)
                .addOnCanceledListener(onCanceledListener)
                .addOnCompleteListener(onCompleteListener);
    }

    private void getFakeAgeData(IUnityAgeData ageCallback, AgeSignalsResult fakeResult) {

        this.ageCallback = ageCallback;
        // The result is queued before the request, so the fake manager's next checkAgeSignals
        // returns it.
        fakeAgeSignalsManager.setNextAgeSignalsResult(fakeResult);

        Task<AgeSignalsResult> ageSignalsResultTask = fakeAgeSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build());
        ageSignalsResultTask.addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener)
                .addOnCompleteListener(onCompleteListener)
                .addOnCanceledListener(onCanceledListener);
    }

    /**
     * Calls back with 1 when the user status is present and 0 when it is null. Example: status 1
     * with ages 0-12 gives (1, 0, JSON) holding ageLower 0, ageUpper 12, userStatus 1 and
     * statusName "SUPERVISED". A null status with no lower age gives (0, -2, ...) with userStatus
     * -1 and "IS_NULL".
     */
    private OnSuccessListener<AgeSignalsResult> onSuccessListener = (AgeSignalsResult ageSignalsResult) -> {
        JSONObject jsonObject = new JSONObject();
        boolean checkStatus = true;
        Integer status = ageSignalsResult.userStatus();
        // 年龄下限，为空时用 -2 表示
        int ageLower = ageSignalsResult.ageLower() != null ? ageSignalsResult.ageLower() : -2;
        if (status == null) {
            Log.d(TAG, "\u7528\u6237\u4e0d\u5728\u9002\u7528\u7ba1\u8f96\u533a\u548c\u5730\u533a\u5185\u3002\u6216\u8005\u7528\u6237\u4e0d\u4e0e\u5e94\u7528\u5206\u4eab\u81ea\u5df1\u7684\u5e74\u9f84\u3002");
            checkStatus = false;
        }
        try {
            // putOpt skips nulls, so missing ages, install id or approval date leave out their
            // keys.
            jsonObject.putOpt("ageLower", ageSignalsResult.ageLower());
            jsonObject.putOpt("ageUpper", ageSignalsResult.ageUpper());
            int stat = -1;
            if (status != null) {
                stat = status;
            }
            jsonObject.putOpt("userStatus", stat);
            jsonObject.putOpt("statusName", getStatusName(ageSignalsResult.userStatus()));
            jsonObject.putOpt("installId", ageSignalsResult.installId());
            jsonObject.putOpt("mostRecentApprovalDate", ageSignalsResult.mostRecentApprovalDate());
            if (ageCallback != null) {
                ageCallback.onAgeData(checkStatus ? 1 : 0, ageLower, jsonObject.toString());
            }
        } catch (JSONException e) {
            // The same status and lower age are still reported, with the exception message in
            // place of the JSON.
            if (ageCallback != null) {
                ageCallback.onAgeData(checkStatus ? 1 : 0, ageLower, e.getMessage());
            }
        }
    };

    /**
     * Failure and cancellation both report -1 for status and age and differ only in the message
     * text.
     */
    private OnFailureListener onFailureListener = (e) -> {
        Log.w(TAG, "checkAgeSignals failed");
        if (ageCallback != null) {
            ageCallback.onAgeData(-1, -1, e.getMessage());
        }
    };

    /**
     * Only logs; the result itself is delivered by the success, failure and cancel listeners.
     */
    private OnCompleteListener<AgeSignalsResult> onCompleteListener = (task) -> {
        Log.w(TAG, "checkAgeSignals complete.");
    };

    private OnCanceledListener onCanceledListener = () -> {
        Log.w(TAG, "checkAgeSignals onCanceled.");
        if (ageCallback != null) {
            ageCallback.onAgeData(-1, -1, "canceled");
        }
    };

    /**
     * Null gives "IS_NULL" and any value outside 0-5 gives "NO_DEFINITION".
     */
    private String getStatusName(Integer status) {
        if (status == null) {
            return "IS_NULL";
        }
        switch (status) {
            case 0:
                return "VERIFIED";
            case 1:
                return "SUPERVISED";
            case 2:
                return "SUPERVISED_APPROVAL_PENDING";
            case 3:
                return "SUPERVISED_APPROVAL_DENIED";
            case 4:
                return "UNKNOWN";
            case 5:
                return "DECLARED";
            default:
                return "NO_DEFINITION";
        }
    }
}
