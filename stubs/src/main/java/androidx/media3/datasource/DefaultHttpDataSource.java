// Stand-in for androidx.media3 (not served by the registries here): the HTTP settings, and
// open(), which the stand-in player uses to reach a stream.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource {
    public static final class Factory {
        private String userAgent;
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;

        public Factory setUserAgent(final String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(final boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        public Factory setConnectTimeoutMs(final int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(final int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        /** Opens the body of a 2xx answer, following up to 20 redirects by hand. */
        public InputStream open(final Uri uri) throws IOException {
            URL url = new URL(uri.toString());
            for (int redirects = 0; redirects <= 20; ++redirects) {
                final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(this.connectTimeoutMs);
                conn.setReadTimeout(this.readTimeoutMs);
                conn.setInstanceFollowRedirects(false);
                if (this.userAgent != null) {
                    conn.setRequestProperty("User-Agent", this.userAgent);
                }
                final int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    return conn.getInputStream();
                }
                final String location = conn.getHeaderField("Location");
                conn.disconnect();
                // Any 3xx carrying a Location is followed here. Media3 follows only 300, 301, 302,
                // 303, 307 and 308, and for codes outside 2xx it throws its own
                // InvalidResponseCodeException rather than a plain IOException.
                if (code < 300 || code > 399 || location == null) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                final URL next = new URL(url, location);
                if (!this.allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                    throw new IOException("Cross-protocol redirect to " + next);
                }
                url = next;
            }
            throw new IOException("Too many redirects from " + uri);
        }
    }
}
