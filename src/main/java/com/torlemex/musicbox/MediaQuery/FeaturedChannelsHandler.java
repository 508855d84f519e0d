/*
 * Turns the batch of featured channels into channel items under youtube/search/channels and
 * completes the query through the owning FeaturedChannelHandler's query handler and state. A
 * failed batch ends the query with UNKNOWN.
 */
package com.torlemex.musicbox.MediaQuery;

import java.util.ArrayList;
import java.util.List;

import com.torlemex.musicbox.MediaView.ChannelItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;

import youtube.model.Channel;

class FeaturedChannelsHandler implements YouTubeUtils.ChannelListCallback {
    final FeaturedChannelHandler featuredHandler;

    @Override
    public void onSuccess(int total, List<Channel> result, String nextToken) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (Channel res: result) {
            // The search-channel base path lets startBrowse route a later open of the item to
            // browseChannelDetails.
            ChannelItem item = featuredHandler.queryHandler.toChannelItem(res, "youtube/search/channels");
            items.add(item);
        }
        // The count passed on is the number of items built; the total and next token come from the
        // service.
        featuredHandler.queryHandler.onQueryComplete(featuredHandler.state, items.size(), total, items, nextToken);
    }

    FeaturedChannelsHandler(FeaturedChannelHandler featuredHandler) {
        this.featuredHandler = featuredHandler;
    }

    @Override
    public void onFailure(Throwable t) {
        featuredHandler.queryHandler.finishWithStatus(featuredHandler.state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }
}
