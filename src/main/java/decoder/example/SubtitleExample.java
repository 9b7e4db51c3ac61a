/*
 * Runs SimpleDecoder end to end with an inline parser that turns each sample into trimmed UTF-8
 * text. For each line it dequeues an input buffer, fills and queues it, polls for the output,
 * prints it and releases it before the next line, so only one input and one output are in use at a
 * time.
 */
package decoder.example;

import codec.OutputBuffer;

import decoder.SimpleDecoder;

import java.nio.charset.StandardCharsets;

import subtitle.Subtitle;
import subtitle.SubtitleInputBuffer;
import subtitle.SubtitleOutputBuffer;
import subtitle.SubtitleParser;

/**
 * Decodes two subtitle lines through SimpleDecoder with a parser of its own and prints them.
 */
public final class SubtitleExample {
    /**
     * Minimal Subtitle that carries the parsed text; it is read back by casting the output's
     * subtitle.
     */
    static final class Line implements Subtitle {
        final String text;

        Line(final String text) {
            this.text = text;
        }
    }

    public static void main(final String[] args) throws InterruptedException {
        final SimpleDecoder decoder = new SimpleDecoder(new SubtitleParser() {
            @Override
            public void reset() {
            }

            @Override
            public Subtitle parse(final byte[] data, final int offset, final int length) {
                return new Line(new String(data, offset, length, StandardCharsets.UTF_8).trim());
            }
        });
        final String[] lines = { "Buenos días", "Son las seis y media" };
        for (int i = 0; i < lines.length; ++i) {
            final SubtitleInputBuffer input = (SubtitleInputBuffer)decoder.dequeueInputBuffer();
            input.data.put(lines[i].getBytes(StandardCharsets.UTF_8)).flip();
            // Samples are two seconds apart: 0 and 2,000,000 microseconds.
            input.timeUs = i * 2000000L;
            // Long.MAX_VALUE asks for the sample's own time as the offset, so the lines print as 0
            // ms and 2000 ms.
            input.offsetUs = Long.MAX_VALUE;
            decoder.queueInputBuffer(input);
            OutputBuffer output;
            // dequeueOutputBuffer returns null until the output is ready, so this loop polls every
            // 5 ms.
            while ((output = decoder.dequeueOutputBuffer()) == null) {
                Thread.sleep(5);
            }
            final SubtitleOutputBuffer subtitle = (SubtitleOutputBuffer)output;
            System.out.println(subtitle.offsetUs / 1000 + " ms: " + ((Line)subtitle.subtitle).text);
            // Releasing hands the buffer back to the decoder's pool for the next line.
            subtitle.release();
        }
        decoder.release();
    }
}
