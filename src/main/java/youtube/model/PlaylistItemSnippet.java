/*
 * Describes one playlist entry: who published it, its text and thumbnails, plus three settable
 * fields that place it: the playlist id, its position and the resource it points to.
 */
package youtube.model;

public class PlaylistItemSnippet {

    private String publishedAt;
    private String channelId;
    private String channelTitle;
    private String title;
    private String description;
    private ThumbnailSet thumbnails;
    private String playlistId;
    /**
     * Primitive int, so an unset position is 0 and cannot be told apart from the first place.
     */
    private int position;
    /**
     * The entry's target is read from here, since this snippet itself holds no video id.
     */
    private ResourceId resourceId;

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ThumbnailSet getThumbnails() {
        return thumbnails;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ResourceId getResourceId() {
        return resourceId;
    }

    public void setResourceId(ResourceId resourceId) {
        this.resourceId = resourceId;
    }
}
