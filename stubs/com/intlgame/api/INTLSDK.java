package com.intlgame.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/** Plain stand-in for the INTL sign-in SDK, which is not rebuilt here: it logs each call. */
public class INTLSDK {
    private static final String TAG = "INTLSDK";

    public static void initialize(Activity activity) {
        Log.d(TAG, "initialize " + activity.getLocalClassName());
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }

    public static void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }
}
