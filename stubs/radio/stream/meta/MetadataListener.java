// Stand-in for the stream-metadata library's listener: receives the titles of an ICY stream.
package radio.stream.meta;

public interface MetadataListener {
    void onMetadataReceived(StreamMetadata metadata);
}
