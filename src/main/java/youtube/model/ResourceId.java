/*
 * Kind, video id and channel id have setters, so a reference can be built in code; the playlist id
 * has no setter.
 */
package youtube.model;

/**
 * Names a video, channel or playlist by its kind ("youtube#video", ...) and id.
 */
public class ResourceId {

    /**
     * Compare this kind string to decide which id field holds the value; the other id fields may
     * be null.
     */
    private String kind;
    private String videoId;
    private String channelId;
    private String playlistId;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getPlaylistId() {
        return playlistId;
    }
}
