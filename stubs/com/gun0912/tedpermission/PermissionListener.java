/*
 * Replacement for TedPermission's listener (no registry here serves that library), written
 * from this app's callers.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
