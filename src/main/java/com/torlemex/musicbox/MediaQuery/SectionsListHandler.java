/*
 * Second step of browsing a multi section. From the channel's section list it picks each section
 * whose id equals the requested one, then fetches that section's playlists or, when it lists none,
 * its channels, in one batch limited to pageSize. The nested SectionPlaylistsHandler, or
 * SectionChannelsHandler, finishes the query with the fetched items. A failed section lookup ends
 * the query with UNKNOWN.
 */
package com.torlemex.musicbox.MediaQuery;

import java.util.ArrayList;
import java.util.List;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;
import com.torlemex.musicbox.utils.TimeUtils;

import youtube.model.Playlist;
import youtube.model.YouTubeChannelSection;

class SectionsListHandler implements YouTubeUtils.SectionListCallback {
    /**
     * Holds the section id, page size, query handler and state for this lookup.
     */
    final ChannelSectionsHandler channelSectionsHandler;

    @Override
    public void onSuccess(int total, List<YouTubeChannelSection> result, String nextToken) {
        for (YouTubeChannelSection res : result) {
            // equals is called on sectionId, so it must not be null. Sections without content
            // details are passed over.
            if (channelSectionsHandler.sectionId.equals(res.getId()) &&
                    res.getContentDetails() != null) {
                List<String> playlistIds = res.getContentDetails().getPlaylistIds();
                // A non-empty playlist list takes priority; continue skips the channel check, so a
                // section never triggers both fetches.
                if (playlistIds != null && !playlistIds.isEmpty()){
                    YouTubeUtils.getInstance().getPlaylistsById(TimeUtils.join(playlistIds), null,
                            channelSectionsHandler.pageSize, new SectionPlaylistsHandler(this));
                    continue;
                }
                List<String> channelIds = res.getContentDetails().getChannelIds();
                // Channels are fetched only when the section lists no playlists.
                if (channelIds != null && !channelIds.isEmpty()) {
                    YouTubeUtils.getInstance().getChannelsById(TimeUtils.join(channelIds), null,
                            channelSectionsHandler.pageSize, new SectionChannelsHandler(this));
                }
            }
        }
    }

    SectionsListHandler(ChannelSectionsHandler channelSectionsHandler) {
        this.channelSectionsHandler = channelSectionsHandler;
    }

    @Override
    public void onFailure(Throwable t) {
        channelSectionsHandler.queryHandler.finishWithStatus(channelSectionsHandler.state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }

    /**
     * Turns the fetched playlists of the section into playlist items and completes the query.
     */
    static class SectionPlaylistsHandler implements YouTubeUtils.PlaylistListCallback {
        final SectionsListHandler sectionsListHandler;

        SectionPlaylistsHandler(SectionsListHandler sectionsListHandler) {
            this.sectionsListHandler = sectionsListHandler;
        }
        @Override
        public void onSuccess(int total, List<Playlist> result, String nextToken) {
            ArrayList<MediaItem> items = new ArrayList<>();
            for (Playlist res : result) {
                // Playlists go under youtube/search/playlists, so startBrowse routes them to
                // browseSectionVideos when they are opened.
                PlaylistItem item = sectionsListHandler.channelSectionsHandler.queryHandler.createPlaylistItem(res, "youtube/search/playlists");
                items.add(item);
            }
            // The total and next token come straight from the service response.
            sectionsListHandler.channelSectionsHandler.queryHandler.onQueryComplete(sectionsListHandler.channelSectionsHandler.state, items.size(), total, items, nextToken);
        }

        @Override
        public void onFailure(Throwable t) {
            // A failed playlist batch ends the query with UNKNOWN.
            sectionsListHandler.channelSectionsHandler.queryHandler.finishWithStatus(sectionsListHandler.channelSectionsHandler.state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
        }
    }
}
