/*
 * Browses the top level of one channel in two steps. When the channel fetch succeeds, it asks for
 * the channel's sections and passes both the channel and the saved paging values to
 * SectionListHandler, which builds the page. A failed channel fetch ends the query with UNKNOWN.
 */
package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;

import youtube.model.Channel;

class ChannelDetailsHandler implements YouTubeUtils.ChannelCallback {
    final YouTubeQueryHandler queryHandler;
    /**
     * Query state that SectionListHandler and its nested handler later complete or fail.
     */
    final MediaQueryAsyncHandler.QueryParams state;
    final String channelId;
    /**
     * Decimal index of the first entry on the page, or null for the first page; SectionListHandler
     * parses it.
     */
    final String pageToken;
    final long pageSize;
    /**
     * Media id of the channel view; every section item path is built under it.
     */
    final String basePath;

    ChannelDetailsHandler(YouTubeQueryHandler queryHandler, String channelId, String pageToken, long pageSize, String mediaId, MediaQueryAsyncHandler.QueryParams state) {
        this.queryHandler = queryHandler;
        this.channelId = channelId;
        this.pageToken = pageToken;
        this.pageSize = pageSize;
        this.basePath = mediaId;
        this.state = state;
    }

    @Override
    public void onSuccess(Channel result) {
        YouTubeUtils.getInstance().getChannelSections(channelId, new SectionListHandler(this, result));
    }

    @Override
    public void onFailure(Throwable t) {
        queryHandler.finishWithStatus(state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }
}
