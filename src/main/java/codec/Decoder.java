/*
 * Contract for buffer-based decoders, where input and output buffers cycle between the caller and
 * the decoder.
 */
package codec;

/**
 * A decoder fed with input buffers that the caller dequeues, fills and queues back.
 */
public interface Decoder {
    Object dequeueInputBuffer();

    OutputBuffer dequeueOutputBuffer();

    void flush();

    void setOutputStartTimeUs(long outputStartTimeUs);

    void release();
}
