/*
 * Decoder output with a time, a skip mark and flags; clear resets all three, so a pooled buffer
 * carries nothing over.
 */
package codec;

/**
 * Output of a decoder; release hands it back to the decoder's pool.
 */
public abstract class OutputBuffer {
    public long timeUs;
    public boolean shouldBeSkipped;
    public int flags;

    public final void addFlag(final int flag) {
        // Flags accumulate; only clear removes them.
        this.flags |= flag;
    }

    public final boolean hasFlag(final int flag) {
        return (this.flags & flag) == flag;
    }

    public void clear() {
        this.flags = 0;
        this.timeUs = 0;
        this.shouldBeSkipped = false;
    }

    public abstract void release();
}
