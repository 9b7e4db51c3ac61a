/*
 * Callback with no arguments and no result, run by click listeners and the alarm-screen actions.
 */
package function;

public interface Action {
    void run();
}
