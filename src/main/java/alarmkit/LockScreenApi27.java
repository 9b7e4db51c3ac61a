/*
 * Each method sets one lock-screen attribute on the activity itself instead of through window
 * flags.
 */
package alarmkit;

import android.app.Activity;

// API 27+ replacements for FLAG_SHOW_WHEN_LOCKED and FLAG_TURN_SCREEN_ON
public final class LockScreenApi27 {
    public static void showWhenLocked(final Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(final Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
