/*
 * Builds one page of a channel's top-level listing from its sections. Each known section type
 * becomes a playlist link or a container item. After them come an optional featured-channels
 * entry, a three-entry fallback when nothing was counted, and a closing Videos entry. Paging is by
 * position: the page token is the decimal index of the first entry, and only entries whose running
 * index lies in [start, start + pageSize) are added. When playlist links were added, their details
 * are fetched in one batch and SectionPlaylistsHandler swaps each link for a full playlist item
 * before completing; otherwise the page completes at once.
 */
package com.torlemex.musicbox.MediaQuery;

import android.util.Log;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import youtube.model.BrandingSettings;
import youtube.model.Channel;
import youtube.model.ChannelSettings;
import youtube.model.Playlist;
import youtube.model.YouTubeChannelSection;

class SectionListHandler implements YouTubeUtils.SectionListCallback {
    /**
     * Source of the channel id, page token, page size, base path, query handler and query state.
     */
    final ChannelDetailsHandler channelHandler;
    /**
     * Channel from the first fetch; its branding settings decide whether a featured entry is
     * counted.
     */
    final Channel channel;

    SectionListHandler(ChannelDetailsHandler channelHandler, Channel channel) {
        this.channelHandler = channelHandler;
        this.channel = channel;
    }

    @Override
    public void onSuccess(int total, List<YouTubeChannelSection> result, String nextToken) {
        BrandingSettings branding = channel.getBrandingSettings();
        ChannelSettings settings = null;
        // Without branding settings there is no featured entry.
        if (branding != null)
            settings = branding.getChannel();
        ArrayList<MediaItem> items = new ArrayList<>();
        // A null token means the first page. Any other token must be a decimal index produced by
        // this method, since Integer.parseInt throws on anything else. For example, token "20"
        // with pageSize 10 keeps the entries at indexes 20 to 29.
        int start = channelHandler.pageToken == null ? 0: Integer.parseInt(channelHandler.pageToken);
        // Running index of every counted entry, whether it is on this page or not; at the end it
        // holds the total entry count.
        int currSection = 0;
        // Ids of the playlist links added to this page, used for the one detail lookup at the end.
        ArrayList<String> playlistIds = new ArrayList<>();
        // Built-in channel playlists share the channel id after its two-letter prefix.
        for (YouTubeChannelSection res : result) {
            // A section with no snippet has no type, so it is skipped and takes no index.
            if (res.getSnippet() == null)
                continue;
            String style = res.getSnippet().getType();
            String title = res.getSnippet().getTitle();
            // Only the first listed playlist is used. A section with no content details or no
            // playlist list is skipped without being counted, and a null first id is neither shown
            // nor counted.
            if ("singlePlaylist".equals(style)) {
                if (res.getContentDetails() == null || res.getContentDetails().getPlaylistIds() == null)
                    continue;
                String playlistId = res.getContentDetails().getPlaylistIds().get(0);
                if (playlistId != null) {
                    // An entry is added only inside the page window, but currSection advances
                    // either way, so every entry keeps the same index on every page.
                    if (currSection >= start && currSection < start + channelHandler.pageSize) {
                        // Untitled sections get a fixed fallback label instead of a null title.
                        if (title == null) title = "Deleted playlist";
                        items.add(channelHandler.queryHandler.createPlaylistLinkItem(playlistId, title, channelHandler.basePath));
                        playlistIds.add(playlistId);
                    }
                    currSection++;
                }
            } else if ("allPlaylists".equals(style)) {
                if (currSection >= start && currSection < start + channelHandler.pageSize) {
                    if (title == null) title = "Created playlists";
                    items.add(channelHandler.queryHandler.createSectionItem("playlists", title, channelHandler.basePath));
                }
                currSection++;
            } else if ("recentUploads".equals(style)) {
                if (currSection >= start && currSection < start + channelHandler.pageSize) {
                    // The id is derived from the channel id; a channel id "XX123" gives "UU123".
                    String playlistId = "UU" + channelHandler.channelId.substring(2);
                    items.add(channelHandler.queryHandler.createPlaylistLinkItem(playlistId, "Uploads", channelHandler.basePath));
                    playlistIds.add(playlistId);
                }
                currSection++;
            } else if ("popularUploads".equals(style)) {
                if (currSection >= start && currSection < start + channelHandler.pageSize) {
                    // The same derivation with a different prefix: "XX123" gives "PU123".
                    String playlistId = "PU" + channelHandler.channelId.substring(2);
                    items.add(channelHandler.queryHandler.createPlaylistLinkItem(playlistId, "Popular uploads", channelHandler.basePath));
                    playlistIds.add(playlistId);
                }
                currSection++;
            } else if ("likes".equals(style)) {
                if (currSection >= start && currSection < start + channelHandler.pageSize) {
                    // Likewise, "XX123" gives "LL123".
                    String playlistId = "LL" + channelHandler.channelId.substring(2);
                    items.add(channelHandler.queryHandler.createPlaylistLinkItem(playlistId, "Likes", channelHandler.basePath));
                    playlistIds.add(playlistId);
                }
                currSection++;
            } else if ("multiplePlaylists".equals(style)) {
                if (res.getContentDetails() == null || res.getContentDetails().getPlaylistIds() == null)
                    continue;
                if (currSection >= start && currSection < start + channelHandler.pageSize) {
                    if (title == null) title = "Section " + res.getSnippet().getDescription();
                    items.add(channelHandler.queryHandler.createSectionItem("multi/" + res.getId(),
                            title, channelHandler.basePath));
                }
                currSection++;
            } else if ("multipleChannels".equals(style)) {
                // Multi-channel sections share the same container route; SectionsListHandler later
                // decides between playlists and channels.
                if (res.getContentDetails() == null || res.getContentDetails().getChannelIds() == null)
                    continue;
                if (currSection >= start && currSection < start + channelHandler.pageSize) {
                    if (title == null) title = "Section " + res.getSnippet().getDescription();
                    items.add(channelHandler.queryHandler.createSectionItem("multi/" + res.getId(),
                            title, channelHandler.basePath));
                }
                currSection++;
            } else {
                // Unrecognised types are logged and not counted, so they take no index.
                Log.i("YouTubeQueryHandler", "Unused section " + style);
            }
        }
        // The featured entry follows all sections and uses the channel's own title for it when one
        // is set; its path ends in featured, which routes to browseFeaturedChannels.
        if (settings != null && settings.getFeaturedChannelsUrls() != null) {
            if (currSection >= start && currSection < start + channelHandler.pageSize) {
                String title = settings.getFeaturedChannelsTitle();
                if (title == null) title = "Featured channels";
                items.add(channelHandler.queryHandler.createSectionItem("featured", title, channelHandler.basePath));
            }
            currSection++;
        }
        // When nothing was counted, Uploads, Likes and Created playlists take indexes 0 to 2.
        // Index 0 is inside the window only when start is 0, so they appear together on the first
        // page only, and all three are added whatever the page size is.
        if (currSection == 0) {
            if (currSection >= start && currSection < start + channelHandler.pageSize) {
                String playlistId = "UU" + channelHandler.channelId.substring(2);
                items.add(channelHandler.queryHandler.createPlaylistLinkItem(playlistId, "Uploads", channelHandler.basePath));
                playlistIds.add(playlistId);
                playlistId = "LL" + channelHandler.channelId.substring(2);
                items.add(channelHandler.queryHandler.createPlaylistLinkItem(playlistId, "Likes", channelHandler.basePath));
                playlistIds.add(playlistId);
                items.add(channelHandler.queryHandler.createSectionItem("playlists", "Created playlists", channelHandler.basePath));
            }
            currSection += 3;
        }
        // Videos is always the last entry; its path ends in videos, which startBrowse routes to
        // browseChannelVideos.
        if (currSection >= start && currSection < start + channelHandler.pageSize) {
            items.add(channelHandler.queryHandler.createSectionItem("videos", "Videos", channelHandler.basePath));
        }
        // After this step currSection is the total entry count reported to onQueryComplete.
        currSection++;
        // Without placeholders the page is reported directly, with a next token only if entries remain.
        if (playlistIds.isEmpty()) {
            // Example: start 0, pageSize 10 and 14 entries give 10 items; 10 < 14, so the token is
            // "10". The next call, with start 10, adds 4 items; 14 is not < 14, so the token is
            // null.
            String nextPageToken = items.size() + start < currSection ? Integer.toString(items.size() + start) : null;
            channelHandler.queryHandler.onQueryComplete(channelHandler.state, items.size(), currSection, items, nextPageToken);
        } else {
            // The next token is the index after this page's last item; for example, start 10 with
            // 4 items gives "14". It is passed through unchanged once the playlist details arrive.
            String newToken = Integer.toString(items.size() + start);
            TimeUtils.join(playlistIds);
            // One lookup of up to 50 playlists by joined id. The page list is handed over and
            // modified in place by the callback, so nothing here may touch it afterwards.
            YouTubeUtils.getInstance().getPlaylistsById(TimeUtils.join(playlistIds), null, 50L,
                    new SectionPlaylistsHandler(this, items, currSection, newToken));
        }
    }

    @Override
    public void onFailure(Throwable t) {
        // A failed section lookup ends the query with UNKNOWN.
        channelHandler.queryHandler.finishWithStatus(channelHandler.state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }

    /**
     * Replaces playlist links in a finished page with full playlist items once their details
     * arrive, keeping the page's order and size.
     */
    static class SectionPlaylistsHandler implements YouTubeUtils.PlaylistListCallback {
        final SectionListHandler sectionListHandler;
        /**
         * Page built by onSuccess above; entries are replaced in place and never added or removed.
         */
        final ArrayList<MediaItem> items;
        /**
         * Total entry count across all pages, reported as the query total.
         */
        final int numSections;
        /**
         * Page token computed before the lookup; it is reported as is, not the token of the
         * playlist request.
         */
        final String newToken;

        SectionPlaylistsHandler(SectionListHandler sectionListHandler, ArrayList<MediaItem> items, int numSections, String newToken) {
            this.sectionListHandler = sectionListHandler;
            this.items = items;
            this.numSections = numSections;
            this.newToken = newToken;
        }

        @Override
        public void onSuccess(int total, List<Playlist> result, String nextToken) {
            // For each returned playlist, the first item whose id ends in "/" plus the playlist id
            // is replaced. Links whose playlists did not come back stay as plain links. For
            // example, the link ".../playlists/UU123" matches playlist UU123.
            for (Playlist res: result) {
                ListIterator<MediaItem> iter = items.listIterator();
                while (iter.hasNext()) {
                    MediaItem item = iter.next();
                    if (item.getItemId().endsWith("/" + res.getId())) {
                        // The new path lies under basePath/playlists, the same route the link
                        // used, so startBrowse still sends it to browseSectionVideos with the
                        // playlist id.
                        PlaylistItem newItem = sectionListHandler.channelHandler.queryHandler.createPlaylistItem(res,
                                sectionListHandler.channelHandler.basePath + "/playlists");
                        iter.set(newItem);
                        break;
                    }
                }
            }
            // The size is unchanged by the replacement, so the count matches the window paged
            // above.
            sectionListHandler.channelHandler.queryHandler.onQueryComplete(sectionListHandler.channelHandler.state, items.size(), numSections, items, newToken);
        }

        @Override
        public void onFailure(Throwable t) {
            sectionListHandler.channelHandler.queryHandler.finishWithStatus(sectionListHandler.channelHandler.state, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
        }
    }
}
