package com.qsgame.qsvideolib;

import android.util.Log;

/** Stand-in for the video library's entry point: it logs the permission results it is given. */
public class QSVideoInterface {
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("QSVideoInterface", "onRequestPermissionsResult " + requestCode);
    }
}
