// Stand-in for the Unity engine's player view (the engine is not part of this project).
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    public static Context currentContext;

    /**
     * The view stays empty, unlike Unity's player, which renders the game into it.
     */
    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        currentContext = activity;
    }

    /** Hands a message to a script method; here it is logged under the tag "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
