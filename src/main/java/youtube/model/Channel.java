/*
 * A channel resource: BasicResource's kind, etag and id plus its snippet, statistics and branding
 * settings, each reached through a getter.
 */
package youtube.model;

public class Channel extends BasicResource {

    private ChannelSnippet snippet;
    private Statistics statistics;
    private BrandingSettings brandingSettings;

    public ChannelSnippet getSnippet() {
        return snippet;
    }

    public void setSnippet(ChannelSnippet snippet) {
        this.snippet = snippet;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public BrandingSettings getBrandingSettings() {
        return brandingSettings;
    }

    public static class Statistics {

        /**
         * Counts are kept as text, so callers parse them, and a missing count reads as null rather
         * than zero.
         */
        private String subscriberCount;
        private String videoCount;

        public String getSubscriberCount() {
            return subscriberCount;
        }

        public String getVideoCount() {
            return videoCount;
        }
    }
}
