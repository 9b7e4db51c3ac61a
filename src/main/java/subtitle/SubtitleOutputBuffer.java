/*
 * Subtitle decoder output holding the parsed subtitle and its offset; release returns it to the
 * owning SimpleDecoder.
 */
package subtitle;

import codec.OutputBuffer;

import decoder.SimpleDecoder;

public final class SubtitleOutputBuffer extends OutputBuffer {
    public final SimpleDecoder owner;
    public Subtitle subtitle;
    public long offsetUs;

    public SubtitleOutputBuffer(final SimpleDecoder owner) {
        this.owner = owner;
    }

    @Override
    public final void release() {
        this.owner.releaseOutputBuffer(this);
    }
}
