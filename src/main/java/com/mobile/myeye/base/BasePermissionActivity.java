/*
 * Asks for one runtime permission at a time through the platform request. A permission already
 * held is reported at once, with no dialog.
 */
package com.mobile.myeye.base;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * A screen that asks for a runtime permission: requestPermission reports a grant through
 * onPermissionGranted, a refusal (after showing the tip) through onPermissionDenied, and either
 * through onPermissionResult.
 */
public abstract class BasePermissionActivity extends BaseActivity {
    /**
     * The request code ties a reply in onRequestPermissionsResult to requestPermission, and
     * replies with any other code are ignored.
     */
    private static final int REQUEST_PERMISSION = 0x7001;
    /**
     * Only the latest tip is kept, so overlapping requests show the last tip on a refusal.
     */
    private String permissionTip;

    public void requestPermission(String tip, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(permission);
            onPermissionResult(true, permission);
        } else {
            permissionTip = tip;
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array comes back when the request was interrupted, and nothing is
        // reported then.
        if (requestCode != REQUEST_PERMISSION || permissions.length == 0) return;
        // Only the first entry is read, matching the single permission asked for. A missing or
        // non-granted result counts as a refusal.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            onPermissionGranted(permissions[0]);
        } else {
            Toast.makeText(this, permissionTip, Toast.LENGTH_LONG).show();
            onPermissionDenied(permissions[0]);
        }
        onPermissionResult(granted, permissions[0]);
    }

    public void onPermissionGranted(String permission) {
    }

    public void onPermissionDenied(String permission) {
    }

    public void onPermissionResult(boolean granted, String permission) {
    }
}
