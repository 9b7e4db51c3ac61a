/*
 * Input buffer for subtitle samples; it adds a cue-time offset to the common fields.
 */
package subtitle;

import codec.InputBuffer;

public final class SubtitleInputBuffer extends InputBuffer {
    /**
     * Added to the cue times; Long.MAX_VALUE means the sample's own time is used.
     */
    public long offsetUs;

    public SubtitleInputBuffer(final int bufferReplacementMode) {
        super(bufferReplacementMode);
    }
}
