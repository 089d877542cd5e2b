package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player (outside code): the game engine is not rebuilt. It holds the
 * current activity and, instead of handing a message to a C# script, logs it under the tag "Unity"
 * as "object.method: message".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + ": " + message);
    }
}
