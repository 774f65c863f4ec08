package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: a message to a script of the
 * game is printed and logged instead of delivered.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String text) {
        String message = "UnitySendMessage " + object + "." + method + "(" + text + ")";
        System.out.println(message);
        Log.i("UnityPlayer", message);
    }
}
