// Stand-in for androidx.media3 (not served by the registries here): hands the data source factory
// on to the player.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultDataSource;

/**
 * Only stores the factory; media3's builds media sources.
 */
public final class DefaultMediaSourceFactory {
    public final DefaultDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(final DefaultDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
