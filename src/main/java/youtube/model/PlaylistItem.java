/*
 * One playlist entry: BasicResource fields plus a settable snippet that places it and names its
 * target.
 */
package youtube.model;

public class PlaylistItem extends BasicResource {

    private PlaylistItemSnippet snippet;

    public PlaylistItemSnippet getSnippet() {
        return snippet;
    }

    public void setSnippet(PlaylistItemSnippet snippet) {
        this.snippet = snippet;
    }
}
