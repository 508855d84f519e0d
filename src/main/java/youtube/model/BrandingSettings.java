/*
 * Wraps the channel branding settings that Channel exposes through getBrandingSettings.
 */
package youtube.model;

public class BrandingSettings {

    private ChannelSettings channel;

    public ChannelSettings getChannel() {
        return channel;
    }
}
