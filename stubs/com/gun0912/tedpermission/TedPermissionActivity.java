/*
 * Replacement for TedPermission's request screen (no registry here serves that library): it asks
 * Android for the permissions it is given and sends back those that were denied.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class TedPermissionActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this,
                    getIntent().getStringArrayExtra(TedPermission.EXTRA_PERMISSIONS), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        Bundle result = new Bundle();
        result.putStringArrayList(TedPermission.RESULT_DENIED, denied);
        ResultReceiver receiver = getIntent().getParcelableExtra(TedPermission.EXTRA_RECEIVER);
        // Denials go straight back; the library can first show a denied message with a settings
        // button, which this stub never does.
        receiver.send(RESULT_OK, result);
        finish();
    }
}
