// Stand-in for the stream-metadata library's ExoPlayer DataSource: fetches an ICY stream with
// OkHttp, strips the interleaved metadata blocks and hands ExoPlayer only the audio bytes.
package radio.stream.meta;

import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class IcyDataSource extends BaseDataSource {
    private final OkHttpClient client;
    private final String userAgent;
    private final MetadataListener metadataListener;

    private Uri uri;
    private Response response;
    private InputStream in;
    private Map<String, List<String>> headers = Collections.emptyMap();
    private boolean opened;
    private int metaInt;          // 0: the stream has no metadata blocks
    private int audioLeft;        // audio bytes until the next metadata block
    private String lastStreamTitle;

    IcyDataSource(OkHttpClient client, String userAgent, MetadataListener metadataListener) {
        super(/* isNetwork= */ true);
        this.client = client;
        this.userAgent = userAgent;
        this.metadataListener = metadataListener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        Request.Builder request = new Request.Builder().url(uri.toString())
                .header("User-Agent", userAgent)
                .header("Icy-MetaData", "1");
        for (Map.Entry<String, String> h : dataSpec.httpRequestHeaders.entrySet()) {
            request.header(h.getKey(), h.getValue());
        }
        try {
            response = client.newCall(request.build()).execute();
        } catch (IOException e) {
            throw new IOException("Connection failed: " + e.getMessage(), e);
        }
        if (!response.isSuccessful()) {
            String message = "HTTP " + response.code() + " " + response.message() + " for " + uri;
            response.close();
            response = null;
            // A FileNotFoundException makes ExoPlayer fail at once instead of retrying.
            throw new FileNotFoundException(message);
        }
        String metaIntHeader = response.header("icy-metaint");
        metaInt = metaIntHeader == null ? 0 : Integer.parseInt(metaIntHeader.trim());
        audioLeft = metaInt;
        headers = response.headers().toMultimap();
        headers.remove("icy-metaint");
        in = response.body().byteStream();
        opened = true;
        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (metaInt > 0 && audioLeft == 0 && !readMetadataBlock()) return C.RESULT_END_OF_INPUT;
        int n = in.read(buffer, offset, metaInt > 0 ? Math.min(length, audioLeft) : length);
        if (n == -1) return C.RESULT_END_OF_INPUT;
        if (metaInt > 0) audioLeft -= n;
        bytesTransferred(n);
        return n;
    }

    /** Reads one length byte and its L*16 bytes of metadata text; false at end of stream. */
    private boolean readMetadataBlock() throws IOException {
        int blocks = in.read();
        if (blocks == -1) return false;
        byte[] text = new byte[blocks * 16];
        for (int got = 0; got < text.length; ) {
            int n = in.read(text, got, text.length - got);
            if (n == -1) return false;
            got += n;
        }
        if (text.length > 0) onMetadataText(new String(text, StandardCharsets.UTF_8));
        audioLeft = metaInt;
        return true;
    }

    private void onMetadataText(String text) {
        int start = text.indexOf("StreamTitle='");
        if (start < 0) return;
        start += "StreamTitle='".length();
        int end = text.indexOf("';", start);
        if (end < 0) end = Math.max(start, text.lastIndexOf('\''));
        String streamTitle = text.substring(start, end);
        if (streamTitle.equals(lastStreamTitle)) return;
        lastStreamTitle = streamTitle;
        String artist = null, title = null;
        int dash = streamTitle.indexOf(" - ");
        if (dash >= 0) {
            artist = streamTitle.substring(0, dash);
            title = streamTitle.substring(dash + 3);
        } else if (!streamTitle.isEmpty()) {
            title = streamTitle;
        }
        if (metadataListener != null) {
            metadataListener.onMetadataReceived(new StreamMetadata(artist, title, null, null,
                    response.header("icy-br"), response.header("icy-name"),
                    response.header("icy-genre"), response.header("icy-url")));
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return headers;
    }

    @Override
    public void close() throws IOException {
        if (response != null) {
            response.close();
            response = null;
        }
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
