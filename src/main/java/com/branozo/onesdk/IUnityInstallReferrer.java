/*
 * Callback that hands Unity a result code and the referrer string, which is empty when none was
 * read.
 */
package com.branozo.onesdk;

/**
 * Implemented on the Unity side; receives the install referrer.
 */
public interface IUnityInstallReferrer {
    void onReceive(int code, String referrer);
}
