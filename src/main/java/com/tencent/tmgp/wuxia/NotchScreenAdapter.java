/*
 * Keeps a process-wide Context and Activity in static fields and switches a window to short-edge
 * cutout layout. The setters only store references. CheckNotchScreenAboveAPI28 works on the
 * activity passed to it, not on the stored one.
 */
package com.tencent.tmgp.wuxia;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

public class NotchScreenAdapter {
    /**
     * Static, so one value serves the whole process and the latest SetContext call replaces the
     * earlier one.
     */
    private static Context context;
    private static Activity activity;

    public static void SetContext(Context ctx) {
        context = ctx;
    }

    public static void SetActivity(Activity act) {
        activity = act;
    }

    /**
     * From API 28 on, lets the window lay out into the display cutout's short edges, so that
     * GetSafeArea's insets tell where the game must keep clear; below 28 it does nothing.
     */
    public static void CheckNotchScreenAboveAPI28(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are changed on the fetched copy and only take effect once they are
            // written back with setAttributes below.
            WindowManager.LayoutParams lp = act.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            act.getWindow().setAttributes(lp);
        }
    }
}
