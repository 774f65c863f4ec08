package com.vasd.pandora.srp;

import android.content.Intent;
import android.util.Log;

/** Stand-in for the screen-recording assistant: it keeps and logs whether recording may run. */
public class ScreenRecordAssistant {
    public static boolean recorderEnabled;

    public static void onRecorderTrigger(boolean enabled) {
        recorderEnabled = enabled;
        Log.d("ScreenRecordAssistant", "onRecorderTrigger " + enabled);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ScreenRecordAssistant", "onActivityResult " + requestCode + " " + resultCode);
    }
}
