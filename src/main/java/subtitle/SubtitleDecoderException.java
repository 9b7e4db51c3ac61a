/*
 * Checked failure a SubtitleParser throws for a sample it cannot parse.
 */
package subtitle;

import codec.DecodeException;

public final class SubtitleDecoderException extends DecodeException {
    public SubtitleDecoderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
