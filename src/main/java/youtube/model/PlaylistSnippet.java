/*
 * Descriptive part of a playlist; the title is its only settable field, and the rest are
 * read-only.
 */
package youtube.model;

public class PlaylistSnippet {

    /**
     * Raw text as received, not parsed into a date.
     */
    private String publishedAt;
    private String channelId;
    private String channelTitle;
    private String title;
    private String description;
    /**
     * May be null, so check it before choosing a size.
     */
    private ThumbnailSet thumbnails;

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

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public ThumbnailSet getThumbnails() {
        return thumbnails;
    }
}
