/*
 * Loads the children of a selected media item, or an automatic playlist of bounded size, page by
 * page, and passes each page to a MediaQueryTask. loadItem picks a private loader by the item's
 * class. Each loader creates a MediaQueryAsyncHandler over its own list, sets a completion
 * listener and starts the first query with a page value of 100. Each completion hands the list to
 * the task, clears it and re-issues the same call with the same params object while the page value
 * stays above zero. A single optional listener is told about every item passed to loadItem, after
 * its load has been started.
 */
package com.torlemex.musicbox.NowPlaying;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.MediaQueryTask;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.ContainerItem;
import com.torlemex.musicbox.MediaView.GenreItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.openhome.OpenHomeService;

import java.util.ArrayList;

public class NowPlayingListLoader {

    private final String logTag = "NowPlayingList";

    /**
     * These are query type codes given as the first QueryParams argument; each loader passes one
     * of them.
     */
    private final int typeNone = 0;
    private final int typeArtist = 1;
    private final int typeAlbum = 2;
    private final int typeTrack = 3;
    private final int typePlaylist = 4;
    private final int typeSongList = 5;

    private Context context;

    private Handler mainHandler;

    private NowPlayingListener listener;

    public NowPlayingListLoader(Context ctx) {
        context = ctx;
        mainHandler = new Handler(context.getMainLooper());
        listener = null;
    }

    /**
     * Started for an AlbumItem: it searches by artist name, using the album's item id as an exact
     * term, under the service key taken from that id.
     */
    private void loadArtist(final AlbumItem albumItem, final MediaQueryTask task) {
        final ArrayList<MediaItem> allItems = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, allItems, MediaQueryAsyncHandler.getServiceKey(albumItem.getItemId()));
        query.setStatusListener(new MediaQueryAsyncHandler.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(MediaQueryAsyncHandler query, MediaQueryAsyncHandler.QueryParams queryPhase, long id) {
                // Items without their own art entries get the album's entries before the page is
                // handed on.
                attachResources(allItems, albumItem.getEntries());
                task.queryItems(allItems);
                // The same list object receives the next page, so it is cleared first and each
                // delivery holds only one page.
                if (queryPhase.getPageTimeout() > 0) {
                    allItems.clear();
                    query.searchByArtistName(queryPhase);
                }
            }
        });

        MediaQueryAsyncHandler.QueryParams queryPhase = query.new QueryParams(typeArtist, 0, 0);
        queryPhase.setSearchTerm(albumItem.getItemId());
        queryPhase.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        queryPhase.setPageTimeout(100);
        query.searchByArtistName(queryPhase);
    }

    /**
     * Started for an ArtistItem: it browses genres with the parent id as the term and the item id
     * as the genre filter, under the type code for none.
     */
    private void loadAlbum(final ArtistItem artistItem, final MediaQueryTask task) {
        final ArrayList<MediaItem> allItems = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, allItems, MediaQueryAsyncHandler.getServiceKey(artistItem.getItemId()));
        query.setStatusListener(new MediaQueryAsyncHandler.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(MediaQueryAsyncHandler query, MediaQueryAsyncHandler.QueryParams queryPhase, long id) {
                attachResources(allItems, artistItem.getEntries());
                task.queryItems(allItems);
                if (queryPhase.getPageTimeout() > 0) {
                    allItems.clear();
                    query.browseGenres(queryPhase);
                }
            }
        });

        MediaQueryAsyncHandler.QueryParams queryPhase = query.new QueryParams(typeNone, 0, 0);
        queryPhase.setSearchTerm(artistItem.getParentId());
        queryPhase.setGenreFilter(artistItem.getItemId());
        queryPhase.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        queryPhase.setPageTimeout(100);
        query.browseGenres(queryPhase);
    }

    /**
     * Started for a ContainerItem: it runs a plain browse of the container's item id with the
     * album type code, and no match type is set.
     */
    private void loadGenre(final ContainerItem containerItem, final MediaQueryTask task) {
        final ArrayList<MediaItem> allItems = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, allItems, MediaQueryAsyncHandler.getServiceKey(containerItem.getItemId()));
        query.setStatusListener(new MediaQueryAsyncHandler.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(MediaQueryAsyncHandler query, MediaQueryAsyncHandler.QueryParams queryPhase, long id) {
                attachResources(allItems, containerItem.getEntries());
                task.queryItems(allItems);
                if (queryPhase.getPageTimeout() > 0) {
                    allItems.clear();
                    query.startBrowse(queryPhase);
                }
            }
        });

        MediaQueryAsyncHandler.QueryParams queryPhase = query.new QueryParams(typeAlbum, 0, 0);
        queryPhase.setSearchTerm(containerItem.getItemId());
        queryPhase.setPageTimeout(100);
        query.startBrowse(queryPhase);
    }

    /**
     * Started for a GenreItem: it searches by genre with the playlist type, using the genre's
     * parent id rather than its own id as the exact term.
     */
    private void loadPlaylist(final GenreItem genreItem, final MediaQueryTask task) {
        final ArrayList<MediaItem> allItems = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, allItems, MediaQueryAsyncHandler.getServiceKey(genreItem.getItemId()));
        query.setStatusListener(new MediaQueryAsyncHandler.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(MediaQueryAsyncHandler query, MediaQueryAsyncHandler.QueryParams queryPhase, long id) {
                attachResources(allItems, genreItem.getEntries());
                task.queryItems(allItems);
                if (queryPhase.getPageTimeout() > 0) {
                    allItems.clear();
                    query.searchByGenre(queryPhase);
                }
            }
        });

        MediaQueryAsyncHandler.QueryParams queryPhase = query.new QueryParams(typePlaylist, 0, 0);
        queryPhase.setSearchTerm(genreItem.getParentId());
        queryPhase.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        queryPhase.setPageTimeout(100);
        query.searchByGenre(queryPhase);
    }

    /**
     * Started for a PlaylistItem: it browses similar items for the playlist's item id with the
     * song-list type.
     */
    private void loadSongList(final PlaylistItem playlistItem, final MediaQueryTask task) {
        final ArrayList<MediaItem> allItems = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, allItems, MediaQueryAsyncHandler.getServiceKey(playlistItem.getItemId()));
        query.setStatusListener(new MediaQueryAsyncHandler.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(MediaQueryAsyncHandler query, MediaQueryAsyncHandler.QueryParams queryPhase, long id) {
                attachResources(allItems, playlistItem.getEntries());
                task.queryItems(allItems);
                if (queryPhase.getPageTimeout() > 0) {
                    allItems.clear();
                    query.browseSimilar(queryPhase);
                }
            }
        });

        MediaQueryAsyncHandler.QueryParams queryPhase = query.new QueryParams(typeSongList, 0, 0);
        queryPhase.setSearchTerm(playlistItem.getItemId());
        queryPhase.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        queryPhase.setPageTimeout(100);
        query.browseSimilar(queryPhase);
    }

    /**
     * Null items are skipped. An item keeps its own entries unless they are null or empty, and
     * only then is it given the parent's list, even if that list is itself empty.
     */
    private void attachResources(ArrayList<MediaItem> allItems, ArrayList<AlbumArtUri> resources) {
        for (MediaItem item : allItems) {
            if (item == null)
                continue;

            ArrayList<AlbumArtUri> entries = item.getEntries();
            if ((entries == null) || entries.isEmpty())
                item.setEntries(resources);
        }
    }

    /**
     * This is the same artist-name search as loadArtist, narrowed by the artist filter with
     * artistName as the params' parent id, and it is public so callers can use it directly.
     */
    public void loadArtistFiltered(final AlbumItem albumItem, final String artistName, final MediaQueryTask task) {
        final ArrayList<MediaItem> allItems = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, allItems, MediaQueryAsyncHandler.getServiceKey(albumItem.getItemId()));
        query.setStatusListener(new MediaQueryAsyncHandler.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(MediaQueryAsyncHandler query, MediaQueryAsyncHandler.QueryParams queryPhase, long id) {
                attachResources(allItems, albumItem.getEntries());
                task.queryItems(allItems);
                if (queryPhase.getPageTimeout() > 0) {
                    allItems.clear();
                    query.searchByArtistName(queryPhase);
                }
            }
        });

        MediaQueryAsyncHandler.QueryParams queryPhase = query.new QueryParams(typeArtist, 0, 0);
        queryPhase.setSearchTerm(albumItem.getItemId());
        queryPhase.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        queryPhase.setParentId(artistName);
        queryPhase.setFilterType(MediaQueryAsyncHandler.FilterType.FILTERBYARTIST);
        queryPhase.setPageTimeout(100);
        query.searchByArtistName(queryPhase);
    }

    /**
     * Only type 4 (sorted by date, sized by the service's recent count) and type 5 (random order,
     * sized by the random playlist size) are accepted; any other type is logged and nothing is
     * queried.
     */
    public void addAutoPlaylist(int type, final MediaQueryTask task) {
        int entries = 0;
        if (type == 4)
            entries = OpenHomeService.getInstance().getPlaylistRecentNo();
        else if (type == 5)
            entries = OpenHomeService.getInstance().getRandomPlaylistSize();
        else {
            Log.e("NowPlayingList", "addAutoPlaylist: Unknown playlistType " + type);
            return;
        }

        final int maxEntries = entries;
        final ArrayList<MediaItem> allItems = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, allItems, "");
        query.setStatusListener(new MediaQueryAsyncHandler.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(MediaQueryAsyncHandler query, MediaQueryAsyncHandler.QueryParams queryPhase, long id) {
                task.queryItems(allItems);
                // Paging stops once progress reaches maxEntries or the page value drops to zero.
                // Each next page is trimmed to the remaining count: with maxEntries 250 and
                // progress 100 then 200, the page stays 100 and then becomes 50, and at progress
                // 250 the chain ends.
                if (queryPhase.getPageTimeout() > 0 && queryPhase.getProgress() < maxEntries) {
                    allItems.clear();
                    long nextPageSize = queryPhase.getPageTimeout();
                    if (nextPageSize > (maxEntries-queryPhase.getProgress()))
                        queryPhase.setPageTimeout(maxEntries-queryPhase.getProgress());
                    query.browseHistory(queryPhase);
                }
            }
        });

        // With no match type and no search term, the whole history is browsed in the chosen order.
        MediaQueryAsyncHandler.QueryParams queryPhase = query.new QueryParams(typeTrack, 0, 0);
        queryPhase.setMatchType(MediaQueryAsyncHandler.MatchType.NOMATCH);
        queryPhase.setPageTimeout(100);

        if (type == 4)
            queryPhase.setSortOrder(MediaQueryAsyncHandler.SortOrder.SORTBYDATE);
        else if (type == 5)
            queryPhase.setSortOrder(MediaQueryAsyncHandler.SortOrder.RANDOM);

        // The first page is also capped, so a maxEntries of 30 asks for 30; with a maxEntries of 0
        // the first call is still issued, with a page value of 0.
        if (queryPhase.getPageTimeout() > maxEntries)
            queryPhase.setPageTimeout(maxEntries);

        query.browseHistory(queryPhase);
    }

    /**
     * This works like loadArtistFiltered but narrows by genre, with the genre as the parent id.
     */
    public void loadGenreFiltered(final AlbumItem albumItem, final String genre, final MediaQueryTask task) {
        final ArrayList<MediaItem> allItems = new ArrayList<>();
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, allItems, MediaQueryAsyncHandler.getServiceKey(albumItem.getItemId()));
        query.setStatusListener(new MediaQueryAsyncHandler.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(MediaQueryAsyncHandler query, MediaQueryAsyncHandler.QueryParams queryPhase, long id) {
                attachResources(allItems, albumItem.getEntries());
                task.queryItems(allItems);
                if (queryPhase.getPageTimeout() > 0) {
                    allItems.clear();
                    query.searchByArtistName(queryPhase);
                }
            }
        });

        MediaQueryAsyncHandler.QueryParams queryPhase = query.new QueryParams(typeArtist, 0, 0);
        queryPhase.setSearchTerm(albumItem.getItemId());
        queryPhase.setMatchType(MediaQueryAsyncHandler.MatchType.EXACT);
        queryPhase.setParentId(genre);
        queryPhase.setFilterType(MediaQueryAsyncHandler.FilterType.FILTERBYGENRE);
        queryPhase.setPageTimeout(100);
        query.searchByArtistName(queryPhase);
    }

    /**
     * The class checks run in this order, so an item matching more than one type goes to the first
     * match, and ContainerItem is checked after the specific kinds. An ArtistItem loads through
     * loadAlbum and an AlbumItem through loadArtist. Any other item is passed whole to
     * task.queryItem. With a null task nothing is loaded, but the listener is still notified.
     */
    public void loadItem(MediaItem item, MediaQueryTask task) {
        if (task == null) {
        }
        else if (item instanceof ArtistItem) {
            loadAlbum((ArtistItem)item, task);
        }
        else if (item instanceof AlbumItem) {
            loadArtist((AlbumItem)item, task);
        }
        else if (item instanceof PlaylistItem) {
            loadSongList((PlaylistItem)item, task);
        }
        else if (item instanceof GenreItem) {
            loadPlaylist((GenreItem)item, task);
        }
        else if (item instanceof ContainerItem) {
            loadGenre((ContainerItem)item, task);
        }
        else if (task != null) {
            task.queryItem(item);
        }

        if (listener != null)
            listener.onNowPlaying(item);
    }

    /**
     * Hands an already-built list straight to the task, and does nothing when the task is null.
     */
    public void notifyLoaded(ArrayList<MediaItem> nowPlayingList, MediaQueryTask task) {
        if (task != null)
            task.queryItems(nowPlayingList);
    }

    /**
     * Receives each item passed to loadItem, whether or not a load was started for it.
     */
    public interface NowPlayingListener {
        public void onNowPlaying(MediaItem nowPlaying);
    }

    /**
     * Only one listener is kept, so a new call replaces the old one and null removes it.
     */
    public void setListener(NowPlayingListener listener) {
        this.listener = listener;
    }
}
