/*
 * Reusable input holder: the decoder hands it out, the caller fills data and sets timeUs and
 * flags, and clear readies it for reuse.
 */
package codec;

import java.nio.ByteBuffer;

/**
 * Input for a decoder: the caller writes data, flips it and sets timeUs and flags.
 */
public class InputBuffer {
    public final int bufferReplacementMode;
    public ByteBuffer data;
    public long timeUs;
    public int flags;

    public InputBuffer(final int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    public final boolean hasFlag(final int flag) {
        // True only when every bit of flag is set; a flag of 0 always matches.
        return (this.flags & flag) == flag;
    }

    public void clear() {
        // timeUs is kept, and data keeps its capacity.
        this.flags = 0;
        if (this.data != null) {
            this.data.clear();
        }
    }

    /**
     * Makes room for length more bytes after the position; a larger heap buffer keeps what was
     * written.
     */
    public final void ensureSpaceForWrite(final int length) {
        if (this.data == null) {
            this.data = ByteBuffer.allocate(length);
            return;
        }
        // Example: capacity 8, position 6, length 5 gives required 11; the 6 written bytes move
        // into an 11-byte buffer whose position stays at 6.
        final int required = this.data.position() + length;
        if (this.data.capacity() < required) {
            final ByteBuffer larger = ByteBuffer.allocate(required);
            this.data.flip();
            larger.put(this.data);
            this.data = larger;
        }
    }
}
