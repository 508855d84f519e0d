/*
 * A playlist resource: BasicResource fields plus a settable snippet and read-only content details
 * holding the item count.
 */
package youtube.model;

public class Playlist extends BasicResource {

    private PlaylistSnippet snippet;
    private ContentDetails contentDetails;

    public PlaylistSnippet getSnippet() {
        return snippet;
    }

    public void setSnippet(PlaylistSnippet snippet) {
        this.snippet = snippet;
    }

    public ContentDetails getContentDetails() {
        return contentDetails;
    }

    public static class ContentDetails {

        /**
         * Primitive int, so a missing count reads as 0, the same as an empty playlist.
         */
        private int itemCount;

        public int getItemCount() {
            return itemCount;
        }
    }
}
