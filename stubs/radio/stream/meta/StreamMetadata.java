// Stand-in for the stream-metadata library's metadata value: what an ICY stream says about itself.
// A field the stream does not carry is null (channels and show are never in the ICY protocol).
package radio.stream.meta;

public final class StreamMetadata {
    private final String artist, title, show, channels, bitrate, station, genre, url;

    public StreamMetadata(String artist, String title, String show, String channels,
                          String bitrate, String station, String genre, String url) {
        this.artist = artist; this.title = title; this.show = show; this.channels = channels;
        this.bitrate = bitrate; this.station = station; this.genre = genre; this.url = url;
    }

    public String getArtist() { return artist; }
    public String getTitle() { return title; }
    public String getShow() { return show; }
    public String getChannels() { return channels; }
    public String getBitrate() { return bitrate; }
    public String getStation() { return station; }
    public String getGenre() { return genre; }
    public String getUrl() { return url; }

    @Override
    public String toString() {
        return "StreamMetadata{artist=" + artist + ", title=" + title + ", show=" + show
                + ", channels=" + channels + ", bitrate=" + bitrate + ", station=" + station
                + ", genre=" + genre + ", url=" + url + "}";
    }
}
