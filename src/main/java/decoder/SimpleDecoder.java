/*
 * Decodes images or subtitles on a DecodeThread started by the constructor, with all buffer
 * handoff guarded by one lock. The caller takes a free input buffer with dequeueInputBuffer, fills
 * it and hands it back through submitInputBuffer or queueInputBuffer. decodeNextBuffer waits until
 * an input is queued and an output buffer is free, decodes outside the lock, and queues the
 * output. The caller then takes outputs with dequeueOutputBuffer and returns them with
 * releaseOutputBuffer. Free buffers are kept in fixed arrays used as stacks with count fields.
 * flush returns pending inputs and releases undecoded outputs, release stops the thread, and a
 * decode error is kept and rethrown on the caller's next dequeue or submit.
 */
package decoder;

import codec.DecodeException;
import codec.DecodeThread;
import codec.Decoder;
import codec.InputBuffer;
import codec.OutputBuffer;

import imaging.ImageBytesDecoder;

import subtitle.Subtitle;
import subtitle.SubtitleDecoder;
import subtitle.SubtitleDecoderException;
import subtitle.SubtitleInputBuffer;
import subtitle.SubtitleOutputBuffer;
import subtitle.SubtitleParser;

import util.Checks;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public final class SimpleDecoder implements SubtitleDecoder, Decoder
{
    /**
     * Guards every mutable field below and is the monitor the decode thread waits on.
     */
    public final Object lock;
    /**
     * Slots 0 to availableInputBufferCount - 1 hold free buffers; buffers are popped from and
     * pushed to the top.
     */
    public final InputBuffer[] availableInputBuffers;
    public final OutputBuffer[] availableOutputBuffers;
    public int availableInputBufferCount;
    public int availableOutputBufferCount;
    /**
     * Submitted inputs waiting for decoding, taken first in, first out.
     */
    public final ArrayDeque queuedInputBuffers;
    public final ArrayDeque queuedOutputBuffers;
    /**
     * At most one input buffer is out with the caller at a time; it must be submitted before the
     * next dequeue.
     */
    public InputBuffer dequeuedInputBuffer;
    /**
     * Once set it is never cleared here, so every later dequeue or submit rethrows it, even after
     * flush.
     */
    public DecodeException decodeException;
    /**
     * Set by flush and read and cleared by decodeNextBuffer, which then resets the subtitle parser
     * and drops any output produced across the flush.
     */
    public boolean flushed;
    public boolean released;
    /**
     * Long.MIN_VALUE + 1 marks "no start time", which disables skipping of early buffers.
     */
    public long outputStartTimeUs;
    public final DecodeThread decodeThread;
    public int decoderType;
    public Object decoder;
    
    public SimpleDecoder(final InputBuffer[] availableInputBuffers, final OutputBuffer[] availableOutputBuffers) {
        // Uses type 0, so the supplied arrays are filled with image buffers.
        this(0, availableInputBuffers, availableOutputBuffers);
    }
    
    // decoderType selects the buffer and exception classes: 0 for images, 1 for subtitles
    private SimpleDecoder(final int decoderType, final InputBuffer[] availableInputBuffers, final OutputBuffer[] availableOutputBuffers) {
        this.decoderType = decoderType;
        this.lock = new Object();
        this.outputStartTimeUs = -9223372036854775807L;
        this.queuedInputBuffers = new ArrayDeque();
        this.queuedOutputBuffers = new ArrayDeque();
        this.availableInputBuffers = availableInputBuffers;
        this.availableInputBufferCount = availableInputBuffers.length;
        // Every slot of the supplied array is overwritten with a new buffer, so the array length
        // sets the pool size.
        for (int i = 0; i < this.availableInputBufferCount; ++i) {
            this.availableInputBuffers[i] = this.createInputBuffer();
        }
        this.availableOutputBuffers = availableOutputBuffers;
        this.availableOutputBufferCount = availableOutputBuffers.length;
        for (int j = 0; j < this.availableOutputBufferCount; ++j) {
            this.availableOutputBuffers[j] = this.createOutputBuffer();
        }
        (this.decodeThread = new DecodeThread(this)).start();
    }
    
    public SimpleDecoder(final ImageBytesDecoder decoder) {
        // The image pool holds one input and one output buffer, so only one image is in flight at
        // a time.
        this(0, new InputBuffer[1], new ImageOutputBuffer[1]);
        this.decoder = decoder;
    }
    
    public SimpleDecoder(final SubtitleParser decoder) {
        this(1, new SubtitleInputBuffer[2], new SubtitleOutputBuffer[2]);
        // All inputs must still be in the pool before each one is prepared with 1024 bytes.
        Checks.checkState(this.availableInputBufferCount == this.availableInputBuffers.length);
        for (final InputBuffer inputBuffer : this.availableInputBuffers) {
            inputBuffer.ensureSpaceForWrite(1024);
        }
        this.decoder = decoder;
    }
    
    @Override
    public void setPositionUs(final long positionUs) {
    }
    
    @Override
    public final void setOutputStartTimeUs(final long outputStartTimeUs) {
        synchronized (this.lock) {
            // The start time may change only while no input buffer is out or queued, or after a
            // flush.
            Checks.checkState(this.availableInputBufferCount == this.availableInputBuffers.length || this.flushed);
            this.outputStartTimeUs = outputStartTimeUs;
        }
    }
    
    @Override
    public final void queueInputBuffer(final SubtitleInputBuffer inputBuffer) {
        this.submitInputBuffer(inputBuffer);
    }
    
    @Override
    public final Object dequeueInputBuffer() {
        synchronized (this.lock) {
            final DecodeException decodeException = this.decodeException;
            if (decodeException != null) {
                throw sneakyThrow(decodeException);
            }
            Checks.checkState(this.dequeuedInputBuffer == null);
            final int availableInputBufferCount = this.availableInputBufferCount;
            // Pops the top free buffer, e.g. with a count of 2 it returns slot 1 and leaves the
            // count at 1; returns null when every input is in use.
            this.dequeuedInputBuffer = ((availableInputBufferCount == 0) ? null : this.availableInputBuffers[--this.availableInputBufferCount]);
            return this.dequeuedInputBuffer;
        }
    }
    
    @Override
    public final OutputBuffer dequeueOutputBuffer() {
        synchronized (this.lock) {
            final DecodeException decodeException = this.decodeException;
            if (decodeException != null) {
                throw sneakyThrow(decodeException);
            }
            if (this.queuedOutputBuffers.isEmpty()) {
                // Null simply means no decoded output is ready yet.
                return null;
            }
            return (OutputBuffer)this.queuedOutputBuffers.removeFirst();
        }
    }
    
    @Override
    public final void flush() {
        synchronized (this.lock) {
            // Tells the decode thread that any buffer it is decoding right now belongs to before
            // the flush.
            this.flushed = true;
            // The dequeued buffer goes back to the pool too, so the caller must dequeue again
            // after a flush.
            if (this.dequeuedInputBuffer != null) {
                this.dequeuedInputBuffer.clear();
                this.availableInputBuffers[this.availableInputBufferCount++] = this.dequeuedInputBuffer;
                this.dequeuedInputBuffer = null;
            }
            while (!this.queuedInputBuffers.isEmpty()) {
                final InputBuffer inputBuffer = (InputBuffer)this.queuedInputBuffers.removeFirst();
                inputBuffer.clear();
                this.availableInputBuffers[this.availableInputBufferCount++] = inputBuffer;
            }
            // Decoded outputs the caller has not taken are released rather than handed out.
            while (!this.queuedOutputBuffers.isEmpty()) {
                ((OutputBuffer)this.queuedOutputBuffers.removeFirst()).release();
            }
        }
    }
    
    @Override
    public final void release() {
        synchronized (this.lock) {
            this.released = true;
            // Wakes the decode thread if it is waiting, so it sees released and returns false.
            this.lock.notify();
        }
        try {
            this.decodeThread.join();
        }
        catch (InterruptedException ex) {
            // If interrupted while waiting, the interrupt flag is restored and release returns
            // without the thread having finished.
            Thread.currentThread().interrupt();
        }
    }
    
    public final boolean decodeNextBuffer() throws InterruptedException {
        final InputBuffer inputBuffer;
        final OutputBuffer outputBuffer;
        final boolean flushed;
        synchronized (this.lock) {
            // Sleeps until released, or until there is both a queued input and a free output
            // buffer to decode into.
            while (!this.released && !(!this.queuedInputBuffers.isEmpty() && this.availableOutputBufferCount > 0)) {
                this.lock.wait();
            }
            if (this.released) {
                return false;
            }
            inputBuffer = (InputBuffer)this.queuedInputBuffers.removeFirst();
            outputBuffer = this.availableOutputBuffers[--this.availableOutputBufferCount];
            // Read and cleared together, so a flush before this buffer triggers exactly one parser
            // reset.
            flushed = this.flushed;
            this.flushed = false;
        }
        // An input with flag 4 is not decoded; the flag is copied to the output, which then goes
        // through the normal queue step.
        if (inputBuffer.hasFlag(4)) {
            outputBuffer.addFlag(4);
        }
        else {
            outputBuffer.timeUs = inputBuffer.timeUs;
            if (inputBuffer.hasFlag(134217728)) {
                outputBuffer.addFlag(134217728);
            }
            final long timeUs = inputBuffer.timeUs;
            int keepOutput;
            synchronized (this.lock) {
                // Buffers before the output start time are decoded but marked to be skipped
                if (this.outputStartTimeUs != -9223372036854775807L && timeUs < this.outputStartTimeUs) {
                    keepOutput = 0;
                }
                else {
                    keepOutput = 1;
                }
            }
            if (keepOutput == 0) {
                outputBuffer.shouldBeSkipped = true;
            }
            DecodeException decodeException;
            try {
                // Runs outside the lock so the caller can keep dequeuing and submitting while a
                // buffer decodes; runtime exceptions and OutOfMemoryError are wrapped, and other
                // errors propagate.
                decodeException = this.decode(inputBuffer, outputBuffer, flushed);
            }
            catch (RuntimeException ex3) {
                decodeException = this.createDecodeException(ex3);
            }
            catch (OutOfMemoryError ex4) {
                decodeException = this.createDecodeException(ex4);
            }
            if (decodeException != null) {
                synchronized (this.lock) {
                    this.decodeException = decodeException;
                    // The stored error reaches the caller on its next dequeue or submit; false
                    // reports that this decode failed.
                    return false;
                }
            }
        }
        synchronized (this.lock) {
            // Checked again because flush may have run during decoding; such output is released
            // instead of queued.
            if (this.flushed) {
                outputBuffer.release();
            }
            else if (outputBuffer.shouldBeSkipped) {
                outputBuffer.release();
            }
            else {
                this.queuedOutputBuffers.addLast(outputBuffer);
            }
            // The input is cleared before it returns to the pool, so a later dequeue gets an empty
            // buffer.
            inputBuffer.clear();
            this.availableInputBuffers[this.availableInputBufferCount++] = inputBuffer;
        }
        return true;
    }
    
    private InputBuffer createInputBuffer() {
        // Type 0 gives plain image input buffers; any other type gives subtitle buffers.
        switch (this.decoderType) {
            case 0: {
                return new InputBuffer(1);
            }
            default: {
                return new SubtitleInputBuffer(1);
            }
        }
    }
    
    private OutputBuffer createOutputBuffer() {
        switch (this.decoderType) {
            case 0: {
                return new ImageOutputBuffer(this);
            }
            default: {
                return new SubtitleOutputBuffer(this);
            }
        }
    }
    
    public final DecodeException createDecodeException(final Throwable t) {
        switch (this.decoderType) {
            case 0: {
                return new ImageDecodeException("Unexpected decode error", t);
            }
            default: {
                return new SubtitleDecoderException("Unexpected decode error", t);
            }
        }
    }
    
    /**
     * Returns the decoder's own exception rather than throwing it, so decodeNextBuffer can store
     * it; null means success.
     */
    public final DecodeException decode(final InputBuffer inputBuffer, final OutputBuffer outputBuffer, final boolean reset) {
        switch (this.decoderType) {
            case 0: {
                final ImageOutputBuffer imageOutputBuffer = (ImageOutputBuffer)outputBuffer;
                try {
                    final ByteBuffer data = inputBuffer.data;
                    // The image bytes are read straight from the backing array, so the buffer must
                    // be array-backed and start at offset 0.
                    Checks.checkState(data.hasArray());
                    Checks.checkArgument(data.arrayOffset() == 0);
                    imageOutputBuffer.image = ImageBytesDecoder.decode(data.array(), data.remaining());
                    imageOutputBuffer.timeUs = inputBuffer.timeUs;
                    return null;
                }
                catch (ImageDecodeException e) {
                    return e;
                }
            }
            default: {
                final SubtitleInputBuffer subtitleInputBuffer = (SubtitleInputBuffer)inputBuffer;
                final SubtitleOutputBuffer subtitleOutputBuffer = (SubtitleOutputBuffer)outputBuffer;
                try {
                    final ByteBuffer data = subtitleInputBuffer.data;
                    final byte[] array = data.array();
                    final int limit = data.limit();
                    final SubtitleParser parser = (SubtitleParser)this.decoder;
                    if (reset) {
                        // reset is true when a flush happened before this buffer, so parser state
                        // from before the flush is dropped.
                        parser.reset();
                    }
                    // Parses bytes 0 to limit of the backing array.
                    final Subtitle parsedSubtitle = parser.parse(array, 0, limit);
                    final long timeUs = subtitleInputBuffer.timeUs;
                    final long offsetUs = subtitleInputBuffer.offsetUs;
                    subtitleOutputBuffer.timeUs = timeUs;
                    subtitleOutputBuffer.subtitle = parsedSubtitle;
                    // Long.MAX_VALUE means no offset was given, so the buffer time is used, e.g.
                    // timeUs 2,000,000 gives offsetUs 2,000,000.
                    subtitleOutputBuffer.offsetUs = ((offsetUs != Long.MAX_VALUE) ? offsetUs : timeUs);
                    // This overrides the earlier start-time check, so subtitle outputs are queued
                    // unless a flush happened.
                    subtitleOutputBuffer.shouldBeSkipped = false;
                    return null;
                }
                catch (SubtitleDecoderException e) {
                    return e;
                }
            }
        }
    }
    
    /**
     * Clears the buffer, pushes it back on the free stack, and wakes the decode thread only if it
     * can now proceed.
     */
    public final void releaseOutputBuffer(final OutputBuffer outputBuffer) {
        synchronized (this.lock) {
            outputBuffer.clear();
            this.availableOutputBuffers[this.availableOutputBufferCount++] = outputBuffer;
            if (!this.queuedInputBuffers.isEmpty() && this.availableOutputBufferCount > 0) {
                this.lock.notify();
            }
        }
    }
    
    public final void submitInputBuffer(final InputBuffer inputBuffer) {
        synchronized (this.lock) {
            final DecodeException decodeException = this.decodeException;
            if (decodeException != null) {
                throw sneakyThrow(decodeException);
            }
            // Only the buffer most recently handed out by dequeueInputBuffer may be submitted.
            Checks.checkArgument(inputBuffer == this.dequeuedInputBuffer);
            this.queuedInputBuffers.addLast(inputBuffer);
            // The queue is never empty after addLast, so the wake-up depends only on a free output
            // buffer being available.
            if (!this.queuedInputBuffers.isEmpty() && this.availableOutputBufferCount > 0) {
                this.lock.notify();
            }
            this.dequeuedInputBuffer = null;
        }
    }
    
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
