/*
 * Immutable; the exception may be any Throwable and is not checked for null.
 */
package result;

/**
 * A failed result, holding the exception that caused it.
 */
public final class ResultFailure {
    public final Throwable exception;

    public ResultFailure(final Throwable exception) {
        this.exception = exception;
    }
}
