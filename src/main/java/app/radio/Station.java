/*
 * Immutable directory entry for a station: the node text plus url, image, current track and
 * bitrate strings. All of them are fixed in the constructor and only read back through getters.
 */
package app.radio;

/** A playable station of the directory. */
public class Station extends Node {
    private final String url;
    private final String image;
    private final String currentTrack;
    private final String bitrate;

    public Station(String text, String url, String image, String currentTrack, String bitrate) {
        super(text);
        this.url = url;
        this.image = image;
        this.currentTrack = currentTrack;
        this.bitrate = bitrate;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getCurrentTrack() {
        return currentTrack;
    }

    public String getBitrate() {
        return bitrate;
    }
}
