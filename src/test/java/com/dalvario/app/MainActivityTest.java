/*
 * Robolectric test of MainActivity's notification permission flow: launching asks for
 * POST_NOTIFICATIONS with request code 7301, and only an answer to that code is handled.
 */
package com.dalvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @SuppressWarnings("unchecked")
    private static MainActivity launch() throws ClassNotFoundException {
        // The activity is found through the package's launcher intent, so the test also checks
        // that MainActivity is the launcher.
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalvario.app");
        final Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(launcher.getComponent().getClassName());
        return (MainActivity)Robolectric.buildActivity(type, launcher).setup().get();
    }

    @Test
    public void asksForNotificationsAndAnswersRequest7301Once() throws Exception {
        final MainActivity activity = launch();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7301, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // An answer for another request code is ignored: the callback stays and no Toast appears.
        activity.onRequestPermissionsResult(42, request.requestedPermissions, new int[] { -1 });
        assertNotNull(activity.permissionRequest.callback);
        assertEquals(0, ShadowToast.shownToastCount());
        // -1 is PackageManager.PERMISSION_DENIED, so the refusal Toast shows and the pending
        // callback is cleared.
        activity.onRequestPermissionsResult(7301, request.requestedPermissions, new int[] { -1 });
        assertEquals("Sin notificaciones no se puede mostrar la pantalla de la alarma", ShadowToast.getTextOfLatestToast());
        assertNull(activity.permissionRequest.callback);

        // A fresh activity starts a fresh request; 0 is PERMISSION_GRANTED.
        final MainActivity granted = launch();
        granted.onRequestPermissionsResult(7301, request.requestedPermissions, new int[] { 0 });
        // The count is still 1 from the refusal, because a grant shows no Toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(granted.permissionRequest.callback);
    }
}
