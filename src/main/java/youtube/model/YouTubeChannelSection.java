/*
 * A channel section: BasicResource fields plus a snippet with its type, style, title and position
 * on the channel, content details listing the playlists or channels it shows, and targeting
 * telling where it appears, all read-only.
 */
package youtube.model;

import java.util.List;

public class YouTubeChannelSection extends BasicResource {

    private Snippet snippet;
    private ContentDetails contentDetails;
    private RegionSupport targeting;

    public Snippet getSnippet() {
        return snippet;
    }

    public ContentDetails getContentDetails() {
        return contentDetails;
    }

    public RegionSupport getTargeting() {
        return targeting;
    }

    public static class Snippet {

        private String type;
        private String style;
        private String channelId;
        private String title;
        private String description;
        /**
         * Primitive, so an absent position reads as 0.
         */
        private int position;

        public String getType() {
            return type;
        }

        public String getStyle() {
            return style;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class ContentDetails {

        /**
         * The getters are named ...Ids but return the fields playlists and channels; Gson fills
         * fields by their own names, so these field names must match the JSON keys, and either
         * list may be null.
         */
        private List<String> playlists;
        private List<String> channels;

        public List<String> getPlaylistIds() {
            return playlists;
        }

        public List<String> getChannelIds() {
            return channels;
        }
    }
}
