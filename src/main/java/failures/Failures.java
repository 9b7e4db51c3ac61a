/*
 * Static factory that wraps any Throwable in a new ResultFailure.
 */
package failures;

import result.ResultFailure;

public final class Failures {
    public static ResultFailure createFailure(final Throwable exception) {
        return new ResultFailure(exception);
    }
}
