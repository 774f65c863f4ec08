package com.gcore.gcloud.plugin;

import android.util.Log;

/**
 * Stand-in for the GCloud plug-in loader: this build ships no native plug-ins, so it logs the
 * plug-in's name and loads nothing.
 */
public class PluginUtils {
    public static void loadLibrary(String pluginName) {
        Log.d("PluginUtils", "loadLibrary " + pluginName + ": no native plug-in in this build");
    }
}
