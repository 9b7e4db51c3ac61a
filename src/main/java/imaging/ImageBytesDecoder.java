/*
 * Turns encoded image bytes into a Bitmap and turns BitmapFactory's null result into an
 * ImageDecodeException with no cause.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import decoder.ImageDecodeException;

public final class ImageBytesDecoder {
    /**
     * Decodes the first length bytes of data; bytes that are no image throw.
     */
    public static Bitmap decode(final byte[] data, final int length) throws ImageDecodeException {
        // Only bytes 0 to length-1 are read, so data may be longer than length.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        if (bitmap == null) {
            throw new ImageDecodeException("Could not decode image data with BitmapFactory.", null);
        }
        return bitmap;
    }
}
