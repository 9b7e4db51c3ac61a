/*
 * Exercises SimpleDecoder from a test thread that polls it, with ImageBytesDecoder for images and
 * a recording SubtitleParser for subtitles. Input buffers are taken, filled, timed and flagged,
 * then submitted, and outputs are polled for up to 2 s each. The tests cover skipping inputs
 * before the output start time, carrying flags through, an end-of-stream buffer, and a decode
 * error that surfaces on a later call. They also cover the subtitle offset rule, and a flush that
 * drops queued output and resets the parser.
 */
package decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import codec.InputBuffer;
import codec.OutputBuffer;

import imaging.ImageBytesDecoder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import subtitle.Subtitle;
import subtitle.SubtitleInputBuffer;
import subtitle.SubtitleOutputBuffer;
import subtitle.SubtitleParser;

// Native graphics: BitmapFactory decodes for real, so bytes that are no image give no Bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SimpleDecoderTest {
    /**
     * The subtitle the recording parser returns, holding the text it decoded so outputs can be
     * compared by text.
     */
    private static final class Text implements Subtitle {
        final String text;

        Text(final String text) {
            this.text = text;
        }
    }

    /** Records what it is given; reset is logged too. */
    private static final class Parser implements SubtitleParser {
        final List<String> calls = new ArrayList<>();

        @Override
        public void reset() {
            this.calls.add("reset");
        }

        @Override
        public Subtitle parse(final byte[] data, final int offset, final int length) {
            // Only the slice from offset for length bytes is decoded, since the buffer array may
            // be larger than the data.
            final String text = new String(data, offset, length, StandardCharsets.UTF_8);
            this.calls.add(text);
            return new Text(text);
        }
    }

    /**
     * Polls for a free input buffer for up to 400 × 5 ms = 2 s; if none appears, input stays null
     * and the next line ends the test with a NullPointerException.
     */
    private static void queue(final SimpleDecoder decoder, final byte[] bytes, final long timeUs, final int flags) throws InterruptedException {
        InputBuffer input = (InputBuffer)decoder.dequeueInputBuffer();
        for (int i = 0; i < 400 && input == null; ++i) {
            Thread.sleep(5);
            input = (InputBuffer)decoder.dequeueInputBuffer();
        }
        input.ensureSpaceForWrite(bytes.length);
        // The flip leaves position 0 and limit at the bytes written, so the decoder reads exactly
        // this data.
        input.data.put(bytes).flip();
        input.timeUs = timeUs;
        input.flags = flags;
        decoder.submitInputBuffer(input);
    }

    /**
     * Polls for up to 2 s and returns null if no output appears, so callers can assert on the
     * absence of output.
     */
    private static OutputBuffer next(final SimpleDecoder decoder) throws InterruptedException {
        for (int i = 0; i < 400; ++i) {
            final OutputBuffer output = decoder.dequeueOutputBuffer();
            if (output != null) {
                return output;
            }
            Thread.sleep(5);
        }
        return null;
    }

    @Test
    public void decodesAPngSkipsEarlyInputsAndMarksTheEndOfStream() throws Exception {
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_alarma.png"));
        final SimpleDecoder decoder = new SimpleDecoder(new ImageBytesDecoder());
        // With outputs starting at 1,000 µs, the input at 500 µs must give no output, so the first
        // output seen is the one at 2,000 µs.
        decoder.setOutputStartTimeUs(1000);
        queue(decoder, png, 500, 0);
        // Flag 134217728 must carry over to that input's output.
        queue(decoder, png, 2000, 134217728);
        final ImageOutputBuffer image = (ImageOutputBuffer)next(decoder);
        assertEquals(2000, image.timeUs);
        assertTrue(image.hasFlag(134217728));
        // The app's icon decodes to a 48 × 48 bitmap.
        assertEquals(48, image.image.getWidth());
        assertEquals(48, image.image.getHeight());
        // Releasing the output returns it to the decoder before the next input is queued.
        image.release();
        // An empty buffer with flag 4 must come back as an output carrying flag 4.
        queue(decoder, new byte[0], 0, 4);
        assertTrue(next(decoder).hasFlag(4));
        decoder.release();
    }

    @Test
    public void bytesThatAreNoImageThrowOnTheNextCall() throws Exception {
        final SimpleDecoder decoder = new SimpleDecoder(new ImageBytesDecoder());
        queue(decoder, "no es una imagen".getBytes(StandardCharsets.UTF_8), 0, 0);
        try {
            // The decode runs on the decoder's thread, so the error can only show on some later
            // dequeueOutputBuffer; 2 s of polling gives it time.
            for (int i = 0; i < 400; ++i) {
                decoder.dequeueOutputBuffer();
                Thread.sleep(5);
            }
            fail("no ImageDecodeException");
        }
        catch (Exception e) {
            assertTrue(e instanceof ImageDecodeException);
        }
        decoder.release();
    }

    @Test
    public void decodesSubtitlesWithTheirOffsetAndAFlushDropsQueuedOutput() throws Exception {
        final Parser parser = new Parser();
        final SimpleDecoder decoder = new SimpleDecoder(parser);
        queue(decoder, "Hola".getBytes(StandardCharsets.UTF_8), 5000000, 0);
        final SubtitleOutputBuffer first = (SubtitleOutputBuffer)next(decoder);
        assertEquals("Hola", ((Text)first.subtitle).text);
        // An input with no offset set gives an output offset of 0.
        assertEquals(0, first.offsetUs);
        first.release();

        final SubtitleInputBuffer input = (SubtitleInputBuffer)decoder.dequeueInputBuffer();
        input.data.put("Adiós".getBytes(StandardCharsets.UTF_8)).flip();
        input.timeUs = 6000000;
        // With offsetUs at Long.MAX_VALUE, the output offset is expected to become the input's own
        // time, 6,000,000 µs.
        input.offsetUs = Long.MAX_VALUE;
        decoder.queueInputBuffer(input);
        final SubtitleOutputBuffer second = (SubtitleOutputBuffer)next(decoder);
        assertEquals(6000000, second.offsetUs);
        second.release();

        queue(decoder, "Perdido".getBytes(StandardCharsets.UTF_8), 7000000, 0);
        // The pause lets the decoder thread parse "Perdido" before the flush, so the parser logs
        // it and its output is dropped.
        Thread.sleep(100);
        decoder.flush();
        // After the flush no output may be left, not even the one for "Perdido".
        assertNull(decoder.dequeueOutputBuffer());
        queue(decoder, "Otra vez".getBytes(StandardCharsets.UTF_8), 8000000, 0);
        assertEquals("Otra vez", ((Text)((SubtitleOutputBuffer)next(decoder)).subtitle).text);
        // The log shows the order: "Perdido" was parsed, then the flush called reset before "Otra
        // vez".
        assertEquals("[Hola, Adiós, Perdido, reset, Otra vez]", parser.calls.toString());
        decoder.release();
    }
}
