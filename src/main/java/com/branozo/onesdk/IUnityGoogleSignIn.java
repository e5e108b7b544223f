/*
 * Callback that gives Unity the sign-in outcome, the account id, name and email, and a message.
 */
package com.branozo.onesdk;

/**
 * Implemented on the Unity side; receives the Google sign-in result.
 */
public interface IUnityGoogleSignIn {
    void OnSignInCallback(boolean success, String id, String name, String email, String msg);
}
