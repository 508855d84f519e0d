/*
 * Final step for a multi-channel section. It converts the fetched channels into channel items and
 * completes the query through SectionsListHandler's ChannelSectionsHandler, which holds the query
 * handler and the query state.
 */
package com.torlemex.musicbox.MediaQuery;

import java.util.ArrayList;
import java.util.List;

import com.torlemex.musicbox.MediaView.ChannelItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;

import youtube.model.Channel;

class SectionChannelsHandler implements YouTubeUtils.ChannelListCallback {
    final SectionsListHandler sectionsListHandler;

    @Override
    public void onSuccess(int total, List<Channel> result, String nextToken) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (Channel res: result) {
            // Under youtube/search/channels a path such as youtube/search/channels/X has four
            // segments, which startBrowse sends to browseChannelDetails.
            ChannelItem item = sectionsListHandler.channelSectionsHandler.queryHandler.toChannelItem(res, "youtube/search/channels");
            items.add(item);
        }
        // The total and next token come from the service, so later pages continue with the
        // service's own paging.
        sectionsListHandler.channelSectionsHandler.queryHandler.onQueryComplete(sectionsListHandler.channelSectionsHandler.state, items.size(), total, items, nextToken);
    }

    SectionChannelsHandler(SectionsListHandler sectionsListHandler) {
        this.sectionsListHandler = sectionsListHandler;
    }

    @Override
    public void onFailure(Throwable t) {
        // Any failure of the batch fetch ends the query with UNKNOWN.
        sectionsListHandler.channelSectionsHandler.queryHandler.finishWithStatus(sectionsListHandler.channelSectionsHandler.state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }
}
