/*
 * Back callback whose empty body swallows the back gesture, so the screen stays open.
 */
package alarmkit;

import android.window.OnBackInvokedCallback;

// Back is ignored while the alarm screen is shown
public final class IgnoreBackCallback implements OnBackInvokedCallback {
    @Override
    public final void onBackInvoked() {
    }
}
