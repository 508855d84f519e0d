/*
 * Read-only holder with no setters: its fields are filled by reflection, such as a JSON parser, or
 * stay at their defaults.
 */
package youtube.model;

import java.util.List;

/**
 * The channel part of a channel's branding settings.
 */
public class ChannelSettings {

    private String featuredChannelsTitle;
    private List<String> featuredChannelsUrls;
    /**
     * Boxed Boolean, so an absent flag reads as null, distinct from false, and unboxing that null
     * throws NullPointerException.
     */
    private Boolean showBrowseView;

    public String getFeaturedChannelsTitle() {
        return featuredChannelsTitle;
    }

    public List<String> getFeaturedChannelsUrls() {
        return featuredChannelsUrls;
    }

    public Boolean getShowBrowseView() {
        return showBrowseView;
    }
}
