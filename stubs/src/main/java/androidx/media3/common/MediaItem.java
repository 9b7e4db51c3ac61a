// Stand-in for androidx.media3 (not served by the registries here): a URI and its MIME type.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /** Null when the item has no URI. */
    public final LocalConfiguration localConfiguration;

    private MediaItem(final LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        private LocalConfiguration(final Uri uri, final String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;

        public Builder setUri(final Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(final String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(this.uri == null ? null : new LocalConfiguration(this.uri, this.mimeType));
        }
    }
}
