/*
 * A video resource: BasicResource fields plus a settable snippet and content details, and a label
 * that travels with the object but not with its data.
 */
package youtube.model;

public class Video extends BasicResource {

    private VideoSnippet snippet;
    private ContentDetails contentDetails;
    /**
     * Marked transient, so Java serialization and Gson under its default settings skip it; it is
     * never read from or written to the resource's JSON.
     */
    private transient String label;

    public VideoSnippet getSnippet() {
        return snippet;
    }

    public void setSnippet(VideoSnippet snippet) {
        this.snippet = snippet;
    }

    public ContentDetails getContentDetails() {
        return contentDetails;
    }

    public void setContentDetails(ContentDetails contentDetails) {
        this.contentDetails = contentDetails;
    }

    /**
     * Not part of the resource: set by the client, e.g. to the playlist item id.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static class ContentDetails {

        /**
         * ISO 8601, e.g. "PT4M13S".
         */
        private String duration;

        /**
         * Returns the raw ISO 8601 text; callers convert it themselves, e.g. PT4M13S is 4 × 60 +
         * 13 = 253 seconds.
         */
        public String getDuration() {
            return duration;
        }
    }
}
