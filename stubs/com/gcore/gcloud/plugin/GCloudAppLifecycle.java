package com.gcore.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GCloud lifecycle dispatcher: it creates the named observers whose classes are
 * present, and logs each lifecycle call and hands it to every observer's method of the same name.
 */
public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();
    private final List<Object> observers = new ArrayList<>();

    public void addObserverByName(String className) {
        try {
            observers.add(Class.forName(className).getDeclaredConstructor().newInstance());
            Log.d(TAG, "observer added: " + className);
        } catch (ReflectiveOperationException e) {
            Log.d(TAG, "observer skipped: " + className + " (" + e + ")");
        }
    }

    private void dispatch(String name, Object... args) {
        Log.d(TAG, name);
        for (Object observer : observers) {
            for (Method method : observer.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.invoke(observer, args);
                    } catch (ReflectiveOperationException e) {
                        Log.w(TAG, name + " failed in " + observer.getClass().getName(), e);
                    }
                }
            }
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) { dispatch("onCreate", activity, savedInstanceState); }

    public void onStart() { dispatch("onStart"); }

    public void onResume() { dispatch("onResume"); }

    public void onPause() { dispatch("onPause"); }

    public void onStop() { dispatch("onStop"); }

    public void onDestroy() { dispatch("onDestroy"); }

    public void onRestart() { dispatch("onRestart"); }

    public void onNewIntent(Intent intent) { dispatch("onNewIntent", intent); }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatch("onActivityResult", requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatch("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }
}
