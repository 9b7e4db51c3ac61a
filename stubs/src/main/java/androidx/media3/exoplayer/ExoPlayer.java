// Stand-in for androidx.media3's ExoPlayer (not served by the registries here), a device stand-in:
// prepare() opens the item's URI on its own thread and reads its first bytes, then reports on the
// main looper that it plays (once playWhenReady) or onPlayerError. It decodes and sounds nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private int repeatMode;
    private float volume = 1.0f;
    private boolean playWhenReady;
    private boolean ready;
    private boolean playing;
    // Raised by prepare, stop and release, so a load that was overtaken reports nothing.
    private int generation;

    private ExoPlayer(final Builder builder) {
        this.mediaSourceFactory = builder.mediaSourceFactory;
    }

    public static final class Builder {
        /**
         * Left null unless setMediaSourceFactory is called. Load then fails with a
         * NullPointerException reported through onPlayerError, whereas media3 falls back to a
         * default media source factory.
         */
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(final Context context) {
        }

        public Builder setMediaSourceFactory(final DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }

    // Nothing sounds and no device sleeps here, so attributes and wake mode change nothing.
    public void setAudioAttributes(final AudioAttributes audioAttributes, final boolean handleAudioFocus) {
    }

    public void setWakeMode(final int wakeMode) {
    }

    public void addListener(final Player.Listener listener) {
        this.listeners.add(listener);
    }

    public void setVolume(final float volume) {
        // Stored as given; media3 clamps the volume to the range 0 to 1.
        this.volume = volume;
    }

    public float getVolume() {
        return this.volume;
    }

    public void setRepeatMode(final int repeatMode) {
        // Only stored: playback here never reaches an end, so nothing repeats, unlike
        // REPEAT_MODE_ONE in media3.
        this.repeatMode = repeatMode;
    }

    public int getRepeatMode() {
        return this.repeatMode;
    }

    public void setMediaItem(final MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public MediaItem getCurrentMediaItem() {
        return this.mediaItem;
    }

    public void setPlayWhenReady(final boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        this.updatePlaying();
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public void prepare() {
        final int loadGeneration = ++this.generation;
        final MediaItem item = this.mediaItem;
        this.ready = false;
        this.updatePlaying();
        new Thread(() -> {
            final PlaybackException error = this.load(item);
            this.mainHandler.post(() -> {
                if (loadGeneration != this.generation) {
                    return;
                }
                if (error != null) {
                    for (final Player.Listener listener : this.listeners) {
                        listener.onPlayerError(error);
                    }
                    return;
                }
                this.ready = true;
                this.updatePlaying();
            });
        }, "ExoPlayer:Load").start();
    }

    public void stop() {
        ++this.generation;
        this.ready = false;
        this.updatePlaying();
    }

    public void release() {
        this.stop();
        this.listeners.clear();
    }

    private PlaybackException load(final MediaItem item) {
        if (item == null || item.localConfiguration == null) {
            return new PlaybackException("No URI to play", null);
        }
        try (InputStream input = this.mediaSourceFactory.dataSourceFactory.open(item.localConfiguration.uri)) {
            // Only this first read is checked. A source that fails later never raises
            // onPlayerError here, unlike media3, which keeps reading.
            if (input.read(new byte[4096]) < 0) {
                throw new IOException("Empty source: " + item.localConfiguration.uri);
            }
            return null;
        }
        catch (IOException | RuntimeException e) {
            return new PlaybackException("Source error", e);
        }
    }

    private void updatePlaying() {
        final boolean nowPlaying = this.ready && this.playWhenReady;
        if (nowPlaying != this.playing) {
            this.playing = nowPlaying;
            for (final Player.Listener listener : this.listeners) {
                listener.onIsPlayingChanged(nowPlaying);
            }
        }
    }
}
