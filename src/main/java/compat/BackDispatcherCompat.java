/*
 * Registers a back callback with a dispatcher at the default priority, keeping priority constants
 * out of callers.
 */
package compat;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackDispatcherCompat {
    // API 33+: registers the callback at the default priority.
    public static void register(final OnBackInvokedDispatcher dispatcher, final OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
