package com.dalvario.app;

import base.BaseActivity;

import callbacks.PermissionCallback;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.t;

import checks.NullChecks;

public final class MainActivity extends BaseActivity {
    public t permissionRequest;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 notifications, and so the alarm's full-screen intent, need this permission.
        if (Build.VERSION.SDK_INT >= 33 && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            final t permissionRequest = new t();
            permissionRequest.n = new PermissionCallback(this);
            this.permissionRequest = permissionRequest;
            this.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 7301);
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        NullChecks.checkParameter(permissions, "permissions");
        NullChecks.checkParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final t permissionRequest = this.permissionRequest;
        if (permissionRequest != null) {
            // Only request code 7301 is handled; results for other codes leave the pending
            // listener in place.
            if (requestCode != 7301) {
                return;
            }
            final PermissionCallback listener = (PermissionCallback)permissionRequest.n;
            if (listener != null) {
                // An empty result array counts as denied, and only the first entry decides (0 is
                // granted).
                final Integer firstResult = grantResults.length == 0 ? null : grantResults[0];
                listener.onResult(firstResult != null && firstResult == 0);
            }
            // Cleared so the listener is answered at most once.
            permissionRequest.n = null;
        }
    }
}
