// Stand-in for androidx.media3 (not served by the registries here): audio attributes, only held.
package androidx.media3.common;

public final class AudioAttributes {
    public final int contentType;
    public final int usage;

    private AudioAttributes(final int contentType, final int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static final class Builder {
        private int contentType;
        /**
         * An unset usage stays 0 in this stub; the media3 builder starts at C.USAGE_MEDIA.
         */
        private int usage;

        public Builder setContentType(final int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(final int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(this.contentType, this.usage);
        }
    }
}
