// Stand-in for androidx.media3 (not served by the registries here): why playback failed.
package androidx.media3.common;

public class PlaybackException extends Exception {
    /**
     * Takes no error code, unlike media3's constructor.
     */
    public PlaybackException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
