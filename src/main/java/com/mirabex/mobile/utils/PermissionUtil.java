/*
 * Requests storage, camera and internet permissions at runtime for an activity through the
 * TedPermission library, and logs when they are granted.
 */
package com.mirabex.mobile.utils;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class PermissionUtil {

    /**
     * All four are requested in one check. INTERNET is a normal permission that Android grants at
     * install time.
     */
    private static String[] permission = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };

    public static void setPlayonePermission(Activity activity) {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d(Global.TAG, "Permission Granted");
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
        };

        // check() starts the request and returns at once. The outcome arrives later through
        // permissionListener.
        TedPermission tedPermission = new TedPermission(activity);
        tedPermission
                .setPermissionListener(permissionListener)
                .setPermissions(permission)
                .check();
    }
}
