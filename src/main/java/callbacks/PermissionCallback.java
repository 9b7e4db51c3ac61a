/*
 * Handles the answer to the notification permission request: a grant does nothing, and a refusal
 * shows a long Toast saying the alarm screen cannot be shown.
 */
package callbacks;

import android.content.Context;
import android.widget.Toast;

/**
 * Answer to the notification permission request; a refusal is explained with a Toast.
 */
public final class PermissionCallback {
    public final Context context;

    public PermissionCallback(final Context context) {
        this.context = context;
    }

    public final void onResult(final boolean granted) {
        if (!granted) {
            Toast.makeText(this.context, "Sin notificaciones no se puede mostrar la pantalla de la alarma", Toast.LENGTH_LONG).show();
        }
    }
}
