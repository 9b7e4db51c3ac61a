/*
 * Format parser that SimpleDecoder is built with to turn samples into Subtitle objects.
 */
package subtitle;

/**
 * Parses subtitle samples; the decoder's caller hands one in.
 */
public interface SubtitleParser {
    void reset();

    Subtitle parse(byte[] data, int offset, int length) throws SubtitleDecoderException;
}
