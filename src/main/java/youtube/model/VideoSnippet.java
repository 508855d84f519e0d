/*
 * Descriptive part of a video; every field has a setter, so a snippet can be built in code as well
 * as parsed.
 */
package youtube.model;

public class VideoSnippet {

    /**
     * Kept as text; a value set here is not checked for format.
     */
    private String publishedAt;
    private String channelId;
    private String channelTitle;
    private String title;
    private String description;
    private ThumbnailSet thumbnails;

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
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

    public void setDescription(String description) {
        this.description = description;
    }

    public ThumbnailSet getThumbnails() {
        return thumbnails;
    }

    /**
     * The set is stored by reference, so later changes to that object show through this snippet.
     */
    public void setThumbnails(ThumbnailSet thumbnails) {
        this.thumbnails = thumbnails;
    }
}
