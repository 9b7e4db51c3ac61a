// Stand-in for androidx.media3 (not served by the registries here): the player's listener and
// repeat mode.
package androidx.media3.common;

public interface Player {
    int REPEAT_MODE_ONE = 1;

    interface Listener {
        default void onIsPlayingChanged(final boolean isPlaying) {
        }

        default void onPlayerError(final PlaybackException error) {
        }
    }
}
