/*
 * Worker thread that keeps asking SimpleDecoder to decode one more buffer until that call returns
 * false.
 */
package codec;

import decoder.SimpleDecoder;

/**
 * Decodes buffers until the decoder is released or decoding fails.
 */
public final class DecodeThread extends Thread {
    public final SimpleDecoder decoder;

    public DecodeThread(final SimpleDecoder decoder) {
        super("SimpleDecoder");
        this.decoder = decoder;
    }

    @Override
    public final void run() {
        try {
            while (this.decoder.decodeNextBuffer()) {
            }
        }
        catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception, which ends this thread.
            throw new IllegalStateException(e);
        }
    }
}
