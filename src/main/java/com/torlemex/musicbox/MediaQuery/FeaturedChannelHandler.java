/*
 * Builds the featured-channels page of a channel. After the channel fetch it reads the featured
 * channel ids from the branding settings and requests them all in one call, which
 * FeaturedChannelsHandler turns into items. Missing branding settings, or no featured list,
 * complete the query with an empty list, so a first page reports NO_MATCHES.
 */
package com.torlemex.musicbox.MediaQuery;

import android.util.Log;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import youtube.model.Channel;
import youtube.model.ChannelSettings;

/**
 * Shared with FeaturedChannelsHandler, which reads the query handler and state through this
 * object.
 */
class FeaturedChannelHandler implements YouTubeUtils.ChannelCallback {
    final MediaQueryAsyncHandler.QueryParams state;
    final YouTubeQueryHandler queryHandler;

    FeaturedChannelHandler(YouTubeQueryHandler queryHandler, MediaQueryAsyncHandler.QueryParams state) {
        this.queryHandler = queryHandler;
        this.state = state;
    }

    @Override
    public void onSuccess(Channel result) {
        if (result == null || result.getBrandingSettings() == null || result.getBrandingSettings().getChannel() == null) {
            Log.i("YouTubeQueryHandler", "no channel featured");
            queryHandler.onQueryComplete(state, 0, 0, new ArrayList<MediaItem>(), null);
        } else {
            ChannelSettings settings = result.getBrandingSettings().getChannel();
            // Only the presence of the list is checked; an empty list still goes to the service.
            if (settings.getFeaturedChannelsUrls() != null) {
                List<String> channelIds = settings.getFeaturedChannelsUrls();
                // The ids are joined by TimeUtils.join into one request, and the size argument is
                // min(count, 50): 12 ids ask for 12 and 70 ids ask for 50.
                YouTubeUtils.getInstance().getChannelsById(TimeUtils.join(channelIds), null,
                        Math.min(channelIds.size(), 50), new FeaturedChannelsHandler(this));
            } else {
                queryHandler.onQueryComplete(state, 0, 0, new ArrayList<MediaItem>(), null);
            }
        }
    }

    @Override
    public void onFailure(Throwable t) {
        queryHandler.finishWithStatus(state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }
}
