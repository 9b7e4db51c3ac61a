/*
 * Callback for when the alarm stops ringing; AlarmScreenAction implements it.
 */
package alarm;

public interface AlarmListener {
    void onStopped();
}
