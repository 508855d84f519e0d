/*
 * Registers a listener that receives each changed metadata string.
 */
package com.torlemex.musicbox.proxies;

public interface  MetadataSource
{
    void setMetadataListener(MetadataListener listener);

    interface MetadataListener
    {
        void onMetadataChanged(String metadata);
    }
}
