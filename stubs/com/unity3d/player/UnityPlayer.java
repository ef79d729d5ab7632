package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): it holds the current
 * activity and logs each message that the plug-ins send to the game's scripts.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs, whereas Unity delivers the message to the GameObject.
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
