// Stand-in for the stream-metadata library's ExoPlayer DataSource.Factory: makes IcyDataSources
// that read a SHOUTcast/Icecast stream over OkHttp and report its titles.
package radio.stream.meta;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import okhttp3.OkHttpClient;

public final class IcyDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient client;
    private final String userAgent;
    private final TransferListener listener;
    private final MetadataListener metadataListener;

    public IcyDataSourceFactory(OkHttpClient client, String userAgent, TransferListener listener,
                                MetadataListener metadataListener) {
        this.client = client;
        this.userAgent = userAgent;
        this.listener = listener;
        this.metadataListener = metadataListener;
    }

    @Override
    public DataSource createDataSource() {
        IcyDataSource source = new IcyDataSource(client, userAgent, metadataListener);
        if (listener != null) source.addTransferListener(listener);
        return source;
    }
}
