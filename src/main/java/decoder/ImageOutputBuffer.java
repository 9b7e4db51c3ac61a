/*
 * Decoder output holding a decoded Bitmap; release returns the buffer to the SimpleDecoder that
 * made it.
 */
package decoder;

import android.graphics.Bitmap;

import codec.OutputBuffer;

public final class ImageOutputBuffer extends OutputBuffer {
    public final SimpleDecoder owner;
    public Bitmap image;

    public ImageOutputBuffer(final SimpleDecoder owner) {
        this.owner = owner;
    }

    @Override
    public final void release() {
        this.owner.releaseOutputBuffer(this);
    }
}
