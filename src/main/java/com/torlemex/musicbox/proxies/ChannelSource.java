/*
 * Declares channel editing by index (delete, move, insert into a sendbox) and a listener told of
 * selection or list changes, with sender URI and items.
 */
package com.torlemex.musicbox.proxies;

import java.util.ArrayList;

import com.torlemex.musicbox.channel.PlayListChannel;

public interface ChannelSource
{
    interface ChannelListener
    {
        void onChannelSelected(int index);
        void onChannelsChanged(int index, String senderUri, ArrayList<PlayListChannel> items);
    }

    void setChannelListener(ChannelListener listener);

    void deleteChannel(int index);

    void moveChannel(int from, int to);

    void insertChannel(int sendbox, int index, PlayListChannel channel);
}
