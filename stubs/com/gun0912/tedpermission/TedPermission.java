/*
 * Replacement for TedPermission (no registry here serves that library), written from this app's
 * callers: check() asks Android, through TedPermissionActivity, for the permissions not yet
 * granted and hands the answer to the listener; when all are granted already it answers at once.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RECEIVER = "receiver";
    static final String RESULT_DENIED = "denied";

    private final Context context;
    private PermissionListener listener;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> notGranted = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        if (notGranted.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }

        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ArrayList<String> denied = resultData.getStringArrayList(RESULT_DENIED);
                if (denied.isEmpty()) {
                    listener.onPermissionGranted();
                } else {
                    listener.onPermissionDenied(denied);
                }
            }
        };
        // The stub goes straight to the system request; the library can first show a rationale
        // dialog set through setRationaleMessage, which is absent here.
        Intent intent = new Intent(context, TedPermissionActivity.class)
                .putExtra(EXTRA_PERMISSIONS, notGranted.toArray(new String[0]))
                .putExtra(EXTRA_RECEIVER, receiver);
        context.startActivity(intent);
    }
}
