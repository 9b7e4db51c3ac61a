/*
 * Checked exception for decoding failures; the image and subtitle failures extend it.
 */
package codec;

public class DecodeException extends Exception {
    public DecodeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
