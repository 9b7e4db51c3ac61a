/*
 * Decoding failure raised when image bytes cannot be turned into a Bitmap.
 */
package decoder;

import codec.DecodeException;

public final class ImageDecodeException extends DecodeException {
    public ImageDecodeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
