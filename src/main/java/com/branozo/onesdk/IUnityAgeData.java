/*
 * Callback that hands Unity an age-signals status, a lower age bound and a JSON string of details.
 */
package com.branozo.onesdk;

/**
 * Implemented on the Unity side; receives the age signals result.
 */
public interface IUnityAgeData {
    void onAgeData(int status, int ageLower, String json);
}
