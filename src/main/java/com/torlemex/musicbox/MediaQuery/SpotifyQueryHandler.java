/*
 * Answers media browse, search, playlist-edit and favourite requests from Spotify. It maps
 * path-like channel ids to SpotifyClient calls and turns the returned data into MediaItem objects.
 * Interface entry points either finish at once with an error code or hand off to startBrowse or a
 * private helper that asks for one page asynchronously. On success the helper builds items with
 * the item factories and calls finishQuery, which appends them to the caller's results list,
 * updates paging state in QueryParams and notifies the listener from setStatusListener. Item ids
 * are paths, so an item's id is also the channel id that lists its children; playlist and
 * favourite edits reply through a QueryCallback instead.
 */
package com.torlemex.musicbox.MediaQuery;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.OnQueryCompleteListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.ErrorCode;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.MatchType;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.ContainerItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyClient;
import com.torlemex.musicbox.externalServices.Spotify.data.Album;
import com.torlemex.musicbox.externalServices.Spotify.data.Album2;
import com.torlemex.musicbox.externalServices.Spotify.data.Artist;
import com.torlemex.musicbox.externalServices.Spotify.data.Playlist;
import com.torlemex.musicbox.externalServices.Spotify.data.SimpleArtist;
import com.torlemex.musicbox.externalServices.Spotify.data.SimpleTrack;
import com.torlemex.musicbox.externalServices.Spotify.data.Track;
import com.torlemex.musicbox.externalServices.Spotify.data.Track2;
import com.torlemex.musicbox.externalServices.Spotify.data.TrackList;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging progress is kept in each request's QueryParams rather than in fields; the fields hold
 * only the shared results list, the callback handed back to the listener and the listener itself.
 */
public class SpotifyQueryHandler implements MediaQueryBackend {
    private static final String TAG = "SpotifyQueryHandler";
    /**
     * Upper bound on the next page size computed in finishQuery, and also the padding added to the
     * total when the service reports results with a total of zero.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Placeholder passed to item constructors and setters where the Spotify data supplies no
     * number, such as an album's total duration or a playlist's child count when no track total is
     * present.
     */
    private static final int NO_ID = -1;
    /**
     * Shared with the creator: finishQuery appends every non-null item of each page here and never
     * clears it, so earlier pages stay in the list.
     */
    private ArrayList<MediaItem> results;
    private Context context;
    /**
     * Passed back unchanged as the first argument of every onQueryComplete call.
     */
    private MediaQueryAsyncHandler queryCallback;
    /**
     * Set only through setStatusListener; finishQuery and finishWithStatus dereference it without
     * a null check, so a query whose result arrives before it is set throws NullPointerException.
     */
    private OnQueryCompleteListener listener;


    /**
     * Stores the given results list by reference; the listener is not set here and must be
     * supplied with setStatusListener before the first query.
     */
    public SpotifyQueryHandler(Context context, MediaQueryAsyncHandler queryCallback, ArrayList<MediaItem> results) {
        this.results = results;
        this.context = context;
        this.queryCallback = queryCallback;
    }

    /**
     * Always reports NO_MATCHES without contacting the service.
     */
    @Override
    public void searchAlbums(QueryParams queryParams, MatchType type, String itemId, String filter, long limit) {
        Log.v(TAG, "startChannelSearch");
        finishWithStatus(queryParams, ErrorCode.NO_MATCHES);
    }

    /**
     * Builds an AlbumItem with id path/albumId; any object that is not an Album2 yields null,
     * which finishQuery later skips. Only the full Album subtype carries artists, so a simplified
     * album gets neither an artist name nor a subtitle.
     */
    private AlbumItem createAlbumItem(Object obj, String path) {
        AlbumItem item = null;
        String artistNames = null;
        String artistId = null;
        if(obj instanceof Album2) {
            Album2 album = (Album2) obj;
            String id = path + "/" + album.id;
            String name = album.name;
            String thumbnail = SpotifyClient.firstImageUrl(album.images);
            if(obj instanceof Album) {
                // Each pass overwrites the previous one, so with several artists the last one
                // listed supplies both the name and the artist path.
                for(SimpleArtist artist : ((Album)obj).artists) {
                    artistNames = artist.name;
                    artistId = "spotify/search/artists/" + artist.id;
                }
            }
            item = new AlbumItem(id, name, artistNames, thumbnail, NO_ID, path);
            item.setTotalDuration(NO_ID);
            item.setCompilation(false);
            // The subtitle holds an artist path such as spotify/search/artists/a1 rather than
            // display text; getMenuItems offers the show-artist action only when it is non-null.
            item.setSubtitle(artistId);
        }
        return item;
    }


    /**
     * Always finishes with UNKNOWN without a service call; artist text search is reached through
     * browseByRelease.
     */
    @Override
    public void searchArtists(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioAlbumGenreSearch: " + filter + " : " +  limit);
        finishWithStatus(queryParams, ErrorCode.UNKNOWN);
    }

    /**
     * Marks the request finished so that a page arriving later is dropped by finishQuery's
     * isFinished check instead of being appended; this method does not stop the outstanding
     * SpotifyClient request.
     */
    @Override
    public void cancelQuery(QueryParams queryIdentifier) {
        if(queryIdentifier != null)
            queryIdentifier.markFinished();
    }

    /**
     * Lists an artist's top tracks. channelID is a path whose last segment is the artist id, and
     * filter carries the numeric page offset (0 when absent or unparseable).
     */
    @Override
    public void browseGenres(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioTrackFromArtistSearch: " + channelID);
        searchArtistTracks(queryParams, channelID, parseLongOrZero(filter), limit);
    }
    /**
     * Unsaves an album or track, or unfollows an artist or playlist, chosen by the item's runtime
     * class. The callback gets onResult(null) on success, the error's message on failure, or
     * "Invalid item" for any other class.
     */
    @Override
    public void removeFavourite(MediaItem item, QueryCallback callback) {
        // Only the last path segment is sent; for a playlist that segment is owner:playlist and is
        // split again below.
        String id = extractId(item.getItemId());

        if(id != null) {

            // One callback serves whichever unsave or unfollow request is chosen below.
            SpotifyClient.ResultCallback cb = new SpotifyClient.ResultCallback() {
                @Override
                public void onSuccess(int code, String result) {
                    if (callback != null) {
                        callback.onResult(null);

                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (callback != null) {
                        callback.onError(-1, error.getMessage());
                    }
                }
            };
            if (item instanceof AlbumItem) {
                Log.v(TAG, "fav album: " + item.getItemId());
                SpotifyClient.getInstance().removeSavedAlbums(id, cb);
            } else if (item instanceof ArtistItem) {
                Log.v(TAG, "fav artist: " + item.getItemId());
                SpotifyClient.getInstance().unfollowArtists(id, cb);
            } else if (item instanceof TrackItem) {
                Log.v(TAG, "fav track: " + item.getItemId());
                SpotifyClient.getInstance().removeSavedTracks(id, cb);
            } else if (item instanceof PlaylistItem) {
                Log.v(TAG, "fav playlist: " + item.getItemId());
                // For a playlist segment like u1:p9, getServiceName yields the part before the
                // colon (u1) and stripServicePrefix the part after it (p9).
                SpotifyClient.getInstance().unfollowPlaylist(getServiceName(id), stripServicePrefix(id), cb);
            } else {
                // Clearing id sends unsupported item classes into the "Invalid item" report below.
                id = null;
            }
        }
        if (id == null) {
            Log.i(TAG, "Invalid item " + item.getItemId());
            if (callback != null) {
                callback.onError(-1, "Invalid item");
            }
        }
    }

    /**
     * Always finishes with UNKNOWN without a service call.
     */
    @Override
    public void browseAlbums(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startVideoTrackFromChannelIDSearch: ID: " + channelID + ":" + filter + " : " +  limit);
        finishWithStatus(queryParams, ErrorCode.UNKNOWN);
    }

    /**
     * Always finishes with NO_MATCHES without a service call.
     */
    @Override
    public void browseArtists(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startVideoTracksSearch");
        finishWithStatus(queryParams, ErrorCode.NO_MATCHES);
    }

    /**
     * Delegates to startBrowse with filter as the offset string, so channelID must be a spotify
     * path.
     */
    @Override
    public void browseTracks(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioAlbumFromArtistSearch: " + channelID);
        startBrowse(queryParams, channelID, filter, limit);
    }

    /**
     * Lists the user's playlists but reports only the editable ones. The result count handed to
     * finishQuery is the count received before filtering.
     */
    @Override
    public void queryNextPage(QueryParams queryParams, String offset, long limit) {
        // The offset is the numeric start written as the previous page's bookmark; null or
        // non-numeric text starts at 0.
        long bOff = parseLongOrZero(offset);
        SpotifyClient.getInstance().getMyPlaylists(bOff, limit, new SpotifyClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> list) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist item : list) {
                    // Items are parented under spotify/my/playlists, so their ids have the shape
                    // spotify/my/playlists/owner:playlist that the playlist edit methods split.
                    PlaylistItem playlist = createPlaylistItem(item, "spotify/my/playlists");
                    // Only playlists owned by the signed-in user are editable (see
                    // createPlaylistItem), so followed playlists of other owners are left out of
                    // the result.
                    if(playlist.isEditable()) {
                        items.add(playlist);
                    }
                }
                // Passing list.size() rather than items.size() keeps the next start aligned with
                // the service's positions after filtering; for example, 50 received and 12 kept
                // still advances the next start by 50.
                finishQuery(queryParams, bOff, limit, list.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
                finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Removes entries, identified by position and track, from a playlist whose id ends in
     * owner:playlist.
     */
    @Override
    public void deletePlaylistItems(String itemId, List<QueryItem> list, QueryCallback callback) {
        // A null or empty list does nothing, and the callback is never invoked.
        if(list != null && list.size() != 0) {
            String service = getServiceName(itemId);
            itemId = stripServicePrefix(itemId);
            // The comma-joined positions are built only for the log line; for example, entries at
            // 3 and 7 log as 3,7.
            String positions = "";
            for(QueryItem item : list) {
                if (!positions.isEmpty()) {
                    positions += ",";
                }
                positions += item.count;
            }

            Log.v(TAG, "deletePlaylistItems: ID: " + itemId + " : " + positions);

            TrackList trackList = new TrackList();
            trackList.tracks = new ArrayList<>();
            for (QueryItem item : list) {
                // Each entry sends its track URI together with its position item.count, so one
                // occurrence is named even if the track appears more than once.
                Track2 trackItem = new Track2();
                trackItem.positions = new ArrayList<>();
                trackItem.positions.add(item.count);
                // item.label is a full item path. Only its last segment is the track id.
                trackItem.uri = SpotifyClient.trackUriOf(extractId(item.label));
                trackList.tracks.add(trackItem);
            }

            // service and itemId are the owner and playlist parts split from the trailing
            // owner:playlist segment; for spotify/my/playlists/u1:p9 they are u1 and p9.
            SpotifyClient.getInstance().removeTracksFromPlaylist(service, itemId, trackList, new SpotifyClient.ResultCallback() {
                @Override
                public void onError(Throwable error) {
                    if(callback != null)
                        callback.onError(-1, error.getMessage());
                }

                @Override
                public void onSuccess(int code, String data) {
                    if(callback != null)
                        callback.onResult(null);
                }

            });
        }
    }

    /**
     * Turns item paths into bare ids by keeping each last segment, so spotify/search/tracks/t1
     * becomes t1. Items with a null id are skipped, so the result can be shorter than the input.
     */
    private static List<String> getItemIds(List<MediaItem> list) {
        List<String> ids = new ArrayList<>();
        for(MediaItem item : list) {
            if(item.getItemId() != null) {
                ids.add(extractId(item.getItemId()));
            }
        }
        return ids;
    }

    /**
     * Returns the text between the last slash and a colon after it, or "spotify" when no colon
     * follows the last slash. For example, spotify/my/playlists/u1:p9 gives u1, u1:p9 gives u1,
     * and spotify/new/al2 gives spotify.
     */
    private String getServiceName(String itemId) {
        String service = "spotify";
        int sl = itemId.lastIndexOf('/');
        int cl = itemId.lastIndexOf(':');
        if(cl > sl) {
            service = itemId.substring(sl+1, cl);
        }
        return service;
    }


    /**
     * Drops everything up to and including the first colon, so spotify/my/playlists/u1:p9 becomes
     * p9 and u1:p9 becomes p9. Text without a colon, or starting with one, is returned unchanged.
     */
    private String stripServicePrefix(String itemId) {
        String stripped = itemId;
        int cl = itemId.indexOf(':');
        if(cl > 0 && cl < itemId.length()) {
            stripped = itemId.substring(cl + 1);
        }
        return stripped;
    }

    /**
     * Always finishes with NO_MATCHES without a service call.
     */
    @Override
    public void browseFolders(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioAlbumArtistSearch: " + filter + " : " +  limit);
        finishWithStatus(queryParams, ErrorCode.NO_MATCHES);
    }

    /**
     * Runs an album text search: channelID is passed as the query and filter as the page offset,
     * and the albums found are parented under spotify/search/albums.
     */
    @Override
    public void browseTopTracks(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioAlbumsSearch: " + filter + " : " +  limit);
        searchAlbumsByQuery(queryParams, channelID, parseLongOrZero(filter), limit);
    }

    /**
     * Collects the context-menu actions for an item. For playlists, albums, tracks and artists,
     * the listener fires only after the saved/followed state comes back from getFavourite.
     */
    @Override
    public void getMenuItems(MediaItem item, final SparseResultListener resultListener) {
        // Maps action ids to label text; entries without a custom label carry null.
        final SparseArray<String> actions = new SparseArray<>();

        // Deletion is offered only for playlists the user owns; the check runs before the switch,
        // so it applies whichever case follows.
        if(item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_PLAYLIST && ((PlaylistItem) item).isEditable()) {
            actions.put(R.id.mediaitem_delete, null);
        }
        // Cases fall through. A track collects its own metadata action plus everything a playlist
        // or album gets, and all of these, like artists, reach the play action and the
        // asynchronous favourite lookup. Other types get the map at once in the default case.
        switch (item.getType()) {
            case MEDIA_ITEM_TRACK:
                actions.put(R.id.mediaitem_showMetadata, null);
            case MEDIA_ITEM_PLAYLIST:
            case MEDIA_ITEM_ALBUM:
                actions.put(R.id.mediaitem_addToPlaylist, MusicBoxApplication.getAppContext().getString(R.string.add_to_service_playlist, MusicBoxApplication.getProductName()));
                actions.put(R.id.mediaitem_addToServicePlaylist, MusicBoxApplication.getAppContext().getString(R.string.add_to_service_playlist, "Spotify"));

                // Only items whose factory stored an artist path in the subtitle get show-artist;
                // a track has one whenever it or its album lists an artist.
                if(item.getSubtitle() != null)
                    actions.put(R.id.mediaitem_showArtist, null);
            case MEDIA_ITEM_ARTIST:
                actions.put(R.id.mediaitem_playMenu, null);
                // If the state check fails, the actions are delivered without any favourite entry.
                // If the item matches none of the classes getFavourite handles, resultListener
                // is never called.
                getFavourite(item, new QueryCallback() {
                    @Override
                    public void onResult(String data) {
                        // getFavourite passes the service's reply text through unchanged. Only the
                        // exact string yes counts as saved or followed, so any other reply offers
                        // the save or follow action.
                        if("yes".equals(data)){
                            String remove = MusicBoxApplication.getAppContext().getString(R.string.remove_from_spotify_library);
                            // Playlists use the follow/unfollow wording instead of the library
                            // save/remove wording.
                            if(item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_PLAYLIST) {
                                remove = MusicBoxApplication.getAppContext().getString(R.string.unfollow);
                            }
                            actions.put(R.id.mediaitem_deleteFavourite, remove);
                        } else {
                            String save = MusicBoxApplication.getAppContext().getString(R.string.save_to_spotify_library);
                            if(item.getType() == MediaItem.MediaItemType.MEDIA_ITEM_PLAYLIST) {
                                save = MusicBoxApplication.getAppContext().getString(R.string.follow);
                            }
                            actions.put(R.id.mediaitem_addFavourite, save);
                        }
                        resultListener.onSparseResult(actions);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        resultListener.onSparseResult(actions);
                    }
                });
                break;
            default:
                resultListener.onSparseResult(actions);
        }
    }

    @Override
    public void browseRadio(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioAlbumFromIdSearch: " + filter + " : " +  limit);
        finishWithStatus(queryParams, ErrorCode.UNKNOWN);
    }

    /**
     * With MatchType.RELATED, channelID is an artist path whose last segment selects the artist
     * whose related artists are listed; otherwise channelID is used as artist search text. In both
     * cases filter carries the page offset.
     */
    @Override
    public void browseByRelease(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioArtistSearch: " + channelID);
        long offset = parseLongOrZero(filter);
        if(MatchType.RELATED.equals(type)) {
            searchRelatedArtists(queryParams, channelID, offset, limit);
        } else {
            searchArtistsPage(queryParams, channelID, offset, limit);
        }
    }

    /**
     * Moves one playlist entry to a new position in a playlist whose id ends in owner:playlist. A
     * null or empty list does nothing and leaves the callback uncalled.
     */
    @Override
    public void movePlaylistItems(String itemId, List<QueryItem> tracks, long position, final QueryCallback callback) {
        if(tracks != null && tracks.size() != 0) {
            String service = getServiceName(itemId);
            itemId = stripServicePrefix(itemId);
            // max one at a time
            QueryItem item = tracks.get(0);
            // item.count is the entry's current position, and position is the requested new slot.
            int from = item.count;
            int to = (int) position;
            // When moving downward, the insertion point must be one past the target, because it is
            // counted before the moved entry is taken out. For example, moving from 2 to 5 sends
            // 6, and the entry ends at index 5 once entries 3 to 5 shift up. Moving up, for
            // example from 5 to 2, sends 2 unchanged.
            if(from < to) {
                to++;
            }

            // The arguments are the current position, a range of one entry and the computed
            // insertion point.
            SpotifyClient.getInstance().reorderPlaylistTracks(service, itemId, from, 1, to, new SpotifyClient.ResultCallback() {
                @Override
                public void onError(Throwable error) {
                    if(callback != null)
                        callback.onError(-1, error.getMessage());
                }

                @Override
                public void onSuccess(int code, String data) {
                    if(callback != null)
                        callback.onResult(null);
                }
            });
        }

    }

    /**
     * Always finishes with UNKNOWN without a service call.
     */
    @Override
    public void browseRecent(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioArtistAlbumsSearch");
        finishWithStatus(queryParams, ErrorCode.UNKNOWN);
    }

    /**
     * Adds tracks at position to a playlist whose id ends in owner:playlist; each track id is the
     * last segment of the item's path. A null or empty list does nothing and never invokes the
     * callback.
     */
    @Override
    public void addItemsToPlaylist(String itemId, List<MediaItem> items, long position, final QueryCallback callback) {
        if(items != null && items.size() != 0) {
            String service = getServiceName(itemId);
            itemId = stripServicePrefix(itemId);
            List<String> ids = getItemIds(items);
            Log.v(TAG, "addPlaylistItems: ID: " + itemId + " : " + ids + " : " + position);
            SpotifyClient.getInstance().addTracksToPlaylist(service, itemId, ids, (int) position, new SpotifyClient.ResultCallback() {
                @Override
                public void onSuccess(int code, String data) {
                    if(callback != null)
                        callback.onResult(null);
                }

                @Override
                public void onError(Throwable error) {
                    if(callback != null)
                        callback.onError(-1, error.getMessage());
                }
            });
        }
    }

    /**
     * Saves albums and tracks and follows artists and playlists, choosing by runtime class; any
     * other class reports "Invalid item" through the callback, as in removeFavourite.
     */
    @Override
    public void addFavourite(MediaItem item, QueryCallback callback) {
        String id = extractId(item.getItemId());
        if(id != null) {
            SpotifyClient.ResultCallback cb = new SpotifyClient.ResultCallback() {
                @Override
                public void onSuccess(int code, String result) {
                    if(callback != null)
                        callback.onResult(null);

                }

                @Override
                public void onError(Throwable error) {
                    if(callback != null)
                        callback.onError(-1, error.getMessage());
                }
            };
            if (item instanceof AlbumItem) {
                Log.v(TAG, "fav album: " + item.getItemId());
                SpotifyClient.getInstance().saveAlbums(id, cb);

            } else if (item instanceof ArtistItem) {
                Log.v(TAG, "fav artist: " + item.getItemId());
                SpotifyClient.getInstance().followArtists(id, cb);

            } else if (item instanceof TrackItem) {
                Log.v(TAG, "fav track: " + item.getItemId());
                SpotifyClient.getInstance().saveTracks(id, cb);

            } else if (item instanceof PlaylistItem) {
                Log.v(TAG, "fav playlist: " + item.getItemId());
                SpotifyClient.getInstance().followPlaylist(getServiceName(id), stripServicePrefix(id), cb);

            } else {
                id = null;
            }
        }
        if(id == null) {
            Log.i(TAG, "Invalid item " + item.getItemId());
            if (callback != null) {
                callback.onError(-1, "Invalid item");
            }
        }
    }

    /**
     * Asks the service whether the item is saved or followed and hands the reply text to
     * callback.onResult; failures report code 1 with the text "error". An item of any other class
     * triggers no request, so the callback is not invoked at all.
     */
    @Override
    public void getFavourite(MediaItem item, final QueryCallback callback) {
        String id = extractId(item.getItemId());

        if(id != null) {
            SpotifyClient.ResultCallback cb = new SpotifyClient.ResultCallback() {
                @Override
                public void onSuccess(int code, String result) {
                    if(callback != null) {
                        Log.i(TAG, "getFavourite: " + result);
                        callback.onResult(result);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if(callback != null) {
                        callback.onError(1, "error");
                    }
                }
            };
            if (item instanceof AlbumItem) {
                Log.v(TAG, "fav album: " + item.getItemId());
                SpotifyClient.getInstance().isAlbumSaved(id, cb);

            } else if (item instanceof ArtistItem) {
                Log.v(TAG, "fav artist: " + item.getItemId());
                SpotifyClient.getInstance().isFollowingArtists(id, cb);

            } else if (item instanceof TrackItem) {
                Log.v(TAG, "fav track: " + item.getItemId());
                SpotifyClient.getInstance().isTrackSaved(id, cb);

            } else if (item instanceof PlaylistItem) {
                Log.v(TAG, "fav playlist: " + item.getItemId());
                SpotifyClient.getInstance().isFollowingPlaylist(getServiceName(id), stripServicePrefix(id), cb);

            }
        }
    }

    /**
     * Delegates to startBrowse, so channelID is read as a spotify path and filter as the offset.
     */
    @Override
    public void searchByArtistName(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioTrackFromAlbumIDSearch: ID: " + channelID + ":" + filter + " : " + limit);
        startBrowse(queryParams, channelID, filter, limit);
    }

    /**
     * Always finishes with UNKNOWN without a service call.
     */
    @Override
    public void searchByGenre(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioTrackFromGenreSearch: " + channelID);
        finishWithStatus(queryParams, ErrorCode.UNKNOWN);
    }

    /**
     * Always returns false; the real state is available only asynchronously through getFavourite.
     */
    @Override
    public boolean isFavourite(MediaItem item) {
        Log.i(TAG, "isFavourite: not supported");
        return false;
    }

    /**
     * Always finishes with UNKNOWN without a service call.
     */
    @Override
    public void browseFavorites(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioTrackFromMoodSearch: " + channelID);
        finishWithStatus(queryParams, ErrorCode.UNKNOWN);
    }

    /**
     * Runs a track text search with channelID as the query and filter as the offset; results are
     * parented under spotify/search/tracks.
     */
    @Override
    public void browseHistory(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startAudioTrackFromStringSearch: " + channelID);
        searchTracks(queryParams, channelID, parseLongOrZero(filter), limit);
    }

    /**
     * Returns the text after the last slash, or an empty string when the input is null or has no
     * slash. For example, spotify/my/artists/a1 gives a1 and spotify/my/playlists/u1:p9 gives
     * u1:p9. The result is never null.
     */
    private static String extractId(String channelID) {
        String id = "";
        if(channelID != null ) {
            int ind = channelID.lastIndexOf('/');
            if(ind >= 0) {
                id = channelID.substring(ind+1);
            }
        }
        return id;
    }

    /**
     * Routes a spotify path to one listing helper; the path is split on slashes and the segment
     * count picks the level. For example, spotify/my/artists (3 parts) lists followed artists,
     * spotify/my/artists/a1 (4) lists artist a1's albums, and spotify/my/artists/a1/al2 (5) lists
     * album al2's tracks. A spotify path that matches no branch produces no listener call.
     */
    @Override
    public void startBrowse(QueryParams queryParams, String channelID, String offset, long limit) {
        long bOff = parseLongOrZero(offset);
        Log.v(TAG, "startBrowse: " + channelID + ": " + bOff + " : " +  limit);

        // A null channel cannot be routed and finishes as UNKNOWN; an empty one means the root.
        if(channelID == null) {
            finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            return;
        }

        // Paths outside the spotify tree are rejected with UNKNOWN.
        if(channelID.isEmpty()) {
            channelID = "spotify";
        } else if(!channelID.startsWith("spotify")) {
            finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            return;
        }

        // Splitting on /+ treats doubled slashes as one separator, so spotify//my/albums still
        // yields three parts.
        String parts[] = channelID.split("/+");
        // The exact matches are tested before the prefix tests below; otherwise spotify/new would
        // fall into its prefix branch and read a parts[2] that does not exist.
        if(channelID.equals("spotify")) {
            browseRoot(queryParams, channelID, bOff, limit);

        } else if(channelID.equals("spotify/new")) {
            browseNewReleases(queryParams, channelID, bOff, limit);

        } else if(channelID.equals("spotify/featured")) {
            browseFeatured(queryParams, channelID, bOff, limit);

        } else if(channelID.equals("spotify/categories")) {
            browseCategories(queryParams, channelID, bOff, limit);

        } else if(channelID.equals("spotify/my")) {
            browseMyPlaylistsRoot(queryParams, channelID, bOff, limit);

        } else if(channelID.startsWith("spotify/new")) {
            // Children of spotify/new are albums, so the third segment is an album id whose tracks
            // are listed.
            searchTracksPage(queryParams, channelID, parts[2], bOff, limit);

        } else if(channelID.startsWith("spotify/featured")) {
            // parts[2] is an owner:playlist segment, which searchFeaturedTracks splits before
            // asking for the playlist's tracks.
            searchFeaturedTracks(queryParams, channelID, parts[2], bOff, limit);

        } else if(channelID.startsWith("spotify/categories")) {
            // spotify/categories/c1 lists the category's playlists; one level deeper,
            // spotify/categories/c1/u1:p9 lists that playlist's tracks.
            if(parts.length == 3) {
                browseCategoryPlaylists(queryParams, channelID, parts[2], bOff, limit);
            } else {
                searchFeaturedTracks(queryParams, channelID, parts[3], bOff, limit);
            }

        } else if(channelID.startsWith("spotify/my")) {
            // spotify/my/albums lists saved albums, and spotify/my/albums/al2 lists that album's
            // tracks.
            if(channelID.startsWith("spotify/my/albums")) {
                if(parts.length == 3) {
                    browseMyAlbums(queryParams, channelID, bOff, limit);
                } else {
                    searchTracksPage(queryParams, channelID, parts[3], bOff, limit);
                }
            } else if(channelID.startsWith("spotify/my/tracks")) {
                // Any path under spotify/my/tracks lists saved tracks, whatever follows.
                browseMyTracks(queryParams, channelID, bOff, limit);
            }
            // This is a separate if, not an else-if, but an albums or tracks path matches neither
            // the playlists prefix nor the artists prefix, so at most one helper runs.
            if(channelID.startsWith("spotify/my/playlists")) {
                if(parts.length == 3) {
                    browseMyPlaylists(queryParams, channelID, bOff, limit);
                } else {
                    searchFeaturedTracks(queryParams, channelID, parts[3], bOff, limit);
                }

            } else if(channelID.startsWith("spotify/my/artists")) {
                if(parts.length == 3) {
                    browseMyArtists(queryParams, channelID, bOff, limit);
                } else if(parts.length == 4) {
                    searchAlbumsPage(queryParams, channelID, parts[3], bOff, limit);
                } else {
                    // Deeper paths take parts[4] as the album id and ignore any further segments.
                    searchTracksPage(queryParams, channelID, parts[4], bOff, limit);
                }
            }
        } else if(channelID.startsWith("spotify/search")) {
            // The search subtree uses the same levels and helpers as spotify/my, so ids built
            // under spotify/search (search results and artist subtitles) open the same way; for
            // example, spotify/search/artists/a1 lists a1's albums.
            if(channelID.startsWith("spotify/search/albums")) {
                if(parts.length == 3) {
                    browseMyAlbums(queryParams, channelID, bOff, limit);
                } else {
                    searchTracksPage(queryParams, channelID, parts[3], bOff, limit);
                }
            } else if(channelID.startsWith("spotify/search/tracks")) {
                browseMyTracks(queryParams, channelID, bOff, limit);
            }
            if(channelID.startsWith("spotify/search/playlists")) {
                if(parts.length == 3) {
                    browseMyPlaylists(queryParams, channelID, bOff, limit);
                } else {
                    searchFeaturedTracks(queryParams, channelID, parts[3], bOff, limit);
                }

            } else if(channelID.startsWith("spotify/search/artists")) {
                if(parts.length == 3) {
                    browseMyArtists(queryParams, channelID, bOff, limit);
                } else if(parts.length == 4) {
                    searchAlbumsPage(queryParams, channelID, parts[3], bOff, limit);
                } else {
                    searchTracksPage(queryParams, channelID, parts[4], bOff, limit);
                }
            }
        }
    }

    /**
     * Runs a playlist text search with channelID as the query and filter as the offset, through
     * the private four-argument searchPlaylists.
     */
    @Override
    public void searchPlaylists(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startPlaylistSearch: " + channelID);
        searchPlaylists(queryParams, channelID, parseLongOrZero(filter), limit);
    }

    /**
     * Delegates to startBrowse with filter as the offset.
     */
    @Override
    public void browseSimilar(QueryParams queryParams, MatchType type, String channelID, String filter, long limit) {
        Log.v(TAG, "startItemFromPlaylistIDSearch: ID: " + channelID + ":" + filter + " : " +  limit);
        startBrowse(queryParams, channelID, filter, limit);
    }

    /**
     * Merges one page into the shared results and computes the next page. offset is where this
     * page started, result is the number of entries the service returned (nulls included) and
     * total is the service's overall count. Progress accumulates result across pages. The next
     * start is offset plus result, reset to 0 when it reaches total, and is stored both as the
     * range start and as the bookmark string that the next call parses back as its offset.
     */
    private void finishQuery(QueryParams queryParams, long offset, long pageSize, long result, long total, ArrayList<MediaItem> items) {
        // A null QueryParams is reported straight to the listener with zero new results, since
        // none of the paging fields can be updated.
        if(queryParams == null) {
            listener.onQueryComplete(queryCallback, queryParams, 0);
            return;
        }
        // A cancelled query is closed by zeroing its remaining count and page size; its items are
        // discarded and the listener is not called.
        if(queryParams.isFinished()) {
            queryParams.setLimit(0);
            queryParams.setPageTimeout(0);
            return;
        }
        long progress = queryParams.getProgress();

        if(result > 0 && total == 0) {
            // The 'total' field is incorrect.
            Log.e(TAG, "Search result inconsistent: count " + result + " total " + total);
            // Padding by one PAGE_SIZE keeps the query open for another page. For example,
            // progress 0 and 20 results with total 0 give a total of 70, so a next page of 50
            // starting at 20 is requested.
            total = progress + result + PAGE_SIZE;
        }

        // A total of zero before anything was received means the first page found nothing, which
        // is reported as NO_MATCHES.
        if(total == 0 && progress == 0) {
            Log.e(TAG, "Search failed: No matches: " + offset + " :" + pageSize);
            queryParams.setLimit(0);
            queryParams.setPageTimeout(0);
            queryParams.setErrorCode(ErrorCode.NO_MATCHES);
            listener.onQueryComplete(queryCallback, queryParams, 0);
            return;
        }

        // newResults counts only non-null items, since the factories return null for unexpected
        // data types. The listener receives this count, while result, which includes the nulls,
        // drives the paging.
        long newResults = 0;
        for(MediaItem item : items) {
            if(item != null) {
                results.add(item);
                newResults++;
            }
        }
        // setOffset receives this page's added count, not a position.
        queryParams.setOffset(newResults);
        progress = queryParams.getProgress();
        progress += result;
        queryParams.setProgress(progress);
        Log.v(TAG, "onQueryComplete search, returning (unfiltered): " + result + " of: " + total + " starting at: " + offset);


        long nxtCount;
        // Paging for a total of 120 with pages of 50: the first call (offset 0, result 50) gives a
        // next start of 50 and the second gives 100. The third, with 20 results, reaches 120 and
        // resets the start to 0.
        long nxt = offset + result;
        if(nxt == total) {
            nxt = 0;
        }
        queryParams.setRangeStart(nxt);
        queryParams.setBookmarkId("" + nxt);


        long left;
        // total can still be 0 here only when this page was empty after earlier pages were
        // counted; nothing more is requested.
        if(total == 0) {
            nxtCount = 0;
            left = 0;
        } else {
            // left is what remains after all pages so far, and nxtCount is left capped at
            // PAGE_SIZE and at the distance from the next start to total. With a total of 120
            // after two pages (progress 100, next start 100), left is 20 and nxtCount is 20.
            left = total - progress;
            nxtCount = left > PAGE_SIZE ? PAGE_SIZE : left;
            nxtCount = nxtCount > (total - nxt) ? total - nxt : nxtCount;
            Log.v(TAG, "Total: " + total + "; Running: " + progress + "; left: " + left + "; nxtCount: " + nxtCount + "; Start: " + nxt);
        }

        // The remaining count goes into the limit and the next page size into the page timeout
        // field; both are 0 once the last page is in.
        queryParams.setLimit(left);
        queryParams.setPageTimeout(nxtCount);

        if(left == 0 && queryParams.getProgress() == 0) {
            Log.e(TAG, "Search failed: No matches: " + nxt + " :" + pageSize);
            queryParams.setLimit(0);
            queryParams.setPageTimeout(0);
            queryParams.setErrorCode(ErrorCode.NO_MATCHES);
            listener.onQueryComplete(queryCallback, queryParams, 0);
            return;
        }
        // On the success path, the listener receives the count of items actually appended to
        // results.
        listener.onQueryComplete(queryCallback, queryParams, newResults);
    }

    /**
     * Ends a query without items: it zeroes the remaining count and page size, records the error
     * code and notifies the listener with zero results. Unlike finishQuery, this method requires a
     * non-null queryParams.
     */
    private void finishWithStatus(QueryParams queryParams, ErrorCode result) {
        queryParams.setLimit(0);
        queryParams.setPageTimeout(0);
        queryParams.setErrorCode(result);
        listener.onQueryComplete(queryCallback, queryParams, 0);
    }

    /**
     * Builds a playable TrackItem with id path/trackId from a SimpleTrack and returns null for
     * other types. The full Track subtype adds the album title, the first album image and the
     * album artist. The artist path in the subtitle comes from the last album artist, or failing
     * that from the first track artist.
     */
    private TrackItem createTrackItem(Object obj, String path) {
        TrackItem trackItem = null;

        if(obj instanceof SimpleTrack) {
            SimpleTrack track = (SimpleTrack) obj;
            String id = path + "/" + track.id;
            String title = track.name;
            boolean explicit = track.explicit;
            String albumImageUrl = null;
            String albumTitle = null;
            String albumArtist = null;
            String albumId = null;

            // duration_ms is narrowed to int; milliseconds fit in an int for any track shorter
            // than about 24 days.
            int duration = (int) track.duration_ms;
            // disc number is encoded in the thousands
            int trackNo = track.track_number + ((track.disc_number > 1) ? (1000 * track.disc_number) : 0);
            if(obj instanceof Track) {
                Album2 album = ((Track) obj).album;
                if(album != null) {
                    albumTitle = album.name;
                    albumImageUrl = SpotifyClient.firstImageUrl(album.images);
                    if (((Track) obj).album instanceof Album) {
                        for(SimpleArtist a : ((Album)((Track) obj).album).artists) {
                            albumArtist = a.name;
                            albumId = "spotify/search/artists/" + a.id;
                        }
                    }
                }
            }
            String artistName = null;

            trackItem = new TrackItem(id, title, albumTitle, trackNo, NO_ID, null, path);

            // artistName ends as the last listed track artist; albumId takes the first track
            // artist only when no album artist supplied one.
            for (SimpleArtist artist : track.artists) {
                artistName = artist.name;
                if(albumId == null) {
                    albumId = "spotify/search/artists/" + artist.id;
                }
            }
            trackItem.setSubtitle(albumId);
            // Contributors are added only when present; the album artist gets the AlbumArtist role
            // alongside the plain track artist.
            if(artistName != null)
                trackItem.addProperty(new Contributor("upnp:artist", artistName));
            if(albumArtist != null)
                trackItem.addProperty(new Contributor("upnp:artist", "AlbumArtist", albumArtist));

            if(albumImageUrl != null) {
                trackItem.addEntry(new AlbumArtUri(albumImageUrl, null));
            }

            trackItem.setExplicit(explicit);

            // The resource URI is the track URI derived from the id, and the UPnP protocolInfo
            // string declares MPEG audio fetched over HTTP GET.
            String trackUri = SpotifyClient.trackUriOf(track.id);
            trackItem.addResource(new MediaResource(
                    trackUri,
                    "http-get:*:audio/mpeg:*",
                    0,
                    duration,
                    SpotifyClient.getBitrateValue(),
                    2,
                    44100,
                    16,
                    null));

        }


        return trackItem;
    }

    /**
     * Builds an ArtistItem with id path/artistId and the first image as thumbnail; non-Artist
     * objects yield null, which finishQuery skips.
     */
    private ArtistItem createArtistItem(Object obj, String path) {
        ArtistItem artist = null;
        if(obj instanceof Artist) {
            Artist item = (Artist) obj;
            String id = path + "/" + item.id;
            String name = item.name;
            String thumbnail = SpotifyClient.firstImageUrl(item.images);

            artist = new ArtistItem(id, name, thumbnail, NO_ID, NO_ID, path);

        }
        return artist;
    }

    /**
     * Builds a PlaylistItem whose id ends in owner:playlist, the form that the playlist edit
     * methods split with getServiceName and stripServicePrefix; non-Playlist objects yield null.
     */
    private PlaylistItem createPlaylistItem(Object obj, String path) {
        PlaylistItem playlist = null;
        if(obj instanceof Playlist) {
            Playlist pl = (Playlist) obj;
            String id = buildPlaylistId(path, pl.owner.id, pl.id);
            String title = pl.name;
            int childCount = NO_ID;
            // Only the fully qualified data PlaylistItem, the service type rather than the view
            // class of the same name, carries a track total; other playlists keep NO_ID as their
            // child count.
            if(obj instanceof com.torlemex.musicbox.externalServices.Spotify.data.PlaylistItem) {
                childCount = ((com.torlemex.musicbox.externalServices.Spotify.data.PlaylistItem) obj).tracks.total;
            }
            String thumbnail = SpotifyClient.firstImageUrl(pl.images);
            playlist = new PlaylistItem(id, title, thumbnail, childCount, path);
            // Editable means owned by the signed-in user; when no user id is known, setEditable is
            // not called.
            if(SpotifyClient.getInstance().getUserId() != null) {
                playlist.setEditable(SpotifyClient.getInstance().getUserId().equals(pl.owner.id));
            }
        }
        return playlist;
    }

    /**
     * Lists a playlist's tracks. id is an owner:playlist segment such as u1:p9, split into owner
     * u1 and playlist p9. Tracks are parented under parentId, so each gets an id like parentId/t1.
     */
    private void searchFeaturedTracks(final QueryParams queryParams, final String parentId, String id, final long offset, final long limit) {
        String service = getServiceName(id);
        id = stripServicePrefix(id);
        SpotifyClient.getInstance().getPlaylistTracks(service, id, offset, limit, new SpotifyClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<SimpleTrack> list) {
                ArrayList<MediaItem> items = new ArrayList<>();
                for (SimpleTrack item : list) {
                    TrackItem trackItem = createTrackItem(item, parentId);
                    items.add(trackItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
                finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Produces parentPath/owner:playlist, for example spotify/my/playlists/u1:p9; getServiceName
     * and stripServicePrefix split it back into u1 and p9.
     */
    private static String buildPlaylistId(String parentPath, String owner, String playlist) {
        return parentPath + "/" + owner + ":" + playlist;
    }

    /**
     * Lists artists related to the artist named by the last segment of id. Results are parented
     * under spotify/search/artists, so startBrowse opens each one as an artist path.
     */
    private void searchRelatedArtists(final QueryParams queryParams, String id, long offset, long limit) {
        id = extractId(id);
        if(id != null) {
            final long bOff = offset;
            final long pgSize = limit;
            SpotifyClient.getInstance().getRelatedArtists(id, bOff, limit, new SpotifyClient.ArtistsCallback() {
                @Override
                public void onSuccess(int total, List<Artist> list) {
                    ArrayList<MediaItem> items = new ArrayList<>();
                    for (Artist item : list) {
                        ArtistItem artistItem = createArtistItem(item, "spotify/search/artists");
                        items.add(artistItem);
                    }
                    finishQuery(queryParams, bOff, pgSize, items.size(), total, items);
                }

                @Override
                public void onError(Throwable error) {
                    finishWithStatus(queryParams, ErrorCode.UNKNOWN);
                }
            });
        }
    }

    /**
     * Lists the top tracks of the artist whose id is the last segment of id; the tracks are
     * parented under spotify/search/tracks.
     */
    private void searchArtistTracks(final QueryParams queryParams, String id, final long offset, final long limit) {
        String artistId = extractId(id);
        Log.v(TAG, "searchArtistTracks: " + id + " :" + artistId);

        SpotifyClient.getInstance().getArtistTopTracks(artistId, offset, limit, new SpotifyClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<SimpleTrack> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (SimpleTrack item : list) {
                    TrackItem trackItem = createTrackItem(item, "spotify/search/tracks");
                    items.add(trackItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists the albums of artist id, with each album id set to parentId/albumId. From parentId
     * spotify/my/artists/a1, an album becomes spotify/my/artists/a1/al2, which startBrowse sends
     * to searchTracksPage as a five-part path.
     */
    private void searchAlbumsPage(final QueryParams queryParams, final String parentId, String id, final long offset, final long limit) {
        SpotifyClient.getInstance().getArtistAlbums(id, offset, limit, new SpotifyClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album2> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album2 item : list) {
                    MediaItem mediaItem = createAlbumItem(item, parentId);
                    items.add(mediaItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists the tracks of album id, parented under parentId, so each track id extends the album
     * path by one segment.
     */
    private void searchTracksPage(final QueryParams queryParams, final String parentId, String id, final long offset, final long limit) {
        SpotifyClient.getInstance().getAlbumTracks(id, offset, limit, new SpotifyClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<SimpleTrack> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (SimpleTrack item : list) {
                    TrackItem trackItem = createTrackItem(item, parentId);
                    items.add(trackItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
                finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Track text search: query goes to the service as is, and the results are parented under
     * spotify/search/tracks.
     */
    private void searchTracks(final QueryParams queryParams, String query, final long offset, final long limit) {
        SpotifyClient.getInstance().searchTracks(query, offset, limit, new SpotifyClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<SimpleTrack> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (SimpleTrack item : list) {
                    TrackItem trackItem = createTrackItem(item, "spotify/search/tracks");
                    items.add(trackItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
                finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Artist text search: results are parented under spotify/search/artists, which startBrowse
     * opens to the artist's albums.
     */
    private void searchArtistsPage(final QueryParams queryParams, String query, final long offset, final long limit) {
        SpotifyClient.getInstance().searchArtists(query, offset, limit, new SpotifyClient.ArtistsCallback() {
            @Override
            public void onSuccess(int total, List<Artist> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Artist item : list) {
                    ArtistItem mediaItem = createArtistItem(item, "spotify/search/artists");
                    items.add(mediaItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
                finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Album text search: artistId is passed to searchAlbums as the query string. Results are
     * parented under spotify/search/albums, so opening one lists its tracks.
     */
    private void searchAlbumsByQuery(final QueryParams queryParams, String artistId, final long offset, final long limit) {
        SpotifyClient.getInstance().searchAlbums(artistId, offset, limit, new SpotifyClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album2> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album2 item : list) {
                    MediaItem mediaItem = createAlbumItem(item, "spotify/search/albums");
                    items.add(mediaItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Playlist text search: results are parented under spotify/search/playlists, so startBrowse
     * opens each one as a playlist track list. Editability is set per item, but nothing is
     * filtered out.
     */
    private void searchPlaylists(final QueryParams queryParams, String query, final long offset, final long limit) {
        SpotifyClient.getInstance().searchPlaylists(query, offset, limit, new SpotifyClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist item : list) {
                    PlaylistItem playlistItem = createPlaylistItem(item, "spotify/search/playlists");
                    items.add(playlistItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists categories as containers under parentId (spotify/categories), so each child, such as
     * spotify/categories/c1, opens its playlists.
     */
    private void browseCategories(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getCategories(offset, limit, new SpotifyClient.CategoriesCallback() {
            @Override
            public void onSuccess(int total, List<SpotifyClient.Category> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (SpotifyClient.Category item : list) {
                    ContainerItem category = createCategoryItem(item, parentId);
                    items.add(category);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists a category's playlists under parentId, giving ids like spotify/categories/c1/u1:p9
     * whose fourth part startBrowse passes to searchFeaturedTracks.
     */
    private void browseCategoryPlaylists(final QueryParams queryParams, final String parentId, String category, final long offset, final long limit) {
        SpotifyClient.getInstance().getCategoryPlaylists(category, offset, limit, new SpotifyClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist item : list) {
                    PlaylistItem playlist = createPlaylistItem(item, parentId);
                    items.add(playlist);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists featured playlists under spotify/featured, so the third path part of each child is its
     * owner:playlist segment.
     */
    private void browseFeatured(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getFeaturedPlaylists(offset, limit, new SpotifyClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist item : list) {
                    PlaylistItem playlistItem = createPlaylistItem(item, parentId);
                    items.add(playlistItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists saved albums under parentId; a child id such as spotify/my/albums/al2 opens its
     * tracks.
     */
    private void browseMyAlbums(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getMySavedAlbums(offset, limit, new SpotifyClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album2> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album2 item : list) {
                    AlbumItem album = createAlbumItem(item, parentId);
                    items.add(album);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists followed artists under parentId; each child opens to its albums.
     */
    private void browseMyArtists(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getFollowedArtists(offset, limit, new SpotifyClient.ArtistsCallback() {
            @Override
            public void onSuccess(int total, List<Artist> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Artist item : list) {
                    ArtistItem artistItem = createArtistItem(item, parentId);
                    items.add(artistItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists the containers returned by getSearchTabs under spotify/my, giving children
     * spotify/my/<id>, which startBrowse routes when the id is albums, tracks, playlists or
     * artists.
     */
    private void browseMyPlaylistsRoot(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getSearchTabs(offset, limit, new SpotifyClient.CategoriesCallback() {
            @Override
            public void onSuccess(int total, List<SpotifyClient.Category> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (SpotifyClient.Category item : list) {
                    ContainerItem category = createCategoryItem(item, parentId);
                    items.add(category);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists the user's playlists under parentId; unlike queryNextPage, it keeps the non-editable
     * ones.
     */
    private void browseMyPlaylists(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getMyPlaylists(offset, limit, new SpotifyClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Playlist item : list) {
                    PlaylistItem playlistItem = createPlaylistItem(item, parentId);
                    items.add(playlistItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
                finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Lists saved tracks under parentId.
     */
    private void browseMyTracks(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getMySavedTracks(offset, limit, new SpotifyClient.TracksCallback() {
            @Override
            public void onSuccess(int total, List<SimpleTrack> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (SimpleTrack item : list) {
                    TrackItem trackItem = createTrackItem(item, parentId);
                    items.add(trackItem);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists new-release albums under spotify/new, so each child, such as spotify/new/al2, opens
     * its tracks.
     */
    private void browseNewReleases(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getNewReleases(offset, limit, new SpotifyClient.AlbumsCallback() {
            @Override
            public void onSuccess(int total, List<Album2> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (Album2 item : list) {
                    AlbumItem album = createAlbumItem(item, parentId);
                    items.add(album);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Lists the top-level containers from getBrowseCategories under spotify, giving children
     * spotify/<id>, which startBrowse handles when the id is new, featured, categories or my.
     */
    private void browseRoot(final QueryParams queryParams, final String parentId, final long offset, final long limit) {
        SpotifyClient.getInstance().getBrowseCategories(offset, limit, new SpotifyClient.CategoriesCallback() {
            @Override
            public void onSuccess(int total, List<SpotifyClient.Category> list) {

                ArrayList<MediaItem> items = new ArrayList<>();
                for (SpotifyClient.Category item : list) {
                    ContainerItem category = createCategoryItem(item, parentId);
                    items.add(category);
                }
                finishQuery(queryParams, offset, limit, items.size(), total, items);
            }

            @Override
            public void onError(Throwable error) {
                finishWithStatus(queryParams, ErrorCode.UNKNOWN);
            }
        });
    }

    /**
     * Parses a decimal offset and returns 0 for null or unparseable text, so 50 gives 50 and abc
     * gives 0; negative numbers are returned as parsed.
     */
    private long parseLongOrZero(String val) {
        long offset = 0;
        if(val != null) {
            try {
                offset = Long.parseLong(val);
            } catch (Exception ingnore) {

            }
        }
        return offset;
    }

    /**
     * Builds a container with id parentId/categoryId; the first icon becomes album art only when
     * it is a non-empty URL.
     */
    private ContainerItem createCategoryItem(SpotifyClient.Category category, String parentId) {
        String id = parentId + "/" + category.id;
        String title = category.name;
        ContainerItem item = new ContainerItem(id, title, parentId, NO_ID);
        String url = SpotifyClient.firstImageUrl(category.icons);
        if(url != null && !url.isEmpty()) {
            item.addEntry(new AlbumArtUri(url, null));
        }
        return item;
    }

    /**
     * Must be called before any query, because every completion path reports through this
     * listener.
     */
    @Override
    public void setStatusListener(OnQueryCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * No extra details are fetched: the item is handed back unchanged and synchronously.
     */
    @Override
    public void fetchItemDetails(MediaItem item, MediaItemListener itemListener) {
        if(itemListener != null) {
            itemListener.onItemResult(item);
        }
    }

    /**
     * Creates a playlist named title and reports its id in the spotify/my/playlists/owner:playlist
     * form that addItemsToPlaylist accepts; an empty reply reports an error instead.
     */
    @Override
    public void createPlaylist(String title, final QueryCallback callback) {
        SpotifyClient.getInstance().createPlaylist(title, new SpotifyClient.PlaylistsCallback() {
            @Override
            public void onSuccess(int total, List<Playlist> list) {
                if(callback != null) {
                    if(list != null && !list.isEmpty()) {
                        Playlist playlist = list.get(0);
                        String id = buildPlaylistId("spotify/my/playlists", playlist.owner.id, playlist.id);
                        callback.onResult(id);
                    } else {
                        callback.onError(-1, "Failed to add playlist");
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                if(callback != null)
                    callback.onError(-1, error.getMessage());
            }
        });
    }

    @Override
    public void deleteItem(MediaItem item, QueryCallback callback) {
    }
}
