/*
 * Category resource: BasicResource fields plus a read-only snippet with the category title and its
 * channel id.
 */
package youtube.model;

/**
 * A video or guide category.
 */
public class VideoCategory extends BasicResource {

    private Snippet snippet;

    public Snippet getSnippet() {
        return snippet;
    }

    public static class Snippet {

        private String title;
        private String channelId;

        public String getTitle() {
            return title;
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
