/*
 * Serves MediaQueryBackend requests from TidalClient. startBrowse splits a slash path rooted at
 * "tidal" and routes it, by section and segment count, to one fetch helper; the search and browse
 * entry points pass search text or an id to similar helpers. Each reply is mapped record by record
 * into MediaItems whose ids are a parent path plus the service id, so a later startBrowse on an
 * item id opens its children. publishResults then appends the page to the shared items list,
 * stores the next range and size on QueryParams and reports to the listener from
 * setStatusListener. Playlist edits, favourites and details go straight to the client and answer
 * through QueryCallback or MediaItemListener.
 */
package com.torlemex.musicbox.MediaQuery;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.ContainerItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.externalServices.Tidal.data.Album;
import com.torlemex.musicbox.externalServices.Tidal.data.Artist;
import com.torlemex.musicbox.externalServices.Tidal.data.BaseEntity;
import com.torlemex.musicbox.externalServices.Tidal.data.Genre;
import com.torlemex.musicbox.externalServices.Tidal.data.Playlist;
import com.torlemex.musicbox.externalServices.Tidal.data.Track;
import com.torlemex.musicbox.externalServices.Tidal.data.Track2;

import java.util.ArrayList;
import java.util.List;

public class TidalQueryHandler implements MediaQueryBackend {

    private static final String LOG_TAG = "TidalQueryHandler";
    /**
     * Largest next-page size publishResults asks for, and the padding added to an estimated total
     * when a reply has items but reports total 0.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Marker -1 used for an unknown track or album count, an unknown index and the default year.
     */
    private static final int NO_INDEX = -1;

    /**
     * Set by setStatusListener; finishWithStatus and publishResults call it without a null check,
     * so it must be set before any query starts.
     */
    private MediaQueryAsyncHandler.OnQueryCompleteListener listener;
    /**
     * Caller-supplied result list; publishResults only appends to it, so successive pages
     * accumulate here and nothing in this class removes entries.
     */
    private ArrayList<MediaItem> items;
    private Context context;
    /**
     * Passed back unchanged as the first argument of every onQueryComplete call.
     */
    private MediaQueryAsyncHandler queryManager;

    public TidalQueryHandler(final Context context, final MediaQueryAsyncHandler queryManager,
                      ArrayList<MediaItem> items) {
        this.items = items;
        this.context = context;
        this.queryManager = queryManager;
    }

    /**
     * Returns the text after the last '/', e.g. "tidal/my/albums/123" gives "123". A null id or
     * one with no slash gives "", so the result is never null.
     */
    private String lastSegment(String itemId) {
        String id = "";
        if (itemId != null) {
            int offset = itemId.lastIndexOf('/');
            if (offset >= 0) {
                   id = itemId.substring(offset + 1);
            }
        }
        return id;
    }

    /**
     * Same extraction as lastSegment; the playlist edit methods use it to reduce a playlist path
     * to the id sent to the client, e.g. "tidal/my/playlists/ab-cd" gives "ab-cd".
     */
    private String lastSegmentId(String itemId) {
        String id = "";
        if (itemId != null) {
            int offset = itemId.lastIndexOf('/');
            if (offset >= 0) {
                id = itemId.substring(offset + 1);
            }
        }
        return id;
    }

    /**
     * Maps an album to an AlbumItem whose id is itemPath plus "/" plus the album id, so
     * startBrowse can open it below that path; e.g. itemPath "tidal/my/albums" and album 77 give
     * "tidal/my/albums/77".
     */
    private AlbumItem toAlbumItem(final Album value, final String itemPath) {
        String id = itemPath + "/" + value.getId().toString();
        String name = value.getTitle();
        int numberOfItems = value.getNumberOfTracks();
        long duration = value.getDuration().intValue();
        boolean explicit = value.getExplicit();
        String artistName = null;
        String artistPath = null;
        // The primary artist comes first; artistPath becomes a browse path that startBrowse
        // resolves to that artist's albums.
        if (value.getArtist() != null) {
            Artist artist = value.getArtist();
            artistName = artist.getName();
            artistPath = "tidal/search/artists/" + artist.getId().toString();
        }
        // Fallback when there is no primary artist name: the loop overwrites on each pass, so the
        // last listed artist is kept, and an empty list leaves name and path null.
        if (artistName == null) {
            for (Artist artist : value.getArtists()) {
                artistName = artist.getName();
                artistPath = "tidal/search/artists/" + artist.getId().toString();
            }
        }

        String albumArt = TidalClient.getCoverUrl(value.getCover());

        // numberOfItems is the album's track count, and the parent path is stored with the item.
        AlbumItem item = new AlbumItem(id, name, artistName, albumArt, numberOfItems, itemPath);
        item.setTotalDuration(duration);
        item.setCompilation(explicit);
        // The subtitle holds an artist browse path, "tidal/search/artists/<id>", not display text.
        // getMenuItems offers "show artist" only when it is non-null.
        item.setSubtitle(artistPath);

        return item;
    }

    /**
     * Returns null for any entity that is not an Artist; the callers add the result to their lists
     * as it is.
     */
    private ArtistItem toArtistItem(final BaseEntity value, final String itemPath) {
        ArtistItem item = null;

        if (value instanceof Artist) {
            Artist info = (Artist) value;
            String id = itemPath + "/" + info.getId().toString();
            String name = info.getName();
            String imageId = info.getPicture();
            String albumArt = TidalClient.getCoverUrl(imageId);
            // Track and album counts are not known here, so both get NO_INDEX.
            item = new ArtistItem(id, name, albumArt, NO_INDEX, NO_INDEX, itemPath);
        }

        return item;
    }

    /**
     * Builds a folder item from a genre-type record. Its child count is how many of the four
     * has-flags are set, e.g. albums and playlists only give 2.
     */
    private ContainerItem toGenreItem(final Genre genre, final String itemPath) {
        String id = itemPath + "/" + genre.getPath();
        String name = genre.getName();
        int count = 0;
        if (genre.getHasAlbums()) {
            count++;
        }
        if (genre.getHasTracks()) {
            count++;
        }
        if (genre.getHasPlaylists()) {
            count++;
        }
        if (genre.getHasVideos()) {
            count++;
        }

        ContainerItem item = new ContainerItem(id, name, itemPath, count);

        // Art is added only for a non-empty image id. The URL kind depends on the exact parent
        // path: thumbnails for "tidal/genres", square covers for "tidal/moods", plain covers for
        // any other path, including subfolders such as "tidal/genres/<genre>".
        String imageId = genre.getImage();
        if (imageId != null && !imageId.isEmpty()) {
            String albumArt = null;
            if (itemPath.equals("tidal/genres")) {
                albumArt = TidalClient.getThumbnailUrl(imageId);
            } else if (itemPath.equals("tidal/moods")) {
                albumArt = TidalClient.getSquareCoverUrl(imageId);
            } else {
                albumArt = TidalClient.getCoverUrl(imageId);
            }
            AlbumArtUri albumArtUri = new AlbumArtUri(albumArt, null);
            item.addEntry(albumArtUri);
        }

        return item;
    }

    /**
     * Package-private and final so the playlist page loaders in this package can reuse it. The id
     * is built from the playlist uuid, not a numeric id, and any non-Playlist input gives null.
     */
    final PlaylistItem toPlaylistItem(final BaseEntity value, final String itemPath) {
        PlaylistItem item = null;

        if (value instanceof Playlist) {
            Playlist information = (Playlist) value;
            String id = itemPath + "/" + information.getUuid();
            String name = information.getTitle();
            int numberOfItems = information.getNumberOfTracks();
            long duration = information.getDuration().intValue();

            // Playlists use the wide cover URL built from their image id.
            String albumArt = TidalClient.getWideCoverUrl(information.getImage());
            item = new PlaylistItem(id, name, albumArt, numberOfItems, itemPath);
            item.setDuration(duration);
            String userType = information.getType();
            // Only playlists of type "USER" are editable. getMenuItems offers delete only for
            // those.
            item.setEditable("USER".equals(userType));
        }

        return item;
    }

    /**
     * Maps a track to a TrackItem with album name, artist, album art, explicit flag and, when
     * streaming is allowed, one playback resource chosen by stream quality.
     */
    private TrackItem toTrackItem(final Track value, final String itemPath) {
        String id = itemPath + "/" + value.getId().toString();
        String name = value.getTitle();
        boolean explicit = value.getExplicit();
        int duration = value.getDuration();
        int volumeNumber = value.getVolumeNumber();
        int trackNumber = value.getTrackNumber();
        // Multi-disc tracks are numbered disc times 1000 plus track so they sort by disc first:
        // disc 2 track 5 becomes 2005, while disc 1 track 5 stays 5.
        if (volumeNumber > 1) {
            trackNumber += volumeNumber * 1000;
        }

        String albumName = null;
        // The album may be absent; then the album name and the album art both stay null.
        Album album = value.getAlbum();
        if (album != null) {
            albumName = album.getTitle();
        }

        TrackItem item = new TrackItem(id, name, albumName, trackNumber, NO_INDEX, null, itemPath);
        String artistName = null;
        String artistPath = null;
        if (value.getArtist() != null) {
            Artist artist = value.getArtist();
            artistName = artist.getName();
            artistPath = "tidal/search/artists/" + artist.getId().toString();
        }
        // Same artist fallback as toAlbumItem: the last listed artist wins, and the subtitle
        // carries the browse path that getMenuItems checks for its show-artist entry.
        if (artistName == null) {
            for (Artist artist : value.getArtists()) {
                artistName = artist.getName();
                artistPath = "tidal/search/artists/" + artist.getId().toString();
            }
        }

        item.setSubtitle(artistPath);
        // The artist name is stored as a upnp:artist contributor only when one was found.
        if (artistName != null) {
            item.addProperty(new Contributor("upnp:artist", artistName));
        }

        String albumArt = album != null ? TidalClient.getCoverUrl(album.getCover()) : null;
        if (albumArt != null) {
            AlbumArtUri albumArtUri = new AlbumArtUri(albumArt, null);
            item.addEntry(albumArtUri);
        }
        item.setExplicit(explicit);

        // No resource is attached when streaming is not allowed or the quality matches none of the
        // four branches. HI_RES and LOSSLESS get identical FLAC parameters, HIGH and NORMAL use
        // MP4 with different bitrate arguments, and each passes the duration multiplied by 1000.
        MediaResource resource = null;
        String playUrl = TidalClient.buildTrackUrl(value.getId());
        if (value.getAllowStreaming()) {
            // The track's own audio quality is passed through getStreamQuality, and that result
            // picks the branch below.
            String quality = TidalClient.getInstance().getStreamQuality(value.getAudioQuality());
            if ("HI_RES".equals(quality)) {
                resource = new MediaResource(playUrl, "http-get:*:audio/flac:*",
                        0L, duration * 1000, 1411000L, 2, 44100, 16, null);
            } else if ("LOSSLESS".equals(quality)) {
                resource = new MediaResource(playUrl, "http-get:*:audio/flac:*",
                        0L, duration * 1000, 1411000L, 2, 44100, 16, null);
            } else if ("HIGH".equals(quality)) {
                resource = new MediaResource(playUrl, "http-get:*:audio/mp4:*",
                        0L, duration * 1000, 320000L, 2, 44100, 16, null);
            } else if ("NORMAL".equals(quality)) {
                resource = new MediaResource(playUrl, "http-get:*:audio/mp4:*",
                        0L, duration * 1000, 96000L, 2, 44100, 16, null);
            }
            if (resource != null) {
                item.addResource(resource);
            }
        }
        return item;
    }

    /**
     * Maps a Track2 record to a VideoItem; any other entity type gives null.
     */
    private VideoItem toVideoItem(final BaseEntity value, final String itemPath) {
        VideoItem item = null;

        if (value instanceof Track2) {
            Track2 video = (Track2) value;

            String id = itemPath + "/" + video.getId().toString();
            String name = video.getTitle();
            boolean watched = video.getExplicit();

            int duration = video.getDuration();
            int volumeNumber = video.getVolumeNumber();
            int trackNumber = video.getTrackNumber();
            String string = video.getReleaseDate();
            int year = parseYear(string);
            String artistName = null;
            String artistPath = null;
            if (video.getArtist() != null) {
                Artist artist = video.getArtist();
                artistName = artist.getName();
                artistPath = "tidal/search/artists/" + artist.getId().toString();
            }
            if (artistName == null) {
                for (Artist artist : video.getArtists()) {
                    artistName = artist.getName();
                    artistPath = "tidal/search/artists/" + artist.getId().toString();
                }
            }

            // Album and the other optional fields start as null; art, artist path and the resource
            // are added afterwards.
            item = new VideoItem(id, name, artistName, null, null, itemPath, null, null);
            String imageId = video.getImageId();
            String albumArt = TidalClient.getCoverUrl(imageId);
            if (albumArt != null) {
                AlbumArtUri albumArtUri = new AlbumArtUri(albumArt, null);
                item.addEntry(albumArtUri);
            }

            item.setSubtitle(artistPath);
            item.setWatched(watched);

            // A video gets one MP4 resource whatever its flags, built from the video id with no
            // streaming or quality check.
            String playUrl = TidalClient.buildVideoUrl(video.getId());
            MediaResource resource = new MediaResource(playUrl, "http-get:*:video/mp4:*",
                    0L, duration * 1000, 1000000L, 2, 48000, 16, null);
            item.addResource(resource);
        }

        return item;
    }

    /**
     * Joins the last path segment of each item id with commas, e.g. ids ".../11" and ".../22" give
     * "11,22"; an empty list gives "".
     */
    private String joinItemIds(List<MediaItem> items) {
        String result = "";
        for (MediaItem item : items) {
            if (!result.isEmpty()) {
                result += ",";
            }
            result += lastSegment(item.getItemId());
        }
        return result;
    }

    /**
     * Lists artists related to the one whose id is the last segment of name. The results are
     * mapped under "tidal/search/artists", so each can be browsed into its albums.
     */
    private void queryRelatedArtists(final MediaQueryAsyncHandler.QueryParams params, final String name,
                                     final long offset, final long limit) {
        String id = lastSegment(name);
        if (id != null) {
            TidalClient.ArtistsCallback info = new TidalClient.ArtistsCallback() {
                @Override
                public void onSuccess(int total, List<Artist> records) {
                    ArrayList<MediaItem> items = new ArrayList<>();
                    for (Artist record : records) {
                        MediaItem item = toArtistItem(record, "tidal/search/artists");
                        items.add(item);
                    }
                    publishResults(params, offset, limit, items.size(), total, items);
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(LOG_TAG, "getRelatedArtists: " + throwable);
                    finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
                }
            };
            TidalClient.getInstance().getRelatedArtists(id, offset, limit, info);
        }
    }

    private int parseYear(String value) {
        int year = NO_INDEX;
        try {
            // The parsed year is not used; the result is always NO_INDEX
            com.torlemex.musicbox.utils.TimeUtils.getYearFromDate(value);
        } catch (Exception ex) {
            // Parse failures are caught and logged at info level, so a bad date never stops the
            // mapping.
            Log.i(LOG_TAG, "getYearFromDate: " + ex);
        }
        return year;
    }

    /**
     * Ends a query with no items. A zero limit and a zero page timeout stop further paging.
     * Package-private because PlaylistPageLoader calls it.
     */
    final void finishWithStatus(MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.ErrorCode errorCode) {
        params.setLimit(0);
        params.setPageTimeout(0);
        params.setErrorCode(errorCode);
        listener.onQueryComplete(queryManager, params, 0);
    }

    /**
     * Common completion step for list requests. count is how many items were mapped from the reply
     * and total is the size the server reported. It appends the items to the shared list, advances
     * paging state on params and calls the listener once, except for a cancelled query, which gets
     * no call.
     */
    final void publishResults(MediaQueryAsyncHandler.QueryParams params, long offset, long limit,
                              long count, long total, ArrayList<MediaItem> items) {

        // With no params there is nothing to page; the listener gets null params and zero results,
        // and this page's items are dropped.
        if (params == null) {
            listener.onQueryComplete(queryManager, params, 0);
            return;
        }
        // Set by cancelQuery: a late reply is discarded, paging is stopped, and the listener is
        // not called again.
        if (params.isFinished()) {
            params.setLimit(0);
            params.setPageTimeout(0);
            return;
        }

        long progress = params.getProgress();
        // A reply with items but total 0 gets an estimated total so paging goes on: count 20 with
        // progress 0 gives 20 + 0 + 50 = 70.
        if (count > 0 && total == 0) {
            Log.e(LOG_TAG, "Search result inconsistent: count " + count + " total " + total);
            total = count + progress + PAGE_SIZE;
        }
        // Nothing reported and nothing delivered earlier means no matches; paging stops and the
        // listener gets count 0.
        if (total == 0 && progress == 0) {
            Log.e(LOG_TAG, "Search failed: No matches: " + offset + " :" + limit);
            params.setLimit(0);
            params.setPageTimeout(0);
            params.setErrorCode(MediaQueryAsyncHandler.ErrorCode.NO_MATCHES);
            listener.onQueryComplete(queryManager, params, 0);
            return;
        }

        // matched counts this page only, and it is the number the listener receives at the end.
        long matched = items.size();
        for (MediaItem item : items) {
            this.items.add(item);
        }

        // The offset on params is set to this page's size, not the absolute position; the absolute
        // start goes into rangeStart below.
        params.setOffset(matched);
        // progress is re-read and grows by count, so it holds the running number of items
        // delivered for this query.
        progress = params.getProgress() + count;
        params.setProgress(progress);

        Log.v(LOG_TAG, "onQueryComplete search, returning (unfiltered): " + count + " of: " + total +
            " starting at: " + offset);
        // The next start follows this page; reaching total exactly wraps it to 0, e.g. offset 100
        // plus count 20 with total 120 gives 0.
        long nextStart = offset + count;
        if (nextStart == total) {
            nextStart = 0;
        }
        params.setRangeStart(nextStart);
        // The bookmark carries the same start as a decimal string.
        params.setBookmarkId(nextStart + "");

        // Next request: limit is what remains (total minus progress), and pageTimeout is that
        // value capped at PAGE_SIZE and at total minus nextStart. With total 120: after offset 0
        // count 50, limit 70 and pageTimeout 50; after offset 50 count 50, limit 20 and
        // pageTimeout 20; after offset 100 count 20, both 0.
        long nextLimit;
        long nextTimeout;
        // Total 0 here means an empty page after earlier pages, since the no-progress case
        // returned above; both values become 0.
        if (total == 0) {
            nextLimit = 0;
            nextTimeout = 0;
        } else {
            nextLimit = total - progress;
            long pageCount = PAGE_SIZE;
            if (nextLimit <= PAGE_SIZE) {
                pageCount = nextLimit;
            }
            nextTimeout = total - nextStart;
            if (pageCount <= nextTimeout) {
                nextTimeout = pageCount;
            }
            Log.v(LOG_TAG, "Total: " + total + "; Running: " + progress + "; left: " + nextLimit +
                    "; nxtCount: " + nextTimeout + "; Start: " + nextStart);
        }

        params.setLimit(nextLimit);
        params.setPageTimeout(nextTimeout);

        // A query with nothing left and nothing ever delivered is reported as NO_MATCHES instead
        // of an empty success.
        if (nextLimit == 0 && params.getProgress() == 0) {
            Log.e(LOG_TAG, "Search failed: No matches: " + nextStart + " :" + limit);
            params.setLimit(0);
            params.setPageTimeout(0);
            params.setErrorCode(MediaQueryAsyncHandler.ErrorCode.NO_MATCHES);
            listener.onQueryComplete(queryManager, params, 0);
            return;
        }

        // Normal completion: the listener gets the number of items added from this page.
        listener.onQueryComplete(queryManager, params, matched);
    }

    /**
     * Lists the tracks of the artist whose id is the last segment of name, mapped under
     * "tidal/search/tracks".
     */
    private void queryTracksByArtist(final MediaQueryAsyncHandler.QueryParams params, final String name,
                                     final long offset, final long limit) {
        String id = lastSegment(name);
        TidalClient.TracksCallback info = new TidalClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<Track> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track record : records) {
                    MediaItem item = toTrackItem(record, "tidal/search/tracks");
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getArtistTracks(id, offset, limit, info);
    }

    /**
     * Adds items to a playlist on a new background thread named after the playlist path; a null or
     * empty list returns at once without calling callback. PlaylistAddTask sends the request and
     * PlaylistAddRetry handles the reply.
     */
    @Override
    public void addItemsToPlaylist(String playlistId, List<MediaItem> items, long playlistIndex,
                                   QueryCallback callback) {
        if (items == null || items.size() == 0) {
            return;
        }

        // Only last segments go to the client: playlist "tidal/my/playlists/ab" with items
        // ".../11" and ".../22" becomes "ab" and "11,22".
        String id = lastSegmentId(playlistId);
        String ids = joinItemIds(items);
        Log.v(LOG_TAG, "addPlaylistItems: ID: " + playlistId + " : " + ids
                + " : " + playlistIndex);

        Thread bt = new Thread(
                new PlaylistAddTask(this, id, ids, playlistIndex, callback),
                "addPlaylistItems-" + playlistId);
        bt.start();
    }

    /**
     * Ends the query with UNKNOWN without any request; path and range are only logged.
     */
    @Override
    public void browseAlbums(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                             final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startVideoTrackFromChannelIDSearch: ID: " + path + ":"
                + start + " : " + count);

        finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }

    /**
     * Runs a video search with path as the search text, starting at start parsed as an offset (0
     * when it is not a number).
     */
    @Override
    public void browseArtists(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                              final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startVideoTracksSearch");

        long offset = parseId(start);
        queryVideos(params, path, offset, count);
    }

    /**
     * MatchType.RELATED lists related artists, taking the artist id from the last segment of
     * searchTarget; any other match type runs an artist name search with searchTarget as text.
     */
    @Override
    public void browseByRelease(final MediaQueryAsyncHandler.QueryParams params,
                                MediaQueryAsyncHandler.MatchType matchType, final String searchTarget,
                                final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startAudioArtistSearch: " + searchTarget);

        long offset = parseId(start);
        if (MediaQueryAsyncHandler.MatchType.RELATED == matchType) {
            queryRelatedArtists(params, searchTarget, offset, count);
        } else {
            queryArtists(params, searchTarget, offset, count);
        }
    }

    /**
     * Lists the tracks of the artist whose id is the last segment of path.
     */
    @Override
    public void browseGenres(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                             final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startAudioTrackFromArtistSearch: " + path);

        long offset = parseId(start);
        queryTracksByArtist(params, path, offset, count);
    }

    /**
     * Runs a track search with searchTerm as the text.
     */
    @Override
    public void browseHistory(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                              final String searchTerm, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startAudioTrackFromStringSearch: " + searchTerm);

        long offset = parseId(start);
        queryTracks(params, searchTerm, offset, count);
    }

    /**
     * Answers NO_MATCHES at once without any request.
     */
    @Override
    public void browseFolders(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                              final String searchTarget, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startAudioAlbumArtistSearch: " + start + " : " + count);

        finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.NO_MATCHES);
    }

    /**
     * Answers UNKNOWN at once without any request.
     */
    @Override
    public void browseRecent(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                             final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startAudioArtistAlbumsSearch");

        finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }

    /**
     * Answers UNKNOWN at once without any request.
     */
    @Override
    public void browseFavorites(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                                final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startAudioTrackFromMoodSearch: " + path);

        finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }

    /**
     * Forwards to startBrowse, so path must be empty or a "tidal" browse path.
     */
    @Override
    public void browseSimilar(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                              final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startItemFromPlaylistIDSearch: ID: " + path + ":" + start
                + " : " + count);
        startBrowse(params, path, start, count);
    }

    /**
     * Runs a playlist search with path as the search text.
     */
    @Override
    public void browseRadio(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                            final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startPlaylistSearch: " + path);

        long offset = parseId(start);
        queryPlaylists(params, path, offset, count);
    }

    /**
     * Runs an album search with path as the search text; results get ids under
     * "tidal/search/albums".
     */
    @Override
    public void browseTopTracks(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                                final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        long offset = parseId(start);
        Log.v(LOG_TAG, "startAudioAlbumsSearch: " + offset + " : " + count);
        queryAlbums(params, path, offset, count);
    }

    /**
     * Forwards to startBrowse with the same path and range.
     */
    @Override
    public void browseTracks(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                             final String path, final String inStart, final long inCount) {
        String start = inStart;
        long count = inCount;
        Log.v(LOG_TAG, "startAudioAlbumFromArtistSearch: " + path);
        startBrowse(params, path, start, count);
    }

    /**
     * Artist name search; each result id is "tidal/search/artists/<id>", which startBrowse opens
     * as that artist's albums. A failure is logged and ends the query with UNKNOWN.
     */
    private void queryArtists(final MediaQueryAsyncHandler.QueryParams params, final String name,
                              final long offset, final long limit) {
        TidalClient.ArtistsCallback info = new TidalClient.ArtistsCallback() {
            @Override
            public void onSuccess(int total, List<Artist> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Artist record : records) {
                    MediaItem item = toArtistItem(record, "tidal/search/artists");
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(LOG_TAG, "searchArtists: " + throwable);
                finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            }
        };
        TidalClient.getInstance().searchArtists(name, offset, limit, info);
    }

    /**
     * Playlist search; result ids fall under "tidal/search/playlists", which startBrowse opens as
     * playlist items.
     */
    private void queryPlaylists(final MediaQueryAsyncHandler.QueryParams params, final String name,
                                final long offset, final long limit) {
        TidalClient.PlaylistsCallback info = new TidalClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist record : records) {
                    MediaItem item = toPlaylistItem(record, "tidal/search/playlists");
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().searchPlaylists(name, offset, limit, info);
    }

    /**
     * Track search; a failure is logged and ends the query with UNKNOWN.
     */
    private void queryTracks(final MediaQueryAsyncHandler.QueryParams params, final String name,
                             final long offset, final long limit) {
        TidalClient.TracksCallback info = new TidalClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<Track> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track record : records) {
                    MediaItem item = toTrackItem(record, "tidal/search/tracks");
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(LOG_TAG, "searchTracks: " + throwable);
                finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            }
        };
        TidalClient.getInstance().searchTracks(name, offset, limit, info);
    }

    /**
     * Video search; results are mapped by toVideoItem under "tidal/search/videos".
     */
    private void queryVideos(final MediaQueryAsyncHandler.QueryParams params, final String name,
                             final long offset, final long limit) {
        TidalClient.VideosCallback info = new TidalClient.VideosCallback() {
            @Override
            public void onSuccess(int total, List<Track2> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track2 record : records) {
                    MediaItem item = toVideoItem(record, "tidal/search/videos");
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().searchVideos(name, offset, limit, info);
    }

    /**
     * Lists the tracks of album id. They are mapped under the browsed path itself, so each track
     * id extends it by one segment.
     */
    private void browseAlbumTracks(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                   String id, final long offset, final long limit) {
        TidalClient.TracksCallback info = new TidalClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<Track> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track record : records) {
                    MediaItem item = toTrackItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(LOG_TAG, "getAlbumTracks: " + throwable);
                finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            }
        };
        TidalClient.getInstance().getAlbumTracks(id, offset, limit, info);
    }

    /**
     * Lists the albums of artist id under path, so each album id is path plus "/" plus the album
     * id, and browsing that id reaches browseAlbumTracks.
     */
    private void browseArtistAlbums(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                    String id, final long offset, final long limit) {
        TidalClient.AlbumsCallback info = new TidalClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album record : records) {
                    MediaItem item = toAlbumItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getArtistAlbums(id, offset, limit, info);
    }

    /**
     * Lists the albums of genre id, mapped under the browsed path.
     */
    private void browseGenreAlbums(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                   String id, final long offset, final long limit) {
        TidalClient.AlbumsCallback info = new TidalClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album record : records) {
                    MediaItem item = toAlbumItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getGenreAlbums(id, offset, limit, info);
    }

    /**
     * Lists the playlists of genre id; their ids extend path so startBrowse can open their items.
     */
    private void browseGenrePlaylists(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                      String id, final long offset, final long limit) {
        TidalClient.PlaylistsCallback info = new TidalClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist record : records) {
                    MediaItem item = toPlaylistItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getGenrePlaylists(id, offset, limit, info);
    }

    /**
     * Lists the tracks of genre id, mapped under the browsed path.
     */
    private void browseGenreTracks(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                   String id, final long offset, final long limit) {
        TidalClient.TracksCallback info = new TidalClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<Track> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track record : records) {
                    MediaItem item = toTrackItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getGenreTracks(id, offset, limit, info);
    }

    /**
     * Lists the videos of genre id, mapped under the browsed path.
     */
    private void browseGenreVideos(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                   String id, final long offset, final long limit) {
        TidalClient.VideosCallback info = new TidalClient.VideosCallback() {
            @Override
            public void onSuccess(int total, List<Track2> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track2 record : records) {
                    MediaItem item = toVideoItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getGenreVideos(id, offset, limit, info);
    }

    /**
     * Folder listings pass the whole path to the client instead of an id, and each record becomes
     * a folder item under that path.
     */
    private void browseGenreFolders(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                    final long offset, final long limit) {
        TidalClient.FolderCallback info = new TidalClient.FolderCallback() {
            @Override
            public void onSuccess(int total, List<Genre> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Genre record : records) {
                    MediaItem item = toGenreItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getGenresFolders(path, offset, limit, info);
    }

    /**
     * Mood folders, requested by path; their art uses square covers when path is exactly
     * "tidal/moods".
     */
    private void browseMoodFolders(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                    final long offset, final long limit) {
        TidalClient.FolderCallback info = new TidalClient.FolderCallback() {
            @Override
            public void onSuccess(int total, List<Genre> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Genre record : records) {
                    MediaItem item = toGenreItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getMoodsFolders(path, offset, limit, info);
    }

    /**
     * Lists the playlists of mood id, mapped under the browsed path.
     */
    private void browseMoodPlaylists(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                     String id, final long offset, final long limit) {
        TidalClient.PlaylistsCallback info = new TidalClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist record : records) {
                    MediaItem item = toPlaylistItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getMoodsPlaylists(id, offset, limit, info);
    }

    /**
     * Lists favourite albums; the client call takes only offset and limit.
     */
    private void browseFavAlbums(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                 final long offset, final long limit) {
        TidalClient.AlbumsCallback info = new TidalClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album record : records) {
                    MediaItem item = toAlbumItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getFavAlbums(offset, limit, info);
    }

    /**
     * Lists favourite artists under path, so each can be opened into its albums.
     */
    private void browseFavArtists(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                  final long offset, final long limit) {
        TidalClient.ArtistsCallback info = new TidalClient.ArtistsCallback() {
            @Override
            public void onSuccess(int total, List<Artist> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Artist record : records) {
                    MediaItem item = toArtistItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getFavArtists(offset, limit, info);
    }

    /**
     * Folders of the "tidal/my" section, requested from getSearchFolders with the path.
     */
    private void browseMyFolders(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                         final long offset, final long limit) {
        TidalClient.FolderCallback info = new TidalClient.FolderCallback() {
            @Override
            public void onSuccess(int total, List<Genre> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Genre record : records) {
                    MediaItem item = toGenreItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getSearchFolders(path, offset, limit, info);
    }

    /**
     * Own playlists page: PlaylistPageLoader receives the reply and, when the page is short or
     * runs past the own total, requests favourite playlists to fill it before publishing.
     */
    private void browseMyPlaylists(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                     final long offset, final long limit) {
        PlaylistPageLoader info = new PlaylistPageLoader(this, path, limit, offset, params);
        TidalClient.getInstance().getMyPlaylists(offset, limit, info);
    }

    /**
     * Lists favourite tracks under path.
     */
    private void browseFavTracks(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                 final long offset, final long limit) {
        TidalClient.TracksCallback info = new TidalClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<Track> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track record : records) {
                    MediaItem item = toTrackItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getFavTracks(offset, limit, info);
    }

    /**
     * Lists favourite videos under path.
     */
    private void browseFavVideos(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                 final long offset, final long limit) {
        TidalClient.VideosCallback info = new TidalClient.VideosCallback() {
            @Override
            public void onSuccess(int total, List<Track2> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track2 record : records) {
                    MediaItem item = toVideoItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getFavVideos(offset, limit, info);
    }

    /**
     * New albums of the list named by id, the fourth path segment.
     */
    private void browseNewAlbums(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                 final String id, final long offset, final long limit) {
        TidalClient.AlbumsCallback info = new TidalClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album record : records) {
                    MediaItem item = toAlbumItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getNewAlbums(id, offset, limit, info);
    }

    /**
     * Folders below "tidal/new", requested by path.
     */
    private void browseNewFolders(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                  final long offset, final long limit) {
        TidalClient.FolderCallback info = new TidalClient.FolderCallback() {
            @Override
            public void onSuccess(int total, List<Genre> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Genre record : records) {
                    MediaItem item = toGenreItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getNewFolders(path, offset, limit, info);
    }

    /**
     * New playlists of list id; their ids extend path so their items can be opened.
     */
    private void browseNewPlaylists(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                    final String id, final long offset, final long limit) {
        TidalClient.PlaylistsCallback info = new TidalClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist record : records) {
                    MediaItem item = toPlaylistItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getNewPlaylists(id, offset, limit, info);
    }

    /**
     * New tracks of list id.
     */
    private void browseNewTracks(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                 final String id, final long offset, final long limit) {
        TidalClient.TracksCallback info = new TidalClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<Track> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track record : records) {
                    MediaItem item = toTrackItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getNewTracks(id, offset, limit, info);
    }

    /**
     * New videos of list id.
     */
    private void browseNewVideos(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                 final String id, final long offset, final long limit) {
        TidalClient.VideosCallback info = new TidalClient.VideosCallback() {
            @Override
            public void onSuccess(int total, List<Track2> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track2 record : records) {
                    MediaItem item = toVideoItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getNewVideos(id, offset, limit, info);
    }

    /**
     * Lists a playlist's items. The reply mixes tracks and videos, so each record is mapped by its
     * type and any other type is skipped; count can then be smaller than the number of records
     * while total stays the server's value.
     */
    private void browsePlaylistItems(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                               String id, final long offset, final long limit) {
        TidalClient.ItemsCallback info = new TidalClient.ItemsCallback() {
            @Override
            public void onSuccess(int total, List<BaseEntity> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (BaseEntity record : records) {
                    if (record instanceof Track) {
                        Track track = (Track) record;
                        MediaItem item = toTrackItem(track, path);
                        items.add(item);
                    } else if (record instanceof Track2) {
                        Track2 video = (Track2) record;
                        MediaItem item = toVideoItem(video, path);
                        items.add(item);
                    }
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(LOG_TAG, "getPlaylistItems: " + throwable);
                finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            }
        };
        TidalClient.getInstance().getPlaylistItems(id, offset, limit, info);
    }

    /**
     * Rising albums; the client call takes only offset and limit.
     */
    private void browseRisingAlbums(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                    final long offset, final long limit) {
        TidalClient.AlbumsCallback info = new TidalClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album record : records) {
                    MediaItem item = toAlbumItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getRisingAlbums(offset, limit, info);
    }

    /**
     * Folders of the rising section, requested by path.
     */
    private void browseRisingFolders(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                     final long offset, final long limit) {
        TidalClient.FolderCallback info = new TidalClient.FolderCallback() {
            @Override
            public void onSuccess(int total, List<Genre> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Genre record : records) {
                    MediaItem item = toGenreItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getRisingFolders(path, offset, limit, info);
    }

    /**
     * Rising tracks; the client call takes only offset and limit.
     */
    private void browseRisingTracks(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                    final long offset, final long limit) {
        TidalClient.TracksCallback info = new TidalClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<Track> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Track record : records) {
                    MediaItem item = toTrackItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().getRisingTracks(offset, limit, info);
    }

    /**
     * Top-level folders for "tidal"; a failure is logged and ends the query with UNKNOWN.
     */
    private void browseRootFolders(final MediaQueryAsyncHandler.QueryParams params, final String path,
                                    final long offset, final long limit) {
        TidalClient.FolderCallback info = new TidalClient.FolderCallback() {
            @Override
            public void onSuccess(int total, List<Genre> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Genre record : records) {
                    MediaItem item = toGenreItem(record, path);
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(LOG_TAG, "getRootFolders: " + throwable);
                finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            }
        };
        TidalClient.getInstance().getRootFolders(path, offset, limit, info);
    }

    /**
     * Entry point for path browsing. The path is matched first by exact value, then by section
     * prefix and segment count, and at most one helper runs; a path that matches no branch starts
     * no request.
     */
    @Override
    public void startBrowse(final MediaQueryAsyncHandler.QueryParams params, String path,
                            final String start, final long count) {

        // start is a decimal offset; null or non-numeric text gives 0.
        long offset = parseId(start);
        Log.v(LOG_TAG, "startBrowse: " + path + ": " + offset + " : " + count);
        // A null path ends the query with UNKNOWN.
        if (path == null) {
            finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            return;
        }
        // An empty path means the root "tidal"; a path not starting with "tidal" ends the query
        // with UNKNOWN.
        if (path.isEmpty()) {
            path = "tidal";
        } else if (!path.startsWith("tidal")) {
            finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            return;
        }

        // Splitting on runs of slashes gives "tidal", the section, then deeper segments:
        // "tidal/my/artists/5/77" yields five parts with artist 5 at index 3 and album 77 at index
        // 4.
        final String[] splitId = path.split("/+");
        // Exact section roots are tested first, so the prefix branches below only see deeper paths
        // such as "tidal/new/albums".
        if (path.equals("tidal")) {
            //Get root folder list
            browseRootFolders(params, path, offset, count);
        } else if (path.equals("tidal/new")) {
            //Get new folder list
            browseNewFolders(params, path, offset, count);
        } else if (path.equals("tidal/rising")) {
            //Get rising folder list
            browseRisingFolders(params, path, offset, count);
        } else if (path.equals("tidal/moods")) {
            //Get mood folder list
            browseMoodFolders(params, path, offset, count);
        } else if (path.equals("tidal/genres")) {
            //Get genre folder list
            browseGenreFolders(params, path, offset, count);
        } else if (path.equals("tidal/my")) {
            //Get my folder list
            browseMyFolders(params, path, offset, count);
        } else if (path.startsWith("tidal/new")) {
            // Three segments, e.g. "tidal/new/albums", list that folder by path; four name a list
            // whose id is at index 3; five open an item at index 4.
            if (splitId.length == 3) {
                //Get new folder list
                browseNewFolders(params, path, offset, count);
            } else if (path.startsWith("tidal/new/albums")) {
                //Get new albums list
                if (splitId.length == 4) {
                    browseNewAlbums(params, path, splitId[3], offset, count);
                } else {
                    // E.g. "tidal/new/albums/<list>/123" lists the tracks of album 123.
                    browseAlbumTracks(params, path, splitId[4], offset, count);
                }
            } else if (path.startsWith("tidal/new/tracks")) {
                //Get new tracks list
                if (splitId.length == 4) {
                    browseNewTracks(params, path, splitId[3], offset, count);
                }
            } else if (path.startsWith("tidal/new/playlists")) {
                //Get new playlists list
                if (splitId.length == 4) {
                    browseNewPlaylists(params, path, splitId[3], offset, count);
                } else {
                    // A playlist below a new-playlists list opens its items, with the uuid at
                    // index 4.
                    browsePlaylistItems(params, path, splitId[4], offset, count);
                }
            } else if (path.startsWith("tidal/new/videos")) {
                //Get new videos list
                if (splitId.length == 4) {
                    browseNewVideos(params, path, splitId[3], offset, count);
                }
            }
        } else if (path.startsWith("tidal/rising")) {
            // Rising albums have no list id: three segments list them and a fourth segment is an
            // album id.
            if (path.startsWith("tidal/rising/albums")) {
                //Get rising albums list
                if (splitId.length == 3) {
                    browseRisingAlbums(params, path, offset, count);
                } else {
                    browseAlbumTracks(params, path, splitId[3], offset, count);
                }
            } else if (path.startsWith("tidal/rising/tracks")) {
                //Get rising tracks list
                browseRisingTracks(params, path, offset, count);
            }
        } else if (path.startsWith("tidal/moods")) {
            // "tidal/moods/<mood>" lists that mood's playlists with the mood id at index 2; deeper
            // paths open the playlist at index 3.
            if (splitId.length == 3) {
                //Get mood playlists list
                String id = splitId[2];
                browseMoodPlaylists(params, path, id, offset, count);
            } else {
                //Get playlist items list
                String id = splitId[3];
                browsePlaylistItems(params, path, id, offset, count);
            }
        } else if (path.startsWith("tidal/genres")) {
            // "tidal/genres/<genre>" lists the genre's folders by path; with a fourth segment,
            // index 2 is the genre id and index 3 the content type.
            if (splitId.length == 3) {
                //Get genre folder list
                browseGenreFolders(params, path, offset, count);
            } else if (splitId[3].equals("albums")) {
                //Get genre albums list
                if (splitId.length == 4) {
                    String id = splitId[2];
                    browseGenreAlbums(params, path, id, offset, count);
                } else {
                    // Five segments, e.g. "tidal/genres/<genre>/albums/123", open album 123's
                    // tracks.
                    String id = splitId[4];
                    browseAlbumTracks(params, path, id, offset, count);
                }
            } else if (splitId[3].equals("tracks")) {
                //Get genre tracks list
                String id = splitId[2];
                browseGenreTracks(params, path, id, offset, count);
            } else if (splitId[3].equals("playlists")) {
                //Get genre playlists list
                if (splitId.length == 4) {
                    String id = splitId[2];
                    browseGenrePlaylists(params, path, id, offset, count);
                } else {
                    String id = splitId[4];
                    browsePlaylistItems(params, path, id, offset, count);
                }
            } else if (splitId[3].equals("videos")) {
                //Get genre videos list
                String id = splitId[2];
                browseGenreVideos(params, path, id, offset, count);
            }
        } else if (path.startsWith("tidal/my")) {
            // Albums and tracks are tested in one chain and playlists, videos and artists in a
            // second one; no path starts with two of these prefixes, so one request at most
            // starts.
            if (path.startsWith("tidal/my/albums")) {
                //Get fav albums list
                if (splitId.length == 3) {
                    browseFavAlbums(params, path, offset, count);
                } else {
                    // A favourite album's id is at index 3, e.g. "tidal/my/albums/77".
                    browseAlbumTracks(params, path, splitId[3], offset, count);
                }
            } else if (path.startsWith("tidal/my/tracks")) {
                //Get fav tracks list
                browseFavTracks(params, path, offset, count);
            }
            // "tidal/my/playlists/<uuid>" lists playlist items. This is the same path that
            // createPlaylist returns.
            if (path.startsWith("tidal/my/playlists")) {
                //Get my playlists list
                if (splitId.length == 3) {
                    // "tidal/my/playlists" pages own playlists, filled with favourites through
                    // PlaylistPageLoader.
                    browseMyPlaylists(params, path, offset, count);
                } else {
                    browsePlaylistItems(params, path, splitId[3], offset, count);
                }
            } else if (path.startsWith("tidal/my/videos")) {
                //Get fav videos list
                browseFavVideos(params, path, offset, count);
            } else if (path.startsWith("tidal/my/artists")) {
                //Get fav artists list
                if (splitId.length == 3) {
                    // Three segments list favourite artists, four list the albums of the artist at
                    // index 3, and five list the tracks of the album at index 4.
                    browseFavArtists(params, path, offset, count);
                } else if (splitId.length == 4) {
                    browseArtistAlbums(params, path, splitId[3], offset, count);
                } else {
                    browseAlbumTracks(params, path, splitId[4], offset, count);
                }
            }
        } else if (path.startsWith("tidal/search")) {
            // Search results are opened through the ids the query helpers gave them; the bare
            // result levels start no request.
            if (path.startsWith("tidal/search/albums")) {
                //Get album tracks list
                if (splitId.length != 3) {
                    // E.g. "tidal/search/albums/77" lists the tracks of album 77.
                    browseAlbumTracks(params, path, splitId[3], offset, count);
                }
            } else if (path.startsWith("tidal/search/tracks")) {
                //Nothing to browse below track search results
            }
            if (path.startsWith("tidal/search/playlists")) {
                //Get playlist items list
                if (splitId.length != 3) {
                    // "tidal/search/playlists/<uuid>" lists that playlist's items.
                    browsePlaylistItems(params, path, splitId[3], offset, count);
                }
            } else if (path.startsWith("tidal/search/videos")) {
                //Nothing to browse below video search results
            } else if (path.startsWith("tidal/search/artists")) {
                //Get artist albums or album tracks list
                if (splitId.length == 3) {
                    //Nothing to browse at the artist search level
                } else if (splitId.length == 4) {
                    // The artist path stored as a track or album subtitle, e.g.
                    // "tidal/search/artists/5", lists artist 5's albums; those albums get ids such
                    // as "tidal/search/artists/5/77", which lead to album 77's tracks below.
                    browseArtistAlbums(params, path, splitId[3], offset, count);
                } else {
                    browseAlbumTracks(params, path, splitId[4], offset, count);
                }
            }
        }
    }

    /**
     * Marks params finished so publishResults drops any reply still on its way; a null params is
     * ignored.
     */
    @Override
    public void cancelQuery(MediaQueryAsyncHandler.QueryParams params) {
        if (params != null) {
            params.markFinished();
        }
    }

    @Override
    public void setStatusListener(MediaQueryAsyncHandler.OnQueryCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Parses a decimal offset; Long.parseLong throws on bad text, which is caught, so null, empty
     * or non-numeric input gives 0, e.g. "50" gives 50 and "x" gives 0.
     */
    private long parseId(String value) {

        long id = 0;
        try {
            if (value != null) {
                id = Long.parseLong(value);
            }
        } catch (Exception ex) {

        }
        return id;
    }

    /**
     * Album search; result ids are "tidal/search/albums/<id>", which startBrowse opens as that
     * album's tracks.
     */
    private void queryAlbums(final MediaQueryAsyncHandler.QueryParams params, final String name,
                             final long offset, final long limit) {
        TidalClient.AlbumsCallback info = new TidalClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album record : records) {
                    MediaItem item = toAlbumItem(record, "tidal/search/albums");
                    items.add(item);
                }
                publishResults(params, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        };
        TidalClient.getInstance().searchAlbums(name, offset, limit, info);
    }

    /**
     * Loads extra text for an item: an album's review is stored as its label and an artist's
     * biography as its biography, then the same item goes to listener. A client error gives
     * listener a null item; any other item type, or a null listener, starts no request and gets no
     * call.
     */
    @Override
    public void fetchItemDetails(MediaItem item, final MediaItemListener listener) {
        if (listener == null) {
            return;
        }

        String itemId = lastSegment(item.getItemId());
        if (itemId == null) {
            return;
        }

        if (item instanceof AlbumItem) {
            Log.i(LOG_TAG, "getAlbumReview: " + itemId);
            TidalClient.getInstance().getAlbumReview(itemId, new TidalClient.ReviewCallback() {
                @Override
                public void onSuccess(String review) {
                    Log.i(LOG_TAG, "getAlbumReview: " + review);
                    ((AlbumItem) item).setLabel(review);
                    listener.onItemResult(item);
                }

                @Override
                public void onError(Throwable throwable) {
                    listener.onItemResult(null);
                }
            });
        } else if (item instanceof ArtistItem) {
            TidalClient.getInstance().getArtistBio(itemId, new TidalClient.ReviewCallback() {
                @Override
                public void onSuccess(String bio) {
                    if (listener != null) {
                        ArtistItem artist = (ArtistItem) item;
                        artist.setBiography(bio);
                        listener.onItemResult(artist);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    if (listener != null) {
                        listener.onItemResult(null);
                    }
                }
            });
        }
    }

    /**
     * Passes title to addPlaylist and reports the new playlist as
     * "tidal/my/playlists/<uuid>", a path startBrowse can open. An empty result is reported as
     * error -1.
     */
    @Override
    public void createPlaylist(final String title, final QueryCallback callback) {
        // Only the first returned playlist is used; a null or empty list is reported as a failure
        // with code -1.
        TidalClient.PlaylistsCallback info = new TidalClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> records) {
                if (callback != null) {
                    if (records != null && !records.isEmpty()) {
                        Playlist pl = records.get(0);
                        String uuid = pl.getUuid();
                        callback.onResult("tidal/my/playlists/" + uuid);
                    } else {
                        callback.onError(-1, "Failed to add playlist");
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onError(-1, throwable.getMessage());
                }
            }
        };
        // The description argument is the fixed text "Description"; only the title comes from the
        // caller.
        TidalClient.getInstance().addPlaylist(title, "Description", info);
    }

    /**
     * Adds an item to favourites by its type, using the last segment of its id. An item of any
     * type other than the five handled reports "Invalid item" as error -1.
     */
    @Override
    public void addFavourite(MediaItem item, final QueryCallback callback) {
        String itemId = lastSegment(item.getItemId());
        if (itemId != null) {
            // One callback serves all five types: any success gives onResult(null), and a failure
            // gives code -1 with the throwable's message.
            TidalClient.ResultCallback info = new TidalClient.ResultCallback() {
                @Override
                public void onSuccess(int total, String id) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    if (callback != null) {
                        callback.onError(-1, throwable.getMessage());
                    }
                }
            };
            if (item instanceof AlbumItem) {
                Log.v(LOG_TAG, "fav album: " + item.getItemId());
                TidalClient.getInstance().addFavAlbum(itemId, info);
            } else if (item instanceof ArtistItem) {
                Log.v(LOG_TAG, "fav artist: " + item.getItemId());
                TidalClient.getInstance().addFavArtist(itemId, info);
            } else if (item instanceof TrackItem) {
                Log.v(LOG_TAG, "fav track: " + item.getItemId());
                TidalClient.getInstance().addFavTrack(itemId, info);
            } else if (item instanceof PlaylistItem) {
                Log.v(LOG_TAG, "fav playlist: " + item.getItemId());
                TidalClient.getInstance().addFavPlaylist(itemId, info);
            } else if (item instanceof VideoItem) {
                Log.v(LOG_TAG, "fav video: " + item.getItemId());
                TidalClient.getInstance().addFavVideo(itemId, info);
            } else {
                // Clearing the id sends an unhandled type to the "Invalid item" report below.
                itemId = null;
            }
        }
        if (itemId == null) {
            Log.i(LOG_TAG, "Invalid item " + item.getItemId());
            if (callback != null) {
                callback.onError(-1, "Invalid item");
            }
        }
    }

    /**
     * Removes the item from favourites, by type, with the same callbacks and fallback as
     * addFavourite.
     */
    @Override
    public void removeFavourite(MediaItem item, final QueryCallback callback) {
        String itemId = lastSegment(item.getItemId());
        if (itemId != null) {
            TidalClient.ResultCallback info = new TidalClient.ResultCallback() {
                @Override
                public void onError(Throwable throwable) {
                    if (callback != null) {
                        callback.onError(-1, throwable.getMessage());
                    }
                }

                @Override
                public void onSuccess(int total, String id) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            };
            if (item instanceof AlbumItem) {
                Log.v(LOG_TAG, "fav album: " + item.getItemId());
                TidalClient.getInstance().removeFavAlbum(itemId, info);
            } else if (item instanceof ArtistItem) {
                Log.v(LOG_TAG, "fav artist: " + item.getItemId());
                TidalClient.getInstance().removeFavArtist(itemId, info);
            } else if (item instanceof TrackItem) {
                Log.v(LOG_TAG, "fav track: " + item.getItemId());
                TidalClient.getInstance().removeFavTrack(itemId, info);
            } else if (item instanceof PlaylistItem) {
                Log.v(LOG_TAG, "fav playlist: " + item.getItemId());
                TidalClient.getInstance().removeFavPlaylist(itemId, info);
            } else if (item instanceof VideoItem) {
                Log.v(LOG_TAG, "fav video: " + item.getItemId());
                TidalClient.getInstance().removeFavVideo(itemId, info);
            } else {
                itemId = null;
            }
        }
        // Reached for item types other than the five handled above.
        if (itemId == null) {
            Log.i(LOG_TAG, "Invalid item " + item.getItemId());
            if (callback != null) {
                callback.onError(-1, "Invalid item");
            }
        }
    }

    /**
     * Deletes a playlist through the client by the last segment of its id; any other item type is
     * only logged, and callback is not called.
     */
    @Override
    public void deleteItem(MediaItem item, final QueryCallback callback) {
        if (item instanceof PlaylistItem) {
            Log.v(LOG_TAG, "delete item: " + item.getItemId());
            String itemId = lastSegmentId(item.getItemId());
            TidalClient.ResultCallback info = new TidalClient.ResultCallback() {
                @Override
                public void onSuccess(int total, String id) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    if (callback != null) {
                        callback.onError(-1, throwable.getMessage());
                    }
                }
            };
            TidalClient.getInstance().deletePlaylist(itemId, info);
        } else {
            Log.i(LOG_TAG, "Invalid item '" + item.getItemId()
                    + "' - only USER playlists can be deleted");
        }
    }

    /**
     * Only logs; callback is not called.
     */
    @Override
    public void getFavourite(MediaItem item, QueryCallback callback) {
        Log.i(LOG_TAG, "Not supported");
    }

    /**
     * Reports favourite status from the client for the five item types. Anything else gives false.
     * getMenuItems uses it to choose between add and remove favourite.
     */
    @Override
    public boolean isFavourite(MediaItem itemToCheck) {
        boolean result = false;

        // The client answers with a boolean on the spot, so getMenuItems can use the result
        // directly.
        String itemId = lastSegment(itemToCheck.getItemId());
        if (itemId != null) {
            if (itemToCheck instanceof AlbumItem) {
                Log.v(LOG_TAG, "fav album: " + itemToCheck.getItemId());
                result = TidalClient.getInstance().isFavoriteAlbum(itemId);
            } else if (itemToCheck instanceof ArtistItem) {
                Log.v(LOG_TAG, "fav artist: " + itemToCheck.getItemId());
                result = TidalClient.getInstance().isFavoriteArtist(itemId);
            } else if (itemToCheck instanceof TrackItem) {
                Log.v(LOG_TAG, "fav track: " + itemToCheck.getItemId());
                result = TidalClient.getInstance().isFavoriteTrack(itemId);
            } else if (itemToCheck instanceof PlaylistItem) {
                Log.v(LOG_TAG, "fav playlist: " + itemToCheck.getItemId());
                result = TidalClient.getInstance().isFavoritePlaylist(itemId);
            } else if (itemToCheck instanceof VideoItem) {
                Log.v(LOG_TAG, "fav video: " + itemToCheck.getItemId());
                result = TidalClient.getInstance().isFavoriteVideo(itemId);
            }
        }

        return result;
    }

    /**
     * Answers NO_MATCHES without any request.
     */
    @Override
    public void searchAlbums(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                             final String id, final String start, final long count) {
        Log.v(LOG_TAG, "startChannelSearch");

        finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.NO_MATCHES);
    }

    /**
     * Answers UNKNOWN without any request.
     */
    @Override
    public void searchArtists(final MediaQueryAsyncHandler.QueryParams params, MediaQueryAsyncHandler.MatchType matchType,
                              final String id, final String start, final long count) {
        Log.v(LOG_TAG, "startAudioAlbumGenreSearch: " + start + " : " + count);

        finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }

    /**
     * Treats artistName as a browse path, so it must be empty or start with "tidal"; the offset
     * string is passed to startBrowse as its start.
     */
    @Override
    public void searchByArtistName(final MediaQueryAsyncHandler.QueryParams params,
                                   MediaQueryAsyncHandler.MatchType searchClass, final String artistName,
                                   final String offset, final long count) {
        Log.v(LOG_TAG, "startAudioTrackFromAlbumIDSearch: ID: " + artistName + ":"
                + offset + " : " + count);

        startBrowse(params, artistName, offset, count);
    }

    /**
     * Answers UNKNOWN without any request.
     */
    @Override
    public void searchPlaylists(final MediaQueryAsyncHandler.QueryParams params,
                                MediaQueryAsyncHandler.MatchType searchClass, final String searchTarget,
                                final String start, final long count) {
        Log.v(LOG_TAG, "startAudioAlbumFromIdSearch: " + start + " : " + count);
        finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }

    /**
     * Answers UNKNOWN without any request.
     */
    @Override
    public void searchByGenre(final MediaQueryAsyncHandler.QueryParams params,
                              MediaQueryAsyncHandler.MatchType searchClass, final String genre,
                              final String start, final long count) {
        Log.v(LOG_TAG, "startAudioTrackFromGenreSearch: " + genre);
        finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
    }

    /**
     * Removes items from a playlist named by the count field of each QueryItem, joined with
     * commas, e.g. counts 3 and 7 give "3,7"; a null or empty list returns without calling
     * callback.
     */
    @Override
    public void deletePlaylistItems(String playlistId, final List<QueryItem> items,
                               final QueryCallback callback) {
        if (items == null || items.size() == 0) {
            return;
        }

        String ids = "";
        for (QueryItem item : items) {
            if (!ids.isEmpty()) {
                ids += ",";
            }
            ids += item.count;
        }
        Log.v(LOG_TAG, "deletePlaylistItems: ID: " + playlistId + " : " + ids);

        // The playlist path is reduced to its last segment before the client call.
        String itemId = lastSegmentId(playlistId);
        TidalClient.ResultCallback info = new TidalClient.ResultCallback() {
            @Override
            public void onSuccess(int total, String id) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onError(-1, throwable.getMessage());
                }
            }
        };
        TidalClient.getInstance().deletePlaylistItems(itemId, ids, info);
    }

    /**
     * Requests the next page of own playlists only, mapped under "tidal/my/playlists"; unlike
     * browseMyPlaylists it does not fill the page with favourites. inStart is parsed as the offset
     * and inCount is the limit.
     */
    @Override
    public void queryNextPage(final MediaQueryAsyncHandler.QueryParams params, final String inStart,
                              final long inCount) {
        long offset = parseId(inStart);
        TidalClient.PlaylistsCallback info = new TidalClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> records) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist record : records) {
                    MediaItem item = toPlaylistItem(record, "tidal/my/playlists");
                    items.add(item);
                }
                publishResults(params, offset, inCount, items.size(), total, items);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(LOG_TAG, "getMyPlaylists: " + throwable);
                finishWithStatus(params, MediaQueryAsyncHandler.ErrorCode.UNKNOWN);
            }
        };
        TidalClient.getInstance().getMyPlaylists(offset, inCount, info);
    }

    /**
     * Builds the context menu for item and passes it to listener once. The switch falls through,
     * so each case also gets the entries of the cases below it: a non-favourite track with an
     * artist path gets metadata, both add-to-playlist entries, show artist, add favourite and
     * play, while an artist gets only the favourite toggle and play.
     */
    @Override
    public void getMenuItems(MediaItem item, SparseResultListener listener) {
        SparseArray<String> menu = new SparseArray<>();
        // Editable playlists get a delete entry first; the && means the PlaylistItem cast is
        // reached only for playlist-type items.
        if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_PLAYLIST && ((PlaylistItem) item).isEditable()) {
            menu.put(R.id.mediaitem_delete, null);
        }

        switch (item.getType()) {
            case MEDIA_ITEM_TRACK:
                menu.put(R.id.mediaitem_showMetadata, null);
                // fall through
            case MEDIA_ITEM_ALBUM:
            case MEDIA_ITEM_PLAYLIST:
            case MEDIA_ITEM_VIDEO:
                // SparseArray.put replaces an existing key, so a track still has one metadata
                // entry.
                if (item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_TRACK) {
                    menu.put(R.id.mediaitem_showMetadata, null);
                }
                // Both entries share one format string, filled with the product name here and with
                // "TIDAL" on the next line.
                menu.put(R.id.mediaitem_addToPlaylist, MusicBoxApplication.getAppContext().getString(R.string.add_to_service_playlist, MusicBoxApplication.getProductName()));
                menu.put(R.id.mediaitem_addToServicePlaylist, MusicBoxApplication.getAppContext().getString(R.string.add_to_service_playlist, "TIDAL"));
                // The subtitle holds the artist browse path set by the mappers, so show artist
                // appears only when one was found.
                if (item.getSubtitle() != null) {
                    menu.put(R.id.mediaitem_showArtist, null);
                }
                // fall through
            case MEDIA_ITEM_ARTIST:
                // isFavourite asks the client for the item's current state, which picks the remove
                // or the add entry.
                if (isFavourite(item)) {
                    menu.put(R.id.mediaitem_deleteFavourite, null);
                } else {
                    menu.put(R.id.mediaitem_addFavourite, null);
                }
                menu.put(R.id.mediaitem_playMenu, null);
                listener.onSparseResult(menu);
                break;
            // Any other item type gets an empty menu.
            default:
                listener.onSparseResult(menu);
                break;
        }
    }

    /**
     * Moves the playlist items named by each QueryItem's count, joined with commas, to
     * insertPosition, which the client receives as a decimal string; a null or empty list returns
     * without calling callback.
     */
    @Override
    public void movePlaylistItems(String playlistId, final List<QueryItem> items,
                                 long insertPosition, final QueryCallback callback) {
        if (items == null || items.size() == 0) {
            return;
        }

        String ids = "";
        for (QueryItem item : items) {
            if (!ids.isEmpty()) {
                ids += ",";
            }
            ids += item.count;
        }
        Log.v(LOG_TAG, "movePlaylistItems: ID: " + playlistId + " : " + ids
                + " : " + insertPosition);

        String itemId = lastSegmentId(playlistId);
        TidalClient.ResultCallback info = new TidalClient.ResultCallback() {
            @Override
            public void onSuccess(int total, String id) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onError(-1, throwable.getMessage());
                }
            }
        };
        TidalClient.getInstance().movePlaylistItems(itemId, ids, String.valueOf(insertPosition),
                info);
    }
}
