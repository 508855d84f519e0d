package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.MatchType;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.OnQueryCompleteListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaView.MediaItem;

import java.util.List;

/**
 * MediaQueryAsyncHandler picks one implementation per service. The item methods report through a callback or
 * listener. The search and browse methods take none.
 */
public interface MediaQueryBackend {

    /**
     * Used to cancel whatever task (if any) is currently running.
     * @param param
     */
    public void cancelQuery(QueryParams param);

    /**
     * Used to specify the listener that status messages are sent to when browsing or searching for music.
     * @param listener The listener
     */
    public void setStatusListener(OnQueryCompleteListener listener);

    public void deleteItem(MediaItem item, QueryCallback callback);

    /**
     * Removes the item from the service's favourites.
     * @param item MediaItem
     */
    public void removeFavourite(MediaItem item, QueryCallback callback);

    /**
     * Adds the item to the service's favourites.
     * @param item MediaItem
     */
    public void addFavourite(MediaItem item, QueryCallback callback);

    public void getFavourite(MediaItem item, QueryCallback callback);

    public void deletePlaylistItems(String key, List<QueryItem> items, QueryCallback callback);

    public void createPlaylist(String title, QueryCallback callback);

    public void addItemsToPlaylist(String playlistId, List<MediaItem> items, long offset, QueryCallback callback);

    /**
     * Fetches fresh details for the given item and hands them to the listener.
     * @param mediaItem MediaItem
     */
    public void fetchItemDetails(MediaItem mediaItem, MediaItemListener listener);

    /**
     * Collects the context-menu entries for the media item, keyed by menu id.
     * @param albumItem MediaItem
     */
    public void getMenuItems(MediaItem albumItem, SparseResultListener listener);

    public boolean isFavourite(MediaItem item);

    public void movePlaylistItems(String title, List<QueryItem> listItems, long position, QueryCallback callback);

    /**
     * For each of these, MediaQueryAsyncHandler passes the query's bookmark id as the second string and its
     * page timeout as position.
     */
    public void searchByArtistName(QueryParams param, MatchType matchType, String searchTerm, String ignoreTracks, long position);
    public void searchArtists(QueryParams param, MatchType matchType, String searchTerm, String ignoreTracks, long position);
    public void searchAlbums(QueryParams param, MatchType matchType, final String searchTerm, String ignoreTracks, long position);
    public void searchPlaylists(QueryParams param, MatchType matchType, String searchTerm, String ignoreTracks, long position);

    /**
     * For browseTracks, MediaQueryAsyncHandler passes the parent id first and the bookmark id second.
     */
    public void browseTracks(QueryParams param, MatchType matchType, String ignoreTerm, String parentId, long position);
    public void browseArtists(QueryParams param, MatchType matchType, String ignoreTerm, String ignoreTracks, long position);
    public void browseAlbums(QueryParams param, MatchType matchType, String ignoreTerm, String parentId, long position);
    public void browseByRelease(QueryParams param, MatchType matchType, String ignoreTerm, String parentId, long position);
    public void browseRecent(QueryParams param, MatchType matchType, String ignoreTerm, String parentId, long position);
    public void browseSimilar(QueryParams param, MatchType matchType, String ignoreTerm, String ignoreTracks, long position);
    public void browseHistory(QueryParams param, MatchType matchType, String ignoreTerm, String ignoreTracks, long position);
    public void browseGenres(QueryParams param, MatchType matchType, String ignoreTerm, String ignoreTracks, long position);
    public void browseTopTracks(QueryParams param, MatchType matchType, String parentId, String ignoreTracks, long position);
    public void browseFavorites(QueryParams param, MatchType matchType, String ignoreTerm, String ignoreTracks, long position);
    public void browseRadio(QueryParams param, MatchType matchType, String ignoreTerm, String ignoreTracks, long position);
    public void searchByGenre(QueryParams param, MatchType matchType, String genre, String ignoreTracks, long position);
    public void browseFolders(QueryParams param, MatchType matchType, String searchTerm, String parentId, long position);

    /**
     * parentId receives the bookmark id from MediaQueryAsyncHandler.queryNextPage.
     */
    public void queryNextPage(QueryParams query, String parentId, long position);
    /**
     * fields receives the search term and idList the bookmark id.
     */
    public void startBrowse(QueryParams param, String fields, String idList, long position);
}
