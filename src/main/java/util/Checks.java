/*
 * Precondition helpers that throw IllegalStateException or IllegalArgumentException, without a
 * message, when the expression is false.
 */
package util;

public final class Checks {
    public static void checkState(final boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkArgument(final boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
