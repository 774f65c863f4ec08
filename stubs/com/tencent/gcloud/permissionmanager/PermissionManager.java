package com.tencent.gcloud.permissionmanager;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

/** Stand-in for the GCloud permission manager: it logs what it is given. */
public class PermissionManager {
    public static final PermissionManager Instance = new PermissionManager();

    public void Init(Activity activity) {
        Log.d("PermissionManager", "Init " + activity.getLocalClassName());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("PermissionManager", "onRequestPermissionsResult " + requestCode + " "
                + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
