/*
 * Descriptive part of a channel: its title, custom url, description, owning channel id and title,
 * publish time and thumbnails, all read-only.
 */
package youtube.model;

public class ChannelSnippet {

    private String title;
    private String customUrl;
    private String description;
    private String channelId;
    private String channelTitle;
    /**
     * Kept as the raw text received; nothing here parses it into a date.
     */
    private String publishedAt;
    /**
     * May be null, so check it before reading any size.
     */
    private ThumbnailSet thumbnails;

    public String getTitle() {
        return title;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public ThumbnailSet getThumbnails() {
        return thumbnails;
    }
}
