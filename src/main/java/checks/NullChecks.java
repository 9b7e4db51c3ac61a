/*
 * Fails fast with a NullPointerException whose message names the parameter that was null.
 */
package checks;

public final class NullChecks {
    /**
     * Throws a NullPointerException that names the parameter when its value is null.
     */
    public static void checkParameter(final Object value, final String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
