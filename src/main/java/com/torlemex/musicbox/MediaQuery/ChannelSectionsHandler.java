/*
 * Starts browsing one multi-item section of a channel. It fetches the channel and, only if the
 * channel's branding enables the browse view, asks for the channel's sections; SectionsListHandler
 * then looks for sectionId among them. Otherwise the query completes with an empty list, which
 * onQueryComplete reports as NO_MATCHES on a first page.
 */
package com.torlemex.musicbox.MediaQuery;

import android.util.Log;

import java.util.ArrayList;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;

import youtube.model.Channel;

class ChannelSectionsHandler implements YouTubeUtils.ChannelCallback {
    final YouTubeQueryHandler queryHandler;
    final MediaQueryAsyncHandler.QueryParams state;
    final String channelId;
    final String sectionId;
    /**
     * Size limit passed on to the batch fetch of the section's playlists or channels.
     */
    final long pageSize;

    ChannelSectionsHandler(YouTubeQueryHandler queryHandler, MediaQueryAsyncHandler.QueryParams state, String channelId, String sectionId, long pageSize) {
        this.queryHandler = queryHandler;
        this.state = state;
        this.channelId = channelId;
        this.sectionId = sectionId;
        this.pageSize = pageSize;
    }

    @Override
    public void onSuccess(Channel result) {
        // A null anywhere in the branding chain, or a false browse-view flag, counts as having no
        // sections.
        if (result == null || result.getBrandingSettings() == null || result.getBrandingSettings().getChannel() == null
                || result.getBrandingSettings().getChannel().getShowBrowseView() == null  || !result.getBrandingSettings().getChannel().getShowBrowseView()) {
            Log.i("YouTubeQueryHandler", "no channel sections");
            queryHandler.onQueryComplete(state, 0, 0, new ArrayList<MediaItem>(), null);
        } else {
            YouTubeUtils.getInstance().getChannelSections(channelId, new SectionsListHandler(this));
        }
    }

    @Override
    public void onFailure(Throwable t) {
        queryHandler.finishWithStatus(state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }
}
