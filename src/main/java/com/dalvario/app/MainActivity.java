/*
 * Asks for the notification permission when the activity starts on newer Android and passes the
 * user's answer to a PermissionCallback held in a PermissionRequest. onCreate stores the request
 * before it calls requestPermissions with code 7301. onRequestPermissionsResult acts only on that
 * code, reports whether the first result was granted, and then drops the callback so it is called
 * at most once.
 */
package com.dalvario.app;

import base.BaseActivity;

import callbacks.PermissionCallback;
import callbacks.PermissionRequest;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import checks.NullChecks;

public final class MainActivity extends BaseActivity {
    /**
     * Stays null unless onCreate actually asked for the permission, so results arriving without a
     * request are ignored.
     */
    public PermissionRequest permissionRequest;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 notifications, and so the alarm's full-screen intent, need this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            final PermissionRequest permissionRequest = new PermissionRequest();
            permissionRequest.callback = new PermissionCallback(this);
            // Stored before requestPermissions so the field is already set when the result comes
            // back.
            this.permissionRequest = permissionRequest;
            this.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7301);
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        NullChecks.checkParameter(permissions, "permissions");
        NullChecks.checkParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final PermissionRequest permissionRequest = this.permissionRequest;
        if (permissionRequest != null) {
            // Results for other request codes are left to the superclass call above.
            if (requestCode != 7301) {
                return;
            }
            final PermissionCallback listener = permissionRequest.callback;
            if (listener != null) {
                // An empty grantResults array counts as denied, so the callback still gets an
                // answer.
                listener.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            // Cleared even when it was already null, so a repeated result for 7301 calls nothing.
            permissionRequest.callback = null;
        }
    }
}
