// Stand-in for androidx.media3 (not served by the registries here): opens http(s) URIs through
// the HTTP factory and every other URI (file, content) through the ContentResolver.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource {
    public static final class Factory {
        private final Context context;
        private final DefaultHttpDataSource.Factory upstreamFactory;

        public Factory(final Context context, final DefaultHttpDataSource.Factory upstreamFactory) {
            this.context = context.getApplicationContext();
            this.upstreamFactory = upstreamFactory;
        }

        public InputStream open(final Uri uri) throws IOException {
            final String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return this.upstreamFactory.open(uri);
            }
            // Every non-http URI goes through the ContentResolver here; media3 gives file, asset
            // and raw-resource URIs their own data sources.
            final InputStream input = this.context.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return input;
        }
    }
}
