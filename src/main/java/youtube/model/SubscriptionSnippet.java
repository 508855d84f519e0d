/*
 * Descriptive part of a subscription: its text and thumbnails are read-only, and resourceId is the
 * only field that can be set.
 */
package youtube.model;

public class SubscriptionSnippet {

    /**
     * Raw text; nothing here parses it.
     */
    private String publishedAt;
    private String title;
    private String customUrl;
    private String description;
    private ThumbnailSet thumbnails;
    /**
     * Names the subscribed-to resource; check its kind before reading a particular id field.
     */
    private ResourceId resourceId;

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getTitle() {
        return title;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public String getDescription() {
        return description;
    }

    public ThumbnailSet getThumbnails() {
        return thumbnails;
    }

    public ResourceId getResourceId() {
        return resourceId;
    }

    public void setResourceId(ResourceId resourceId) {
        this.resourceId = resourceId;
    }
}
