/*
 * Wraps a Retrofit interface to the TIDAL REST service and turns its replies into a
 * folder-and-item browsing model. Identity lives in static fields: sessionId, userId and
 * countryCode gate nearly every request. Those fields are filled by syncLogin, setSessionParams or
 * loadSession, and logout clears them. Folder listings come from in-memory Genre lists. Some of
 * those lists are fixed at construction, and others are fetched once and then paged locally. Most
 * catalog, favorite and playlist calls are enqueued, and their callbacks run on the main thread.
 * Stream lookup, subscription sync and syncLogin block on the network instead. Playlist edits
 * depend on an ETag that an earlier playlist read stored in the instance.
 */
package com.torlemex.musicbox.externalServices.Tidal;

import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.externalServices.Tidal.data.Album;
import com.torlemex.musicbox.externalServices.Tidal.data.AlbumPage;
import com.torlemex.musicbox.externalServices.Tidal.data.ApiError;
import com.torlemex.musicbox.externalServices.Tidal.data.Artist;
import com.torlemex.musicbox.externalServices.Tidal.data.ArtistPage;
import com.torlemex.musicbox.externalServices.Tidal.data.BaseEntity;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteArtist;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteArtistPage;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteIds;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteItem;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoritePlaylist;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoritePlaylistPage;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteTrack;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteTrackPage;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteAlbum;
import com.torlemex.musicbox.externalServices.Tidal.data.FavoriteAlbumPage;
import com.torlemex.musicbox.externalServices.Tidal.data.FeedItem;
import com.torlemex.musicbox.externalServices.Tidal.data.FeedPage;
import com.torlemex.musicbox.externalServices.Tidal.data.Genre;
import com.torlemex.musicbox.externalServices.Tidal.data.MixedItemPage;
import com.torlemex.musicbox.externalServices.Tidal.data.Playlist;
import com.torlemex.musicbox.externalServices.Tidal.data.PlaylistPage;
import com.torlemex.musicbox.externalServices.Tidal.data.SearchResult;
import com.torlemex.musicbox.externalServices.Tidal.data.SessionInfo;
import com.torlemex.musicbox.externalServices.Tidal.data.SessionInfo2;
import com.torlemex.musicbox.externalServices.Tidal.data.StreamInfo;
import com.torlemex.musicbox.externalServices.Tidal.data.StreamUrl;
import com.torlemex.musicbox.externalServices.Tidal.data.Biography;
import com.torlemex.musicbox.externalServices.Tidal.data.Track;
import com.torlemex.musicbox.externalServices.Tidal.data.Track2;
import com.torlemex.musicbox.externalServices.Tidal.data.TrackPage;
import com.torlemex.musicbox.externalServices.Tidal.data.TrackPage2;
import com.torlemex.musicbox.externalServices.Tidal.data.UserSubscription;
import com.torlemex.musicbox.externalServices.Tidal.data.AlbumFeedItem;
import com.torlemex.musicbox.externalServices.Tidal.data.TrackFeedItem;
import com.torlemex.musicbox.utils.PolymorphicTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Most state is static, so any instance shares the session, the favorites cache and the folder
 * lists. Only the Retrofit service, the Gson instance, the three loaded flags and the ETag belong
 * to one instance. The argument guards in this class log and return without invoking the callback,
 * so a caller waiting on a callback gets nothing when, for example, countryCode or sessionId is
 * null.
 */
public class TidalClient {


    public static final String SERVICE_NAME = "TIDAL";

    // Folder types

    public static final String ALBUMS_TYPE = "albums";
    /**
     * The type names double as the last segment of folder ids and as the path of the fixed
     * subfolder entries that initFolders and loadGenreFolder create.
     */
    public static final String TRACKS_TYPE = "tracks";
    public static final String PLAYLISTS_TYPE = "playlists";
    public static final String VIDEOS_TYPE = "videos";
    public static final String ARTISTS_TYPE = "artists";

    // Other folders

    public static final String ROOT_FOLDER = "tidal";

    /**
     * Parent ids are matched by exact String.equals, so a caller must pass them exactly as
     * composed here. For example, NEW_ALBUMS_FOLDER is the root, then "/new", then "/albums"; a
     * trailing slash or different case falls through to the invalid-parentId error.
     */
    public static final String NEW_FOLDER = ROOT_FOLDER + "/new";
    public static final String NEW_ALBUMS_FOLDER = NEW_FOLDER + "/" + ALBUMS_TYPE;
    public static final String NEW_TRACKS_FOLDER = NEW_FOLDER + "/" + TRACKS_TYPE;
    public static final String NEW_PLAYLISTS_FOLDER = NEW_FOLDER + "/" + PLAYLISTS_TYPE;
    public static final String NEW_VIDEOS_FOLDER = NEW_FOLDER + "/" + VIDEOS_TYPE;

    public static final String RISING_FOLDER = ROOT_FOLDER + "/rising";
    public static final String RISING_ALBUMS_FOLDER = RISING_FOLDER + "/" + ALBUMS_TYPE;
    public static final String RISING_TRACKS_FOLDER = RISING_FOLDER + "/" + TRACKS_TYPE;

    public static final String MOODS_FOLDER = ROOT_FOLDER + "/moods";

    /**
     * loadGenreFolder strips this prefix plus one separator character. For example, GENRES_FOLDER
     * + "/pop" yields the genre path "pop", which must equal a Genre.getPath() value from the
     * fetched genre list.
     */
    public static final String GENRES_FOLDER = ROOT_FOLDER + "/genres";

    public static final String MY_FOLDER = ROOT_FOLDER + "/my";
    public static final String MY_PLAYLISTS_FOLDER = MY_FOLDER + "/" + PLAYLISTS_TYPE;
    public static final String MY_ALBUMS_FOLDER = MY_FOLDER + "/" + ALBUMS_TYPE;
    public static final String MY_ARTISTS_FOLDER = MY_FOLDER + "/" + ARTISTS_TYPE;
    public static final String MY_TRACKS_FOLDER = MY_FOLDER + "/" + TRACKS_TYPE;
    public static final String MY_VIDEOS_FOLDER = MY_FOLDER + "/" + VIDEOS_TYPE;

    /**
     * Search folder ids follow the same pattern of root, section and type segment.
     * getSearchFolders pages the five fixed entries that initFolders adds to searchFolders.
     */
    public static final String SEARCH_FOLDER = ROOT_FOLDER + "/search";
    public static final String SEARCH_ALBUMS_FOLDER = SEARCH_FOLDER + "/" + ALBUMS_TYPE;
    public static final String SEARCH_ARTISTS_FOLDER = SEARCH_FOLDER + "/" + ARTISTS_TYPE;
    public static final String SEARCH_TRACKS_FOLDER = SEARCH_FOLDER + "/" + TRACKS_TYPE;
    public static final String SEARCH_VIDEOS_FOLDER = SEARCH_FOLDER + "/" + VIDEOS_TYPE;
    public static final String SEARCH_PLAYLISTS_FOLDER = SEARCH_FOLDER + "/" + PLAYLISTS_TYPE;

    // Quality filters

    public static final String QUALITY_NORMAL = "NORMAL";
    /**
     * getStreamQuality compares an incoming quality string against these names, and
     * setAudioQuality writes the same literal values.
     */
    public static final String QUALITY_HIGH = "HIGH";
    public static final String QUALITY_HI_RES = "HI_RES";
    public static final String QUALITY_LOSSLESS = "LOSSLESS";
    /**
     * setAudioQuality writes the literal "LOW" for setting 0, which is what getStreamQuality
     * matches against here to downgrade any stream quality to NORMAL.
     */
    private static final String QUALITY_LOW = "LOW";


    /**
     * getStreamUrl tests the resource URI against these prefixes in the order id, trackId, video.
     * Everything after the matched prefix is taken as the id. The two track prefixes differ after
     * the "&", so at most one of them matches a given URI.
     */
    private static final String TRACK_URL_PREFIX = "tidal://track?version=1&id=";
    private static final String TRACK_ID_URL_PREFIX = "tidal://track?version=1&trackId=";
    private static final String VIDEO_URL_PREFIX = "tidal://video?version=1&id=";
    private static final String API_BASE_URL_HTTPS = "https://api.tidal.com/v1/";
    private static final String API_BASE_URL_HTTP = "http://api.tidal.com/v1/";
    private static final String IMAGE_BASE_URL = "https://resources.tidal.com/images/";
    /**
     * Sent as the first argument of requests that do not need a user session: catalog browsing,
     * search, reviews, login and password recovery. Session-bound requests pass sessionId in that
     * position instead.
     */
    private static final String API_TOKEN = "YOUR_TIDAL_API_TOKEN";

    private static final String LOG_TAG = "Tidal";

    public static final String TRY_NOW_URL = "http://tidal.com/#!/try-now";

    private static final String DEFAULT_QUALITY_LOSSLESS = "LOSSLESS";
    private static final String DEFAULT_QUALITY_HIGH = "HIGH";


    /**
     * These folder lists are static and only ever appended to. rootFolders, newFolders,
     * risingFolders and searchFolders are filled by initFolders during construction. The remaining
     * lists are filled from network responses the first time the matching folder is opened.
     */
    private static ArrayList<Genre> rootFolders = new ArrayList<>();
    private static ArrayList<Genre> newFolders = new ArrayList<>();
    private static ArrayList<Genre> risingFolders = new ArrayList<>();
    private static ArrayList<Genre> moodFolders = new ArrayList<>();
    private static ArrayList<Genre> genreFolders = new ArrayList<>();
    private static ArrayList<Genre> searchFolders = new ArrayList<>();
    /**
     * Filled from the featured-widget response in getNewFolders. A widget lands in every one of
     * these four lists whose has-flag it sets, so a widget with both albums and tracks appears in
     * both newAlbums and newTracks.
     */
    private static ArrayList<Genre> newAlbums = new ArrayList<>();
    private static ArrayList<Genre> newTracks = new ArrayList<>();
    private static ArrayList<Genre> newPlaylists = new ArrayList<>();
    private static ArrayList<Genre> newVideos = new ArrayList<>();

    /**
     * Created lazily on the first getInstance call and reused afterwards; with a single instance,
     * initFolders runs once and the fixed folder lists hold one set of entries.
     */
    private static TidalClient instance = null;
    /**
     * Stays null until setAudioQuality is called. resolveAudioQuality returns this value unchanged
     * unless it is LOSSLESS and the subscription caps at HIGH.
     */
    private static String audioQuality;
    /**
     * Matches the default branch of setVideoResolution. fetchVideoStreamUrl uses it to pick a
     * variant from the video playlist.
     */
    private static String videoResolution = TidalVideoM3U8Parser.RESOLUTION_360P;

    /**
     * userId and sessionId are written by syncLogin, setSessionParams and loadSession, and cleared
     * by logout. Calls that read them check for null first.
     */
    private static String userId = null;
    private static String sessionId = null;
    /**
     * Preset so that catalog calls guarded only on countryCode can run before any login. logout
     * sets it to null, after which every countryCode-guarded method returns early until a new
     * session is set.
     */
    private static String countryCode = "GB";
    private static String username = null;
    /**
     * Filled by applySubscription from the subscription response. It feeds resolveAudioQuality and
     * getStreamQuality and stays null until a subscription lookup succeeds.
     */
    private static String highestSoundQuality = null; // HIGH
    private static String subscriptionStatus = null;

    /**
     * Replaced as a whole by each successful loadFavIds response; on a failed or empty reply the
     * previous snapshot stays. The isFavorite* checks read only this cache, so they lag behind add
     * and remove calls until the refresh that those calls trigger has returned.
     */
    private static FavoriteIds favoriteIds = null;

    /**
     * Set to true by applySubscription and back to false by logout. While it is false,
     * getHighestSoundQuality and getSubscriptionStatus make a blocking subscription request before
     * returning.
     */
    private static boolean loggedIn = false;

    static private int counter = 0;
    private TidalRestAPI api;
    private Gson gson;
    /**
     * Per-instance flags guarding static lists. Once a flag is true, the matching list is paged
     * from memory and not fetched again.
     */
    private boolean newFoldersLoaded = false;
    private boolean moodFoldersLoaded = false;
    private boolean genreFoldersLoaded = false;
    /**
     * The ETag header from the latest playlist read or edit. addPlaylistItems, movePlaylistItems
     * and deletePlaylistItems refuse to run while it is null and send it with the edit. Each edit
     * response overwrites it, and becomes null when that response carries no ETag header.
     */
    private String etag;


    public TidalClient() {
        // FeedItem JSON is resolved to a subclass through its "type" field, using the two
        // value-to-subtype pairs registered here. getPlaylistItems relies on this to unwrap mixed
        // playlist entries.
        PolymorphicTypeAdapterFactory tpf = PolymorphicTypeAdapterFactory
                .of(FeedItem.class,"type")
                .registerSubtype(TrackFeedItem.class, "video")
                .registerSubtype(AlbumFeedItem.class, "track");

        // This single Gson instance serves the Retrofit converter, parseSession, serializeSession
        // and logErrorBody, so the polymorphic feed handling applies to all of them.
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(tpf)
                .create();

        // Setting the callback executor routes every enqueued Callback of this service through
        // MusicBoxApplication::runOnMainThread. Lists and flags updated inside those callbacks are
        // therefore touched on that thread. The base URL comes from the system property
        // "musicbox.tidal.url" when set, otherwise from the HTTPS constant.
        api = new Retrofit.Builder()
                .callbackExecutor(MusicBoxApplication::runOnMainThread)
                .baseUrl(System.getProperty("musicbox.tidal.url", API_BASE_URL_HTTPS))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(TidalRestAPI.class);

        // Appends the fixed entries to the static folder lists; the service is already built at
        // this point.
        initFolders();
    }


    /**
     * Get the cover URL for a Track, Album, Folder etc.
     * @param coverId the cover ID of the object
     * @return null unless the coverId is valid
     */
    public static String getCoverUrl(String coverId) {
        // Delegates to buildImageUrl with the 320x320 size; it returns null for a null or empty
        // id.
        return buildImageUrl(coverId, "320x320");
    }


    /**
     * Get the thumbnail URL
     * @param thumbnailId the thumbnail ID of the object
     * @return null unless the thumbnailId is valid
     */
    public static String getThumbnailUrl(String thumbnailId) {
        // Same path scheme as the covers, with the 220x146 size.
        return buildImageUrl(thumbnailId, "220x146");
    }


    /**
     * Get the cover URL for a Track, Album, Folder etc.
     * @param squareImageId the squareImage ID
     * @return null unless the squareImageId is valid
     */
    public static String getSquareCoverUrl(String squareImageId) {
        // Produces the same URL as getCoverUrl for an equal id, because both request the 320x320
        // size.
        return buildImageUrl(squareImageId, "320x320");
    }


    /**
     * Get the cover URL for a Track, Album, Folder etc.
     * @param wideImageId the wideImage ID
     * @return null unless the wideImageId is valid
     */
    public static String getWideCoverUrl(String wideImageId) {
        // Same path scheme with the 320x214 size.
        return buildImageUrl(wideImageId, "320x214");
    }


    /**
     * Get the small (160x160) cover URL
     * @param coverId the cover ID of the object
     * @return null unless the coverId is valid
     */
    public static String getSmallCoverUrl(String coverId) {
        // Same path scheme with the 160x160 size.
        return buildImageUrl(coverId, "160x160");
    }

    /**
     * Builds an image path from an id and a size. For example, the id "ab-cd-ef" with format
     * "320x320" gives the base followed by "ab/cd/ef/320x320.jpg". A null or empty id skips the
     * build and returns null.
     */
    private static String buildImageUrl(String imageId, String format) {
        String imageUrl = null;

        if (imageId != null && !imageId.isEmpty()) {
            // Each dash in the id becomes a path separator. The base can be replaced through the
            // "musicbox.tidal.images" system property, which is read on every call.
            imageUrl = System.getProperty("musicbox.tidal.images", IMAGE_BASE_URL) + imageId.replace('-','/') + "/" + format + ".jpg";
        }

        return imageUrl;
    }


    /**
     * Builds the trackId form of a track URI. For example, 42 becomes TRACK_ID_URL_PREFIX + "42",
     * which getStreamUrl's second branch turns back into the id "42".
     */
    public static String buildTrackUrl(int tidalTrackId) {
        return TRACK_ID_URL_PREFIX + tidalTrackId;
    }

    /**
     * The result starts with VIDEO_URL_PREFIX, which getStreamUrl routes to the video stream
     * lookup.
     */
    public static String buildVideoUrl(int tidalVideoId) {
        return VIDEO_URL_PREFIX + tidalVideoId;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static TidalClient getInstance() {
        if (instance == null) {
            instance = new TidalClient();
        }
        return instance;
    }

    /**
     * Maps a settings index to a quality name: 0 gives LOW, 1 gives HIGH, and any other value,
     * including negatives, gives LOSSLESS.
     */
    public static void setAudioQuality(int audioQualityValue) {
        switch (audioQualityValue) {
            case 0: audioQuality = "LOW"; break;
            case 1: audioQuality = "HIGH"; break;
            default: audioQuality = "LOSSLESS";
        }
        Log.i(LOG_TAG, "selected audio quality " + audioQuality);
    }

    public static String getAudioQuality() {
        return audioQuality;
    }

    /**
     * Maps a settings index to a resolution: 0 gives 180P, 2 gives 720P, 3 gives 1080P, and
     * anything else, including 1, gives the 360P default.
     */
    public static void setVideoResolution(int videoQualityValue) {
        switch (videoQualityValue) {
            case 0: videoResolution = TidalVideoM3U8Parser.RESOLUTION_180P; break;
            case 2: videoResolution = TidalVideoM3U8Parser.RESOLUTION_720P; break;
            case 3: videoResolution = TidalVideoM3U8Parser.RESOLUTION_1080P; break;
            default: videoResolution = TidalVideoM3U8Parser.RESOLUTION_360P;
        }
        Log.i(LOG_TAG, "selected video resolution " + videoResolution);
    }

    /**
     * parentId is not used; the fixed root list is paged directly, so this completes
     * synchronously.
     */
    public void getRootFolders(String parentId, long offset, long count, FolderCallback folderCallback) {
        paginateFolder(rootFolders, offset, count, folderCallback);
    }

    /**
     * Serves three kinds of parent id. NEW_FOLDER itself lists the four fixed type folders. A type
     * folder below it is served from memory once the featured widgets are loaded. The first
     * request for a type folder fetches those widgets before it is answered.
     */
    public void getNewFolders(String parentId, long offset, long count, FolderCallback folderCallback) {
        if (countryCode == null) {
            Log.w(LOG_TAG, "getNewFolders " + countryCode);
            return;
        }
        // Checked before the loaded flag, so the fixed subfolder list is served even when the
        // widget fetch has never happened.
        if (NEW_FOLDER.equals(parentId)) {
            paginateFolder(newFolders, offset, count, folderCallback);
        } else if (newFoldersLoaded) {
            loadNewFolder(parentId, offset, count, folderCallback);
        } else {
            // The widget list is requested once per instance. A response without a body reports an
            // error and leaves newFoldersLoaded false, so the next call tries the fetch again.
            Call<List<Genre>> call = api.getFeatured(API_TOKEN, countryCode);

            call.enqueue(new Callback<List<Genre>>() {
                @Override
                public void onResponse(Call<List<Genre>> call, Response<List<Genre>> response) {
                    List<Genre> genres = response.body();

                    if (genres == null) {
                        logErrorBody("rspGetNew", response.errorBody());
                        folderCallback.onError(new Throwable("failed to parse TidalNewRsp"));
                    } else {
                        // Each widget becomes a plain folder carrying its own path and name with
                        // all has-flags cleared. The same widget is added to every type list whose
                        // flag it sets.
                        for (Genre widget : genres) {
                            if (widget.getHasAlbums()) newAlbums.add(newFolder(widget.getPath(), widget.getName()));
                            if (widget.getHasTracks()) newTracks.add(newFolder(widget.getPath(), widget.getName()));
                            if (widget.getHasPlaylists()) newPlaylists.add(newFolder(widget.getPath(), widget.getName()));
                            if (widget.getHasVideos()) newVideos.add(newFolder(widget.getPath(), widget.getName()));
                        }
                        // Set before loadNewFolder so that later calls skip the fetch.
                        // loadNewFolder then answers this first request from the lists just
                        // filled, or reports an invalid parentId.
                        newFoldersLoaded = true;
                        loadNewFolder(parentId, offset, count, folderCallback);
                    }
                }

                @Override
                public void onFailure(Call<List<Genre>> call, Throwable err) {
                    Log.i(LOG_TAG, "errGetNew: " + err);
                    folderCallback.onError(err);
                }

            });
        }
    }

    /**
     * Pages the two fixed rising subfolders without a network call; parentId is not used.
     */
    public void getRisingFolders(String parentId, long offset, long count, FolderCallback folderCallback) {
        paginateFolder(risingFolders, offset, count, folderCallback);
    }

    /**
     * parentId is not used; whatever the parent, the full mood list is paged. The list is fetched
     * on the first call and served from memory afterwards.
     */
    public void getMoodsFolders(String parentId, long offset, long count, FolderCallback folderCallback) {
        if (countryCode == null) {
            Log.w(LOG_TAG, "getMoodsFolders " + countryCode);
            return;
        }
        if (moodFoldersLoaded) {
            paginateFolder(moodFolders, offset, count, folderCallback);
        } else {
            Call<List<Genre>> call = api.getMoods(API_TOKEN, countryCode);

            call.enqueue(new Callback<List<Genre>>() {
                @Override
                public void onResponse(Call<List<Genre>> call, Response<List<Genre>> response) {
                    List<Genre> genres = response.body();

                    if (genres == null) {
                        logErrorBody("rspGetMoods", response.errorBody());
                        folderCallback.onError(new Throwable("failed to parse TidalMoodsRsp"));
                    } else {
                        // The fetched Genre objects are stored as they are, keeping their paths
                        // and has-flags for later lookups.
                        for (Genre genre : genres) {
                            moodFolders.add(genre);
                        }
                        moodFoldersLoaded = true;
                        paginateFolder(moodFolders, offset, count, folderCallback);
                    }
                }

                @Override
                public void onFailure(Call<List<Genre>> call, Throwable err) {
                    Log.i(LOG_TAG, "errGetMoods: " + err);
                    folderCallback.onError(err);
                }

            });
        }
    }

    /**
     * GENRES_FOLDER itself lists the genres, and a deeper id lists one genre's type subfolders
     * through loadGenreFolder. That split only applies once genreFoldersLoaded is true. On the
     * call that triggers the fetch, the genre list itself is paged whatever parentId was passed.
     */
    public void getGenresFolders(String parentId, long offset, long count, FolderCallback folderCallback) {
        if (countryCode == null) {
            Log.w(LOG_TAG, "getGenresFolders " + countryCode);
            return;
        }
        if (genreFoldersLoaded) {
            if (GENRES_FOLDER.equals(parentId)) {
                paginateFolder(genreFolders, offset, count, folderCallback);
            } else {
                loadGenreFolder(parentId, offset, count, folderCallback);
            }
        } else {
            Call<List<Genre>> call = api.getGenres(API_TOKEN, countryCode);

            call.enqueue(new Callback<List<Genre>>() {
                @Override
                public void onResponse(Call<List<Genre>> call, Response<List<Genre>> response) {
                    List<Genre> genres = response.body();

                    if (genres == null) {
                        logErrorBody("rspGetGenres", response.errorBody());
                        folderCallback.onError(new Throwable("failed to parse TidalGenresRsp"));
                        Log.w(LOG_TAG, "rspGetGenres: " + response.errorBody());
                    } else  {
                        for (Genre genre : genres) {
                            genreFolders.add(genre);
                        }
                        // Set only after the list is filled, so a failed fetch is retried on the
                        // next call.
                        genreFoldersLoaded = true;
                        paginateFolder(genreFolders, offset, count, folderCallback);
                    }
                }

                @Override
                public void onFailure(Call<List<Genre>> call, Throwable err) {
                    Log.i(LOG_TAG, "errGetGenres: " + err);
                    folderCallback.onError(err);
                }

            });
        }
    }

    public void getSearchFolders(String parentId, long offset, long count, FolderCallback folderCallback) {
        paginateFolder(searchFolders, offset, count, folderCallback);
    }

    /**
     * The pattern shared by the catalog getters that follow: validate, enqueue, then report the
     * page total and items. A response without a parsed body, such as a non-2xx reply, logs the
     * decoded error body and reports a generic Throwable. A transport failure reports the
     * Throwable that Retrofit supplies.
     */
    public void getGenreAlbums(String path, long offset, long count, AlbumsCallback albumCallback) {
        if (path == null || countryCode == null) {
            Log.w(LOG_TAG, "getGenreAlbums " + path + " " + countryCode);
            return;
        }
        Call<AlbumPage> call = api.getAlbumsByGenre(API_TOKEN, path, countryCode, offset, count);

        call.enqueue(new Callback<AlbumPage>() {
            @Override
            public void onResponse(Call<AlbumPage> call, Response<AlbumPage> response) {
                AlbumPage page = response.body();

                // Retrofit leaves the body null for non-2xx statuses, so this branch also covers
                // server-side errors such as an expired session or an unknown genre.
                if (page == null) {
                    logErrorBody("rspGetAlbumsByGenre: ", response.errorBody());
                    albumCallback.onError(new Throwable("failed to parse TidalAlbumRsp"));
                } else {
                    albumCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<AlbumPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetAlbumsByGenre: " + err);
                albumCallback.onError(err);
            }
        });
    }

    /**
     * Same flow as getGenreAlbums, for the tracks of the genre at path.
     */
    public void getGenreTracks(String path, long offset, long count, TracksCallback tracksCallback) {
        if (path == null || countryCode == null) {
            Log.w(LOG_TAG, "getGenreTracks " + path + " " + countryCode);
            return;
        }
        Call<TrackPage> call = api.getTracksByGenre(API_TOKEN, path, countryCode, offset, count);

        call.enqueue(new Callback<TrackPage>() {
            @Override
            public void onResponse(Call<TrackPage> call, Response<TrackPage> response) {
                TrackPage page = response.body();

                if (page == null){
                    logErrorBody("rspGetTracksByGenre: ", response.errorBody());
                    tracksCallback.onError(new Throwable("failed to parse TidalTrackRsp"));
                } else {
                    tracksCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<TrackPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetTracksByGenre: " + err);
                tracksCallback.onError(err);
            }
        });
    }

    /**
     * Same flow as getGenreAlbums, returning the playlists of a genre path.
     */
    public void getGenrePlaylists(String path, long offset, long count, PlaylistsCallback playlistsCallback) {
        if (path == null || countryCode == null) {
            Log.w(LOG_TAG, "getGenrePlaylists " + path + " " + countryCode);
            return;
        }
        Call<PlaylistPage> call = api.getPlaylistsByGenre(API_TOKEN, path, countryCode, offset, count);

        call.enqueue(new Callback<PlaylistPage>() {
            @Override
            public void onResponse(Call<PlaylistPage> call, Response<PlaylistPage> response) {
                PlaylistPage page = response.body();

                if (page == null){
                    logErrorBody("rspGetPlaylistsByGenre: ", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalPlaylistRsp"));
                } else {
                    playlistsCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<PlaylistPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetPlaylistsByGenre: " + err);
                playlistsCallback.onError(err);
            }
        });
    }

    /**
     * Videos arrive as a TrackPage2 and reach the callback as Track2 items.
     */
    public void getGenreVideos(String path, long offset, long count, VideosCallback videosCallback) {
        if (path == null || countryCode == null) {
            Log.w(LOG_TAG, "getGenreVideos " + path + " " + countryCode);
            return;
        }
        Call<TrackPage2> call = api.getVideosByGenre(API_TOKEN, path, countryCode, offset, count);

        call.enqueue(new Callback<TrackPage2>() {
            @Override
            public void onResponse(Call<TrackPage2> call, Response<TrackPage2> response) {
                TrackPage2 page = response.body();

                if (page == null){
                    logErrorBody("rspGetVideosByGenre", response.errorBody());
                    videosCallback.onError(new Throwable("failed to parse TidalVideoRsp"));
                } else {
                    videosCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<TrackPage2> call, Throwable err) {
                Log.i(LOG_TAG, "errGetVideosByGenre: " + err);
                videosCallback.onError(err);
            }
        });
    }

    /**
     * The only catalog-style getter here that uses the user session instead of the API token, so
     * it needs sessionId, userId and countryCode.
     */
    public void getMyPlaylists(long offset, long count, PlaylistsCallback playlistsCallback) {
        if (sessionId == null || userId == null || countryCode == null) {
            Log.w(LOG_TAG, "getMyPlaylists " + (sessionId == null) + " " + (userId == null) + " " + countryCode);
            return;
        }
        Call<PlaylistPage> call = api.getMyPlaylists(sessionId, userId, countryCode, offset, count);

        call.enqueue(new Callback<PlaylistPage>() {
            @Override
            public void onResponse(Call<PlaylistPage> call, Response<PlaylistPage> response) {
                PlaylistPage page = response.body();

                if (page == null){
                    logErrorBody("rspGetMyPlaylists: ", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalPlaylistRsp"));
                } else {
                    // Copies the items into a new list before the callback, so the callback does
                    // not receive the page object's own list.
                    List<Playlist> items = new ArrayList<>();

                    for (Playlist item : page.getItems()) {
                        items.add(item);
                    }

                    playlistsCallback.onSuccess(page.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<PlaylistPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetMyPlaylists: " + err);
                playlistsCallback.onError(err);
            }
        });
    }

    /**
     * featuredItemId selects one featured widget, and offset and count page its albums on the
     * server side. The remaining getNew* methods repeat this flow for tracks, playlists and
     * videos.
     */
    public void getNewAlbums(String featuredItemId, long offset, long count, AlbumsCallback albumCallback) {
        if (featuredItemId == null || countryCode == null) {
            Log.w(LOG_TAG, "getNewAlbums " + featuredItemId + " " + countryCode);
            return;
        }
        Call<AlbumPage> call = api.getFeaturedAlbums(API_TOKEN, featuredItemId, countryCode, offset, count);

        call.enqueue(new Callback<AlbumPage>() {
            @Override
            public void onResponse(Call<AlbumPage> call, Response<AlbumPage> response) {
                AlbumPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetAlbums", response.errorBody());
                    albumCallback.onError(new Throwable("failed to parse TidalAlbumRsp"));
                } else {
                    albumCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<AlbumPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetAlbums: " + err);
                albumCallback.onError(err);
            }

        });
    }

    /**
     * Same flow as getNewAlbums, paging the tracks of one featured widget.
     */
    public void getNewTracks(String featuredItemId, long offset, long count, TracksCallback tracksCallback) {
        if (featuredItemId == null || countryCode == null) {
            Log.w(LOG_TAG, "getNewTracks " + featuredItemId + " " + countryCode);
            return;
        }
        Call<TrackPage> call = api.getFeaturedTracks(API_TOKEN, featuredItemId, countryCode, offset, count);

        call.enqueue(new Callback<TrackPage>() {
            @Override
            public void onResponse(Call<TrackPage> call, Response<TrackPage> response) {
                TrackPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetTracks: ", response.errorBody());
                    tracksCallback.onError(new Throwable("failed to parse TidalTrackRsp"));
                } else {
                    tracksCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<TrackPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetTracks: " + err);
                tracksCallback.onError(err);
            }
        });
    }

    /**
     * Same flow as getNewAlbums, paging the playlists of one featured widget.
     */
    public void getNewPlaylists(String featuredItemId, long offset, long count, PlaylistsCallback playlistsCallback) {
        if (featuredItemId == null || countryCode == null) {
            Log.w(LOG_TAG, "getNewPlaylists " + featuredItemId + " " + countryCode);
            return;
        }
        Call<PlaylistPage> call = api.getFeaturedPlaylists(API_TOKEN, featuredItemId, countryCode, offset, count);

        call.enqueue(new Callback<PlaylistPage>() {
            @Override
            public void onResponse(Call<PlaylistPage> call, Response<PlaylistPage> response) {
                PlaylistPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetPlaylists: ", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalPlaylistRsp"));
                } else {
                    playlistsCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<PlaylistPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetPlaylists: " + err);
                playlistsCallback.onError(err);
            }
        });
    }

    /**
     * Same flow as getNewAlbums; the widget's videos come back as a TrackPage2.
     */
    public void getNewVideos(String featuredItemId, long offset, long count, VideosCallback videosCallback) {
        if (featuredItemId == null || countryCode == null) {
            Log.w(LOG_TAG, "getNewVideos " + featuredItemId + " " + countryCode);
            return;
        }
        Call<TrackPage2> call = api.getFeaturedVideos(API_TOKEN, featuredItemId, countryCode, offset,count);

        call.enqueue(new Callback<TrackPage2>() {
            @Override
            public void onResponse(Call<TrackPage2> call, Response<TrackPage2> response) {
                TrackPage2 page = response.body();

                if (page == null) {
                    logErrorBody("rspGetVideos: ", response.errorBody());
                    videosCallback.onError(new Throwable("failed to parse TidalVideoRsp"));
                } else {
                    videosCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<TrackPage2> call, Throwable err) {
                Log.i(LOG_TAG, "errGetVideos: " + err);
                videosCallback.onError(err);
            }

        });
    }

    /**
     * path is a mood path as listed by getMoodsFolders. Only playlists are requested for moods.
     */
    public void getMoodsPlaylists(String path, long offset, long count, PlaylistsCallback playlistsCallback) {
        if (path == null || countryCode == null) {
            Log.w(LOG_TAG, "getMoodsPlaylists " + path + " " + countryCode);
            return;
        }
        Call<PlaylistPage> call = api.getPlaylistsByMood(API_TOKEN, path, countryCode, offset, count);

        call.enqueue(new Callback<PlaylistPage>() {
            @Override
            public void onResponse(Call<PlaylistPage> call, Response<PlaylistPage> response) {
                PlaylistPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetPlaylistsByMood: ", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalPlaylistRsp"));
                } else {
                    playlistsCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<PlaylistPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetPlaylistsByMood: " + err);
                playlistsCallback.onError(err);
            }

        });
    }

    /**
     * The search calls share one endpoint and differ only in the type string and in which section
     * of the SearchResult they read. They can fail at two levels: the whole result missing, or the
     * requested section missing.
     */
    public void searchAlbums(String query, long offset, long count, AlbumsCallback albumCallback) {
        if (query == null || countryCode == null) {
            Log.w(LOG_TAG, "searchAlbums " + query + " " + countryCode);
            return;
        }
        Call<SearchResult> call = api.search(API_TOKEN, query, "ALBUMS", countryCode, offset, count);

        call.enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                SearchResult searchResult = response.body();

                if (searchResult == null) {
                    logErrorBody("rspSearchAlbums: ", response.errorBody());
                    albumCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                } else {
                    // A result without the requested section is treated like a parse failure and
                    // reported with the same error message.
                    AlbumPage page = searchResult.getAlbums();

                    if (page == null) {
                        Log.w(LOG_TAG, "rspSearchAlbums: " + response.errorBody());
                        albumCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                    } else {
                        List<Album> items = new ArrayList<>();

                        for (Album item : page.getItems()) {
                            items.add(item);
                        }

                        albumCallback.onSuccess(page.getTotalNumberOfItems(), items);
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable err) {
                Log.i(LOG_TAG, "errSearchAlbums: " + err);
                albumCallback.onError(err);
            }

        });
    }

    /**
     * Same two-level check as searchAlbums, reading the artists section.
     */
    public void searchArtists(String query, long offset, long count, ArtistsCallback artistCallback) {
        if (query == null || countryCode == null) {
            Log.w(LOG_TAG, "searchArtists " + query + " " + countryCode);
            return;
        }
        Call<SearchResult> call = api.search(API_TOKEN, query, "ARTISTS", countryCode, offset, count);

        call.enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                SearchResult searchResult = response.body();

                if (searchResult == null) {
                    logErrorBody("rspSearchArtists: ", response.errorBody());
                    artistCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                } else {
                    ArtistPage page = searchResult.getArtists();

                    if (page == null) {
                        Log.w(LOG_TAG, "rspSearchArtists: " + response.errorBody());
                        artistCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                    } else {
                        List<Artist> items = new ArrayList<>();

                        for (Artist item : page.getItems()) {
                            items.add(item);
                        }

                        artistCallback.onSuccess(page.getTotalNumberOfItems(), items);
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable err) {
                Log.i(LOG_TAG, "errSearchArtists: " + err);
                artistCallback.onError(err);
            }

        });
    }

    /**
     * Same two-level check as searchAlbums, reading the tracks section.
     */
    public void searchTracks(String query, long offset, long count, TracksCallback tracksCallback) {
        if (query == null || countryCode == null) {
            Log.w(LOG_TAG, "searchTracks " + query + " " + countryCode);
            return;
        }
        Call<SearchResult> call = api.search(API_TOKEN, query, "TRACKS", countryCode, offset, count);

        call.enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                SearchResult searchResult = response.body();

                if (searchResult == null) {
                    logErrorBody("rspSearchTracks: ", response.errorBody());
                    tracksCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                } else {
                    TrackPage page = searchResult.getTracks();

                    if (page == null) {
                        Log.w(LOG_TAG, "rspSearchTracks: " + response.errorBody());
                        tracksCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                    } else {
                        List<Track> items = new ArrayList<>();

                        for (Track item : page.getItems()) {
                            items.add(item);
                        }

                        tracksCallback.onSuccess(page.getTotalNumberOfItems(), items);
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable err) {
                Log.i(LOG_TAG, "errSearchTracks: " + err);
                tracksCallback.onError(err);
            }

        });
    }

    /**
     * Same two-level check as searchAlbums; the videos section holds Track2 items.
     */
    public void searchVideos(String query, long offset, long count, VideosCallback videosCallback) {
        if (query == null || countryCode == null) {
            Log.w(LOG_TAG, "searchVideos " + query + " " + countryCode);
            return;
        }
        Call<SearchResult> call = api.search(API_TOKEN, query, "VIDEOS", countryCode, offset, count);

        call.enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                SearchResult searchResult = response.body();

                if (searchResult == null) {
                    logErrorBody("rspSearchVideos: ", response.errorBody());
                    videosCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                } else {
                    TrackPage2 page = searchResult.getVideos();

                    if (page == null) {
                        Log.w(LOG_TAG, "rspSearchVideos: " + response.errorBody());
                        videosCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                    } else {
                        List<Track2> items = new ArrayList<>();

                        for (Track2 item : page.getItems()) {
                            items.add(item);
                        }

                        videosCallback.onSuccess(page.getTotalNumberOfItems(), items);
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable err) {
                Log.i(LOG_TAG, "errSearchVideos: " + err);
                videosCallback.onError(err);
            }

        });
    }

    /**
     * Same two-level check as searchAlbums, reading the playlists section.
     */
    public void searchPlaylists(String query, long offset, long count, PlaylistsCallback playlistsCallback) {
        if (query == null || countryCode == null) {
            Log.w(LOG_TAG, "searchPlaylists " + query + " " + countryCode);
            return;
        }
        Call<SearchResult> call = api.search(API_TOKEN, query, "PLAYLISTS", countryCode, offset, count);

        call.enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                SearchResult searchResult = response.body();

                if (searchResult == null) {
                    logErrorBody("rspSearchPlaylists: ", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                } else {
                    PlaylistPage page = searchResult.getPlaylists();

                    if (page == null) {
                        Log.w(LOG_TAG, "rspSearchPlaylists: " + response.errorBody());
                        playlistsCallback.onError(new Throwable("failed to parse TidalSearchRsp"));
                    } else {
                        List<Playlist> items = new ArrayList<>();

                        for (Playlist item : page.getItems()) {
                            items.add(item);
                        }

                        playlistsCallback.onSuccess(page.getTotalNumberOfItems(), items);
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable err) {
                Log.i(LOG_TAG, "errSearchPlaylists: " + err);
                playlistsCallback.onError(err);
            }

        });
    }

    /**
     * Returns a stream URL for the specified resource
     *
     * @param resourceURI e.g. tidal://track?version=1&id=6170065
     * @return the stream URL or null
     */
    public String getStreamUrl(String resourceURI) {
        // Resolves synchronously through execute(). Because Android rejects network I/O on the
        // main thread, callers must run it on a worker thread. For example, a URI made of
        // TRACK_ID_URL_PREFIX and "42" passes the id "42" to fetchTrackStreamUrl. A null session,
        // a null URI or an unknown prefix gives null.
        String streamUrl = null;

        if (sessionId == null) {
            Log.w(LOG_TAG, "getStreamUrl: sessionId is null");
        } else if (resourceURI != null) {
            if (resourceURI.startsWith(TRACK_URL_PREFIX)) {
                String id = resourceURI.substring(TRACK_URL_PREFIX.length());
                streamUrl = fetchTrackStreamUrl(id);
            } else if (resourceURI.startsWith(TRACK_ID_URL_PREFIX)) {
                String id = resourceURI.substring(TRACK_ID_URL_PREFIX.length());
                streamUrl = fetchTrackStreamUrl(id);
            } else if (resourceURI.startsWith(VIDEO_URL_PREFIX)) {
                String id = resourceURI.substring(VIDEO_URL_PREFIX.length());
                streamUrl = fetchVideoStreamUrl(id);
            } else {
                Log.w(LOG_TAG, "getStreamUrl: invalid url " + resourceURI);
            }
        } else {
            Log.w(LOG_TAG, "getStreamUrl: invalid url " + resourceURI);
        }
        return streamUrl;
    }

    /**
     * Clamps a stream's reported quality to what playback will request. When the resolved quality
     * is LOW the result is NORMAL. When it is HIGH, HI_RES or LOSSLESS becomes HIGH: for example,
     * a LOSSLESS setting with a HIGH subscription turns HI_RES into HIGH. Other inputs pass
     * through, and null stays null. This may block on a subscription request while loggedIn is
     * false.
     */
    public String getStreamQuality(String streamQuality) {
        if (streamQuality != null){
            // This local shadows the static audioQuality and holds the result of capping the
            // selected quality by the subscription.
            String audioQuality = resolveAudioQuality(getHighestSoundQuality());
            if (QUALITY_LOW.equals(audioQuality)) {
                streamQuality = QUALITY_NORMAL;
            } else if (QUALITY_HIGH.equals(audioQuality)) {
                if (QUALITY_HI_RES.equals(streamQuality) || QUALITY_LOSSLESS.equals(streamQuality)) {
                    streamQuality = QUALITY_HIGH;
                }
            }
        }
        return streamQuality;
    }


    /**
     * Adding needs countryCode, and removing does not. Any HTTP reply, including an error status,
     * reaches onSuccess with its code and message, so callers must inspect the code. The favorites
     * cache is then refreshed in the background.
     */
    public void addFavArtist(String artistId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || countryCode == null || artistId == null) {
            Log.w(LOG_TAG, "addFavArtist "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode + " "
                    + artistId );
            return;
        }
        Call<Void> call = api.addFavArtist(sessionId, userId, countryCode, artistId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                // Reloads the ID cache after the change so that isFavoriteArtist reflects it once
                // that second request has returned.
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errAddFavArtist: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }


        });
    }

    /**
     * Same flow as addFavArtist without the countryCode requirement. Any HTTP reply counts as
     * success and is followed by a favorites refresh.
     */
    public void removeFavArtist(String artistId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || artistId == null) {
            Log.w(LOG_TAG, "delFavArtist "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + artistId );
            return;
        }
        Call<Void> call = api.delFavArtist(sessionId, userId, artistId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errDelFavArtist: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }

        });
    }

    /**
     * Reads only the cached ID snapshot, with no network call. It returns false before the first
     * loadFavIds response or when the cache lacks an artist list.
     */
    public boolean isFavoriteArtist(String artistId) {
        boolean inFavorites = false;
        if (favoriteIds != null && favoriteIds.getArtistIds() != null) {
            inFavorites = favoriteIds.getArtistIds().contains(artistId);
        }
        return inFavorites;
    }

    /**
     * Same flow as addFavArtist for tracks; the caller must check the status code passed to
     * onSuccess.
     */
    public void addFavTrack(String trackId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || countryCode == null || trackId == null) {
            Log.w(LOG_TAG, "addFavTrack "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode + " "
                    + trackId);
            return;
        }
        Call<Void> call = api.addFavTrack(sessionId, userId, countryCode, trackId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errAddFavTrack: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }


        });
    }

    /**
     * Same flow as removeFavArtist for tracks.
     */
    public void removeFavTrack(String trackId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || trackId == null) {
            Log.w(LOG_TAG, "delFavTrack "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + trackId );
            return;
        }
        Call<Void> call = api.delFavTrack(sessionId, userId, trackId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errDelFavTrack: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }

        });
    }

    /**
     * Cache-only lookup, false until favorite IDs have been loaded.
     */
    public boolean isFavoriteTrack(String trackId) {
        boolean inFavorites = false;
        if (favoriteIds != null && favoriteIds.getTrackIds() != null) {
            inFavorites = favoriteIds.getTrackIds().contains(trackId);
        }
        return inFavorites;
    }

    /**
     * Same flow as addFavArtist for playlists.
     */
    public void addFavPlaylist(String playlistId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || countryCode == null || playlistId == null) {
            Log.w(LOG_TAG, "addFavPlaylist "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode + " "
                    + playlistId );
            return;
        }
        Call<Void> call = api.addFavPlaylist(sessionId, userId, countryCode, playlistId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errAddFavPlaylist: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }


        });
    }

    /**
     * Same flow as removeFavArtist for playlists.
     */
    public void removeFavPlaylist(String playlistId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || playlistId == null) {
            Log.w(LOG_TAG, "delFavPlaylist "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + playlistId);
            return;
        }
        Call<Void> call = api.delFavPlaylist(sessionId, userId, playlistId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null)
                    resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errDelFavPlaylist: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }

        });
    }

    /**
     * Cache-only lookup against the playlist id list.
     */
    public boolean isFavoritePlaylist(String playlistId) {
        boolean inFavorites = false;
        if (favoriteIds != null && favoriteIds.getPlaylistIds() != null) {
            inFavorites = favoriteIds.getPlaylistIds().contains(playlistId);
        }
        return inFavorites;
    }

    /**
     * Same flow as addFavArtist for albums.
     */
    public void addFavAlbum(String albumId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || countryCode == null || albumId == null) {
            Log.w(LOG_TAG, "addFavAlbum "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode + " "
                    + albumId );
            return;
        }
        Call<Void> call = api.addFavAlbum(sessionId, userId, countryCode, albumId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errAddFavAlbum: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }


        });
    }

    /**
     * Same flow as removeFavArtist for albums.
     */
    public void removeFavAlbum(String albumId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || albumId == null) {
            Log.w(LOG_TAG, "delFavAlbum "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + albumId );
            return;
        }
        Call<Void> call = api.delFavAlbum(sessionId, userId, albumId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errDelFavAlbum: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }

        });
    }

    /**
     * Cache-only lookup against the album id list.
     */
    public boolean isFavoriteAlbum(String albumId) {
        boolean inFavorites = false;
        if (favoriteIds != null && favoriteIds.getAlbumIds() != null) {
            inFavorites = favoriteIds.getAlbumIds().contains(albumId);
        }
        return inFavorites;
    }

    /**
     * Same flow as addFavArtist for videos.
     */
    public void addFavVideo(String videoId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || countryCode == null || videoId == null) {
            Log.w(LOG_TAG, "addFavVideo "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode + " "
                    + videoId );
            return;
        }
        Call<Void> call = api.addFavVideo(sessionId, userId, countryCode, videoId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errAddFavVideo: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }


        });
    }

    /**
     * Same flow as removeFavArtist for videos.
     */
    public void removeFavVideo(String videoId, ResultCallback resultCallback) {
        if (sessionId == null || userId == null || videoId == null) {
            Log.w(LOG_TAG, "delFavVideo "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + videoId );
            return;
        }
        Call<Void> call = api.delFavVideo(sessionId, userId, videoId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
                loadFavIds();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errDelFavVideo: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }

        });
    }

    /**
     * Cache-only lookup against the video id list.
     */
    public boolean isFavoriteVideo(String videoId) {
        boolean inFavorites = false;
        if (favoriteIds != null && favoriteIds.getVideoIds() != null) {
            inFavorites = favoriteIds.getVideoIds().contains(videoId);
        }
        return inFavorites;
    }

    /**
     * Favorites arrive wrapped, one wrapper object per entry. Each wrapper is unwrapped through
     * getItem so the callback receives plain Artist objects, with the server's total.
     */
    public void getFavArtists(long offset, long count, ArtistsCallback artistsCallback) {
        if (sessionId == null || userId == null || countryCode == null) {
            Log.w(LOG_TAG, "getFavArtists "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode);
            return;
        }
        Call<FavoriteArtistPage> call = api.getFavArtists(sessionId, userId, countryCode, offset, count);

        call.enqueue(new Callback<FavoriteArtistPage>() {
            @Override
            public void onResponse(Call<FavoriteArtistPage> call, Response<FavoriteArtistPage> response) {
                FavoriteArtistPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetFavArtists: ", response.errorBody());
                    artistsCallback.onError(new Throwable("failed to parse TidalArtistsRsp"));
                } else {
                    List<Artist> items = new ArrayList<>();

                    for (FavoriteArtist item : page.getItems()) {
                        items.add(item.getItem());
                    }

                    artistsCallback.onSuccess(page.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<FavoriteArtistPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetFavArtists: " + err);
                artistsCallback.onError(err);
            }

        });
    }

    public void getFavPlaylists(long offset, long count, PlaylistsCallback playlistsCallback) {
        if (sessionId == null || userId == null || countryCode == null) {
            Log.w(LOG_TAG, "getFavPlaylists "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode);
            return;
        }
        Call<FavoritePlaylistPage> call = api.getFavPlaylists(sessionId, userId, countryCode, offset, count);

        call.enqueue(new Callback<FavoritePlaylistPage>() {
            @Override
            public void onResponse(Call<FavoritePlaylistPage> call, Response<FavoritePlaylistPage> response) {
                FavoritePlaylistPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetFavPlaylists: ", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalPlaylistRsp"));
                } else {
                    List<Playlist> items = new ArrayList<>();

                    for (FavoritePlaylist item : page.getItems()) {
                        items.add(item.getItem());
                    }

                    playlistsCallback.onSuccess(page.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<FavoritePlaylistPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetFavPlaylists: " + err);
                playlistsCallback.onError(err);
            }

        });
    }

    /**
     * The favorites page type here is FavoriteTrackPage, whose entries unwrap through getItem to
     * Track2 videos.
     */
    public void getFavVideos(long offset, long count, VideosCallback videosCallback) {
        if (sessionId == null || userId == null || countryCode == null) {
            Log.w(LOG_TAG, "getFavVideos "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode);
            return;
        }
        Call<FavoriteTrackPage> call = api.getFavVideos(sessionId, userId, countryCode, offset, count);

        call.enqueue(new Callback<FavoriteTrackPage>() {
            @Override
            public void onResponse(Call<FavoriteTrackPage> call, Response<FavoriteTrackPage> response) {
                FavoriteTrackPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetFavVideos: ", response.errorBody());
                    videosCallback.onError(new Throwable("failed to parse TidalVideoRsp"));
                } else {
                    List<Track2> items = new ArrayList<>();

                    for (FavoriteTrack item : page.getItems()) {
                        items.add(item.getItem());
                    }

                    videosCallback.onSuccess(page.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<FavoriteTrackPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetFavVideos: " + err);
                videosCallback.onError(err);
            }

        });
    }

    /**
     * Reads a MixedItemPage and unwraps each FavoriteItem through getItem into the Album list.
     */
    public void getFavAlbums(long offset, long count, AlbumsCallback albumsCallback) {
        if (sessionId == null || userId == null || countryCode == null) {
            Log.w(LOG_TAG, "getFavAlbums "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode);
            return;
        }
        Call<MixedItemPage> call = api.getFavAlbums(sessionId, userId, countryCode, offset, count);

        call.enqueue(new Callback<MixedItemPage>() {
            @Override
            public void onResponse(Call<MixedItemPage> call, Response<MixedItemPage> response) {
                MixedItemPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetFavAlbums: ", response.errorBody());
                    albumsCallback.onError(new Throwable("failed to parse TidalAlbumRsp"));
                } else {
                    List<Album> items = new ArrayList<>();

                    for (FavoriteItem item : page.getItems()) {
                        items.add(item.getItem());
                    }

                    albumsCallback.onSuccess(page.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<MixedItemPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetFavAlbums: " + err);
                albumsCallback.onError(err);
            }

        });
    }

    /**
     * Reads the response as a FavoriteAlbumPage and unwraps each FavoriteAlbum entry through
     * getItem into the Track list that the callback takes.
     */
    public void getFavTracks(long offset, long count, TracksCallback tracksCallback) {
        if (sessionId == null || userId == null || countryCode == null) {
            Log.w(LOG_TAG, "getFavTracks "
                    + (sessionId == null) + " "
                    + (userId == null) + " "
                    + countryCode);
            return;
        }
        Call<FavoriteAlbumPage> call = api.getFavTracks(sessionId, userId, countryCode, offset, count);

        call.enqueue(new Callback<FavoriteAlbumPage>() {
            @Override
            public void onResponse(Call<FavoriteAlbumPage> call, Response<FavoriteAlbumPage> response) {
                FavoriteAlbumPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetFavTracks: ", response.errorBody());
                    tracksCallback.onError(new Throwable("failed to parse TidalTrackRsp"));
                } else {
                    List<Track> items = new ArrayList<>();

                    for (FavoriteAlbum item : page.getItems()) {
                        items.add(item.getItem());
                    }

                    tracksCallback.onSuccess(page.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<FavoriteAlbumPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetFavTracks: " + err);
                tracksCallback.onError(err);
            }

        });
    }

    /**
     * Unlike most getters here, this also checks isSuccessful. The text is passed on as received,
     * while getAlbumReview strips link markup through cleanDescription first.
     */
    public void getArtistBio(String artistId, ReviewCallback reviewCallback) {
        if (artistId == null || countryCode == null) {
            Log.w(LOG_TAG, "getArtistBio " + artistId + " " + countryCode);
            return;
        }
        Call<Biography> call = api.getArtistBio(API_TOKEN, artistId, countryCode);

        call.enqueue(new Callback<Biography>() {
            @Override
            public void onResponse(Call<Biography> call, Response<Biography> response) {
                Biography bio = response.body();

                if (response.isSuccessful() && bio != null) {
                    Log.i(LOG_TAG, bio.getText());
                    reviewCallback.onSuccess(bio.getText());
                } else {
                    logErrorBody("rspGetArtistBio: ", response.errorBody());
                    reviewCallback.onError(new Throwable("failed to parse TidalTextRsp"));
                }
            }

            @Override
            public void onFailure(Call<Biography> call, Throwable err) {
                Log.i(LOG_TAG, "errGetArtistBio: " + err);
                reviewCallback.onError(err);
            }

        });
    }

    /**
     * The review text goes through cleanDescription before it reaches the callback.
     */
    public void getAlbumReview(String albumId, ReviewCallback reviewCallback) {
        if (albumId == null || countryCode == null) {
            Log.w(LOG_TAG, "getAlbumReview " + albumId + " " + countryCode);
            return;
        }
        Call<Biography> call = api.getAlbumReview(API_TOKEN, albumId, countryCode);

        call.enqueue(new Callback<Biography>() {
            @Override
            public void onResponse(Call<Biography> call, Response<Biography> response) {
                Biography review = response.body();

                if (review == null) {
                    logErrorBody("rspGetAlbumReview: ", response.errorBody());
                    reviewCallback.onError(new Throwable("failed to parse TidalTextRsp"));
                } else {
                    String reviewText = cleanDescription(review.getText());
                    reviewCallback.onSuccess(reviewText);
                }
            }

            @Override
            public void onFailure(Call<Biography> call, Throwable err) {
                Log.i(LOG_TAG, "errAlbumReview: " + err);
                reviewCallback.onError(err);
            }

        });
    }

    /**
     * Server-paged discography of one artist.
     */
    public void getArtistAlbums(String artistId, long offset, long count, AlbumsCallback albumsCallback) {
        if (artistId == null || countryCode == null) {
            Log.w(LOG_TAG, "getArtistAlbums " + artistId + " " + countryCode);
            return;
        }
        Call<AlbumPage> call = api.getArtistAlbums(API_TOKEN, artistId, countryCode, offset, count);

        call.enqueue(new Callback<AlbumPage>() {
            @Override
            public void onResponse(Call<AlbumPage> call, Response<AlbumPage> response) {
                AlbumPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetArtistAlbums: ", response.errorBody());
                    albumsCallback.onError(new Throwable("failed to parse TidalAlbumRsp"));
                } else {
                    albumsCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<AlbumPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetArtistAlbums: " + err);
                albumsCallback.onError(err);
            }
        });
    }

    /**
     * Server-paged track list of one album.
     */
    public void getAlbumTracks(String albumId, long offset, long count, TracksCallback tracksCallback) {
        if (albumId == null || countryCode == null) {
            Log.w(LOG_TAG, "getAlbumTracks " + albumId + " " + countryCode);
            return;
        }
        Call<TrackPage> call = api.getAlbumTracks(API_TOKEN, albumId, countryCode, offset, count);

        call.enqueue(new Callback<TrackPage>() {
            @Override
            public void onResponse(Call<TrackPage> call, Response<TrackPage> response) {
                TrackPage trackPage = response.body();

                if (trackPage == null){
                    logErrorBody("rspGetAlbumTracks: ", response.errorBody());
                    tracksCallback.onError(new Throwable("failed to parse TidalTrackRsp"));
                } else {
                    tracksCallback.onSuccess(trackPage.getTotalNumberOfItems(), trackPage.getItems());
                }
            }

            @Override
            public void onFailure(Call<TrackPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetAlbums: " + err);
                tracksCallback.onError(err);
            }
        });
    }

    /**
     * Server-paged track list of one artist.
     */
    public void getArtistTracks(String artistId, long offset, long count, TracksCallback tracksCallback) {
        if (artistId == null || countryCode == null) {
            Log.w(LOG_TAG, "getArtistTracks " + artistId + " " + countryCode);
            return;
        }
        Call<TrackPage> call = api.getArtistTracks(API_TOKEN, artistId, countryCode, offset, count);

        call.enqueue(new Callback<TrackPage>() {
            @Override
            public void onResponse(Call<TrackPage> call, Response<TrackPage> response) {
                TrackPage trackPage = response.body();

                if (trackPage == null){
                    logErrorBody("rspGetArtistTracks: ", response.errorBody());
                    tracksCallback.onError(new Throwable("failed to parse TidalTrackRsp"));
                } else {
                    tracksCallback.onSuccess(trackPage.getTotalNumberOfItems(), trackPage.getItems());
                }
            }

            @Override
            public void onFailure(Call<TrackPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetArtistTracks: " + err);
                tracksCallback.onError(err);
            }

        });
    }

    /**
     * Server-paged list of albums related to albumId.
     */
    public void getSimilarAlbums(String albumId, long offset, long count, AlbumsCallback albumsCallback) {
        if (albumId == null || countryCode == null) {
            Log.w(LOG_TAG, "getSimilarAlbums " + albumId + " " + countryCode);
            return;
        }
        Call<AlbumPage> call = api.getSimilarAlbums(API_TOKEN, albumId, countryCode, offset, count);

        call.enqueue(new Callback<AlbumPage>() {
            @Override
            public void onResponse(Call<AlbumPage> call, Response<AlbumPage> response) {
                AlbumPage albumPage = response.body();

                if (albumPage == null){
                    logErrorBody("rspGetSimilarAlbums: ", response.errorBody());
                    albumsCallback.onError(new Throwable("failed to parse TidalAlbumRsp"));
                } else {
                    List<Album> items = new ArrayList<>();

                    for (Album album : albumPage.getItems()) {
                        items.add(album);
                    }

                    albumsCallback.onSuccess(albumPage.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<AlbumPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetSimilarAlbums: " + err);
                albumsCallback.onError(err);
            }

        });
    }

    /**
     * Needs only countryCode; the server pages the list by offset and count.
     */
    public void getRisingAlbums(long offset, long count, AlbumsCallback albumCallback) {
        if (countryCode == null) {
            Log.w(LOG_TAG, "getRisingAlbums " + countryCode);
            return;
        }
        Call<AlbumPage> call = api.getRisingNewAlbums(API_TOKEN, countryCode, offset, count);

        call.enqueue(new Callback<AlbumPage>() {
            @Override
            public void onResponse(Call<AlbumPage> call, Response<AlbumPage> response) {
                AlbumPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetAlbums: ", response.errorBody());
                    albumCallback.onError(new Throwable("failed to parse TidalAlbumRsp"));
                } else {
                    albumCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<AlbumPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetAlbums: " + err);
                albumCallback.onError(err);
            }

        });
    }

    /**
     * Same flow as getRisingAlbums for tracks.
     */
    public void getRisingTracks(long offset, long count, TracksCallback tracksCallback) {
        if (countryCode == null) {
            Log.w(LOG_TAG, "getRisingTracks " + countryCode);
            return;
        }
        Call<TrackPage> call = api.getRisingNewTracks(API_TOKEN, countryCode, offset, count);

        call.enqueue(new Callback<TrackPage>() {
            @Override
            public void onResponse(Call<TrackPage> call, Response<TrackPage> response) {
                TrackPage page = response.body();

                if (page == null) {
                    logErrorBody("rspGetTracks: ", response.errorBody());
                    tracksCallback.onError(new Throwable("failed to parse TidalTrackRsp"));
                } else {
                    tracksCallback.onSuccess(page.getTotalNumberOfItems(), page.getItems());
                }
            }

            @Override
            public void onFailure(Call<TrackPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetTracks: " + err);
                tracksCallback.onError(err);
            }

        });
    }

    /**
     * Server-paged list of artists related to artistId.
     */
    public void getRelatedArtists(String artistId, long offset, long count, ArtistsCallback artistsCallback) {
        if (artistId == null || countryCode == null) {
            Log.w(LOG_TAG, "getRelatedArtists " + artistId + " " + countryCode);
            return;
        }
        Call<ArtistPage> call = api.getRelatedArtists(API_TOKEN, artistId, countryCode, offset, count);

        call.enqueue(new Callback<ArtistPage>() {
            @Override
            public void onResponse(Call<ArtistPage> call, Response<ArtistPage> response) {
                ArtistPage page = response.body();

                if (page == null){
                    logErrorBody("rspGetRelatedArtists: ", response.errorBody());
                    artistsCallback.onError(new Throwable("failed to parse TidalArtistsRsp"));
                } else {
                    List<Artist> items = new ArrayList<>();

                    for (Artist artist : page.getItems()) {
                        items.add(artist);
                    }

                    artistsCallback.onSuccess(page.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<ArtistPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetRelatedArtists: " + err);
                artistsCallback.onError(err);
            }
        });
    }

    /**
     * Fetches one playlist with the user session and reports it as a one-element list with a total
     * of 1, so it can share PlaylistsCallback with the paged calls.
     */
    public void getPlaylist(String playlistId, PlaylistsCallback playlistsCallback) {
        if (sessionId == null || playlistId == null || countryCode == null) {
            Log.w(LOG_TAG, "getPlaylist " + (sessionId == null) + " " + playlistId + " " + countryCode);
            return;
        }
        Call<Playlist> call = api.getPlaylist(sessionId, countryCode, playlistId);

        call.enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                Playlist item = response.body();

                if (item == null) {
                    logErrorBody("rspGetPlaylist: ", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalPlaylistsRsp"));
                } else {
                    List<Playlist> items = new ArrayList<>();

                    items.add(item);

                    playlistsCallback.onSuccess(1, items);
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable err) {
                Log.i(LOG_TAG, "errGetPlaylist: " + err);
                playlistsCallback.onError(err);
            }
        });
    }

    /**
     * Besides returning the items, this stores the response ETag that the later edit calls need.
     * Each FeedItem is unwrapped to its inner entity, so tracks and videos arrive mixed as
     * BaseEntity.
     */
    public void getPlaylistItems(String playlistId, long offset, long count, ItemsCallback itemsCallback) {
        if (playlistId == null || countryCode == null) {
            Log.w(LOG_TAG, "getPlaylistItems " + playlistId + " " + countryCode);
            return;
        }
        Call<FeedPage> call = api.getPlaylistItems(API_TOKEN, playlistId, countryCode, offset, count);

        call.enqueue(new Callback<FeedPage>() {
            @Override
            public void onResponse(Call<FeedPage> call, Response<FeedPage> response) {
                FeedPage feedPage = response.body();

                if (feedPage == null){
                    logErrorBody("rspGetPlaylistItems: ", response.errorBody());
                    itemsCallback.onError(new Throwable("failed to parse TidalPlaylistItemsRsp"));
                } else {
                    // Overwritten on every successful page read, so edits use the ETag of the most
                    // recent read, whichever playlist that was.
                    etag = response.headers().get("ETag");
                    Log.i(LOG_TAG, "getPlaylistItemsRsp: etag " + etag);

                    List<BaseEntity> items = new ArrayList<>();

                    for (FeedItem feedItem : feedPage.getItems()) {
                        items.add(feedItem.getItem());
                    }

                    itemsCallback.onSuccess(feedPage.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<FeedPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetPlaylistItems: " + err);
                itemsCallback.onError(err);
            }
        });
    }

    /**
     * Requires an ETag from an earlier read of the playlist. itemIds and onArtifactNotFound are
     * passed to the service unchanged. Any HTTP reply replaces the stored ETag with the reply's
     * header and reports success with the status code.
     */
    public void addPlaylistItems(String playlistId, String itemIds, String onArtifactNotFound, ResultCallback resultCallback) {
        if (sessionId == null || playlistId == null || etag == null) {
            Log.w(LOG_TAG, "addPlaylistItems " + (sessionId == null) + " " + playlistId + " " + etag);
            return;
        }
        Log.i(LOG_TAG, "addPlaylistItems: etag " + etag);
        Call<Void> call = api.addPlaylistItems(sessionId, etag, playlistId, itemIds, onArtifactNotFound);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // When the reply has no ETag header this sets etag to null, and further edits are
                // refused until getPlaylistItems or syncSelectPlaylist stores a new one.
                etag = response.headers().get("ETag");
                Log.i(LOG_TAG, "addPlaylistItemsRsp: etag " + etag);
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errAddPlaylistItems: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }
        });
    }

    /**
     * Same ETag handling as addPlaylistItems; fromIndices and toIndex are sent as given.
     */
    public void movePlaylistItems(String playlistId, String fromIndices, String toIndex, ResultCallback resultCallback) {
        if (sessionId == null || playlistId == null || etag == null) {
            Log.w(LOG_TAG, "movePlaylistItems " + (sessionId == null) + " " + playlistId + " " + etag);
            return;
        }
        Log.i(LOG_TAG, "movePlaylistItems: etag " + etag);
        Call<Void> call = api.movePlaylistItems(sessionId, etag, playlistId, fromIndices, toIndex);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                etag = response.headers().get("ETag");
                Log.i(LOG_TAG, "movePlaylistItemsRsp: etag " + etag);
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errMovePlaylistItems: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }
        });
    }

    /**
     * Same ETag handling as addPlaylistItems; indices is sent as given.
     */
    public void deletePlaylistItems(String playlistId, String indices, ResultCallback resultCallback) {
        if (sessionId == null || playlistId == null || etag == null) {
            Log.w(LOG_TAG, "delPlaylistItems " + (sessionId == null) + " " + playlistId + " " + etag);
            return;
        }
        Log.i(LOG_TAG, "delPlaylistItems: etag " + etag);
        Call<Void> call = api.delPlaylistItems(sessionId, etag, playlistId, indices);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                etag = response.headers().get("ETag");
                Log.i(LOG_TAG, "delPlaylistItemsRsp: etag " + etag);
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errDelPlaylistItems: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }
        });
    }

    /**
     * Uses the session instead of the API token, and copies the page items into a fresh list for
     * the callback.
     */
    public void getRecommendedVideos(String videoId, long offset, long count, VideosCallback videosCallback) {
        if (sessionId == null || videoId == null || countryCode == null) {
            Log.w(LOG_TAG, "getRecommendedVideos "
                    + (sessionId == null) + " "
                    + videoId + " "
                    + countryCode);
            return;
        }
        Call<TrackPage2> call = api.getRecommendedVideos(sessionId, videoId, countryCode, offset, count);

        call.enqueue(new Callback<TrackPage2>() {
            @Override
            public void onResponse(Call<TrackPage2> call, Response<TrackPage2> response) {
                TrackPage2 trackPage = response.body();

                if (trackPage == null) {
                    logErrorBody("rspGetRecommendedVideos: ", response.errorBody());
                    videosCallback.onError(new Throwable("failed to parse TidalVideoRsp"));
                } else {
                    List<Track2> items = new ArrayList<>();

                    for (Track2 track : trackPage.getItems()) {
                        items.add(track);
                    }

                    videosCallback.onSuccess(trackPage.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<TrackPage2> call, Throwable err) {
                Log.i(LOG_TAG, "errGetRecommendedVideos: " + err);
                videosCallback.onError(err);
            }
        });
    }

    /**
     * Session-based like getRecommendedVideos, returning Track items.
     */
    public void getRecommendedTracks(String trackId, long offset, long count, TracksCallback tracksCallback) {
        if (sessionId == null || trackId == null || countryCode == null) {
            Log.w(LOG_TAG, "getRecommendedTracks "
                    + (sessionId == null) + " "
                    + trackId + " "
                    + countryCode);
            return;
        }
        Call<TrackPage> call = api.getRecommendedTracks(sessionId, trackId, countryCode, offset, count);

        call.enqueue(new Callback<TrackPage>() {
            @Override
            public void onResponse(Call<TrackPage> call, Response<TrackPage> response) {
                TrackPage trackPage = response.body();

                if (trackPage == null) {
                    logErrorBody("rspGetRecommendedTracks: ", response.errorBody());
                    tracksCallback.onError(new Throwable("failed to parse TidalTrackRsp"));
                } else {
                    List<Track> items = new ArrayList<>();

                    for (Track track : trackPage.getItems()) {
                        items.add(track);
                    }

                    tracksCallback.onSuccess(trackPage.getTotalNumberOfItems(), items);
                }
            }

            @Override
            public void onFailure(Call<TrackPage> call, Throwable err) {
                Log.i(LOG_TAG, "errGetRecommendedTracks: " + err);
                tracksCallback.onError(err);
            }
        });
    }

    /**
     * Creates a playlist under userId and reports the created object as a one-element list with a
     * total of 1.
     */
    public void addPlaylist(String title, String description, PlaylistsCallback playlistsCallback) {
        if (sessionId == null || userId == null) {
            Log.w(LOG_TAG, "addPlaylist " + (sessionId == null) + " " + (userId == null));
            return;
        }
        Call<Playlist> call = api.addPlaylist(sessionId, userId, title, description);

        call.enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                Playlist item = response.body();

                if (item == null) {
                    logErrorBody("rspAddPlaylist", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalPlaylistsRsp"));
                } else {
                    List<Playlist> items = new ArrayList<>();

                    items.add(item);

                    playlistsCallback.onSuccess(1, items);
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable err) {
                Log.i(LOG_TAG, "errAddPlaylist: " + err);
                playlistsCallback.onError(err);
            }
        });
    }

    /**
     * Reports the updated playlist the same way addPlaylist does.
     */
    public void updatePlaylist(String playlistId, String title, String description, PlaylistsCallback playlistsCallback) {
        if (sessionId == null || playlistId == null) {
            Log.w(LOG_TAG, "updatePlaylist " + (sessionId == null) + " " + playlistId);
            return;
        }
        Call<Playlist> call = api.updatePlaylist(sessionId, playlistId, title, description);

        call.enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                Playlist item = response.body();

                if (item == null) {
                    logErrorBody("rspUpdatePlaylist: ", response.errorBody());
                    playlistsCallback.onError(new Throwable("failed to parse TidalPlaylistsRsp"));
                } else {
                    List<Playlist> items = new ArrayList<>();

                    items.add(item);

                    playlistsCallback.onSuccess(1, items);
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable err) {
                Log.i(LOG_TAG, "errUpdatePlaylist: " + err);
                playlistsCallback.onError(err);
            }
        });
    }

    /**
     * Any HTTP reply is reported through onSuccess with its code. No favorites or ETag refresh
     * follows.
     */
    public void deletePlaylist(String playlistId, ResultCallback resultCallback) {
        if (sessionId == null || playlistId == null) {
            Log.w(LOG_TAG, "delPlaylist " + (sessionId == null) + " " + playlistId);
            return;
        }
        Call<Void> call = api.delPlaylist(sessionId, playlistId);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (resultCallback != null) resultCallback.onSuccess(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errDelPlaylist: " + err);
                if (resultCallback != null) resultCallback.onError(err);
            }
        });
    }

    /**
     * Asynchronous login that stores nothing in this class. The session id, country code and user
     * id reach the caller only through onSuccess.
     */
    public void login(String username, String password, LoginCallback loginCallback) {
        Call<SessionInfo2> call = api.login(API_TOKEN, username, password);

        call.enqueue(new Callback<SessionInfo2>() {
            @Override
            public void onResponse(Call<SessionInfo2> call, Response<SessionInfo2> response) {
                SessionInfo2 sessionInfo = response.body();

                if (sessionInfo == null) {
                    logErrorBody("rspLogin", response.errorBody());
                    loginCallback.onError(new Throwable("failed to parse TidalLoginRsp"));
                } else {
                    if (loginCallback != null) loginCallback.onSuccess(sessionInfo.getSessionId(), sessionInfo.getCountryCode(), sessionInfo.getUserId());

                    Log.i(LOG_TAG, "login");
                }
            }

            @Override
            public void onFailure(Call<SessionInfo2> call, Throwable err) {
                Log.i(LOG_TAG, "errLogin: " + err);
                if (loginCallback != null) loginCallback.onError(err);
            }

        });
    }

    /**
     * Blocking read of at most one item from offset 0, made only to capture the playlist's ETag
     * before an edit. Any exception is logged and leaves etag unchanged.
     */
    public void syncSelectPlaylist(String playlistId) {
        if (playlistId == null || countryCode == null) {
            Log.w(LOG_TAG, "syncSelectPlaylist " + playlistId + " " + countryCode);
            return;
        }
        Call<FeedPage> call = api.getPlaylistItems(API_TOKEN, playlistId, countryCode, 0L, 1L);

        try {
            Response<FeedPage> response = call.execute();
            etag = response.headers().get("ETag");
            Log.i(LOG_TAG, "getPlaylistItemsRsp: etag " + etag);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    /**
     * Blocking login that, on success, stores the session fields and then starts the subscription
     * and favorites loads in the background. A reply without a body raises a NullPointerException
     * at the first getter. The catch block logs it, and the method returns null with the old
     * session fields untouched.
     */
    public SessionInfo2 syncLogin(String username, String password) {
        Call<SessionInfo2> call = api.login(API_TOKEN, username, password);
        SessionInfo2 sessionInfo = null;

        try {
            sessionInfo = call.execute().body();
            userId = sessionInfo.getUserId();
            sessionId = sessionInfo.getSessionId();
            countryCode = sessionInfo.getCountryCode();
            this.username = username;

            Log.i(LOG_TAG, "syncLogin");
            loadUserSubscription();
            loadFavIds();
        } catch (Exception err) {
            Log.w(LOG_TAG, "syncLogin " + err);
        }
        return sessionInfo;
    }

    /**
     * Clears the local session before the server call finishes, so later calls are refused at once
     * whatever the server replies. username is kept.
     */
    public synchronized void logout() {
        if (sessionId == null) {
            Log.i(LOG_TAG, "already logged out");
            return;
        }
        // The call is built before the fields are cleared, which captures the current sessionId
        // for the logout request.
        Call<String> call = api.logout(sessionId);

        loggedIn = false;
        userId = null;
        sessionId = null;
        countryCode = null;

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.i(LOG_TAG, "session logged out");
            }

            @Override
            public void onFailure(Call<String> call, Throwable err) {
                Log.i(LOG_TAG, "errLogout: " + err);
            }

        });
    }

    /**
     * Fire-and-forget: the outcome is only logged, and no callback is reported.
     */
    public synchronized void recoverPassword(String email) {
        if (email == null) {
            Log.w(LOG_TAG, "recoverpassword " + email );
            return;
        }

        Call<Void> call = api.recoverpassword(API_TOKEN, email);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.i(LOG_TAG, "recoverpassword rsp");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable err) {
                Log.i(LOG_TAG, "errLogout: " + err);
            }

        });
    }


    /**
     * Accessors over the static session fields; each can be null before login or after logout,
     * except username, which logout keeps.
     */
    public String getSessionId() { return sessionId; }

    public String getUserId() { return userId; }

    public String getUsername() { return username; }

    public String getCountryCode() { return countryCode; }

    /**
     * Used by the add, remove and edit calls. onSuccess carries the raw HTTP status and message
     * whether or not the status signals success.
     */
    public interface ResultCallback {
        void onSuccess(int code, String message);
        void onError(Throwable err);
    }

    /**
     * total is the size of the whole folder list, not the size of the page passed in folders.
     */
    public interface FolderCallback {
        void onSuccess(int total, List<Genre> folders);
        void onError(Throwable err);
    }

    public interface AlbumsCallback {
        void onSuccess(int total, List<Album> albums);
        void onError(Throwable err);
    }

    public interface TracksCallback {
        void onSuccess(int total, List<Track> tracks);
        void onError(Throwable err);
    }

    /**
     * Videos are modeled as Track2 items throughout this class.
     */
    public interface VideosCallback {
        void onSuccess(int total, List<Track2> videos);
        void onError(Throwable err);
    }

    public interface PlaylistsCallback {
        void onSuccess(int total, List<Playlist> playlists);
        void onError(Throwable err);
    }

    /**
     * Receives the mixed entities of a playlist, unwrapped from their feed items.
     */
    public interface ItemsCallback {
        void onSuccess(int total, List<BaseEntity> items);
        void onError(Throwable err);
    }

    public interface ArtistsCallback {
        void onSuccess(int total, List<Artist> artists);
        void onError(Throwable err);
    }

    public interface ReviewCallback {
        void onSuccess(String text);
        void onError(Throwable err);
    }

    public interface StringCallback {
        void onSuccess(String s);
        void onError(Throwable err);
    }

    /**
     * Delivers the three values the session fields need; login itself does not store them.
     */
    public interface LoginCallback {
        void onSuccess(String sessionId, String countryCode, String userId);
        void onError(Throwable err);
    }


    private String cleanDescription(String description) {
        // Drops closing [/wimpLink] tags, turns <br/> into a newline, then drops opening [wimpLink
        // ...] tags, keeping the linked text. For example, "See [wimpLink
        // id=1]X[/wimpLink]<br/>more" becomes "See X" followed by a newline and "more".
        return description.replaceAll("\\[\\/wimpLink\\]","").replaceAll("<br/>","\n").replaceAll("\\[wimpLink[^\\]]*\\]","");
    }

    /**
     * Pages an in-memory list, reporting its full size as total. For example, five folders with
     * offset 3 and count 10 yield the items at 3 and 4 with a total of 5. An offset at or past the
     * end, or a count of 0, yields an empty page with the same total. A null callback is skipped.
     */
    private void paginateFolder(ArrayList<Genre> folders, long offset, long count, FolderCallback folderCallback) {
        List<Genre> items = new ArrayList<>();
        long total = folders.size();
        long index = 0;

        while (index < count && offset < total) {
            items.add(folders.get((int) offset));
            index++;
            offset++;
        }

        if (folderCallback != null) folderCallback.onSuccess((int) total, items);
    }

    /**
     * May block on syncSubscription when loggedIn is false, so callers on the main thread would
     * hit network I/O there.
     */
    private String getSubscriptionStatus() {
        if (! loggedIn) {
            syncSubscription();
        }
        return subscriptionStatus;
    }

    /**
     * Background refresh of the favorite ID cache. A failure or an empty body keeps the previous
     * snapshot, so the isFavorite* methods keep answering from older data.
     */
    private void loadFavIds() {
        if (sessionId == null || userId == null) {
            Log.w(LOG_TAG, "loadFavIds " + (sessionId == null) + " " + (userId == null));
            return;
        }
        Call<FavoriteIds> call = api.getFavIds(sessionId, userId);

        call.enqueue(new Callback<FavoriteIds>() {
            @Override
            public void onResponse(Call<FavoriteIds> call, Response<FavoriteIds> response) {
                FavoriteIds ids = response.body();

                if (ids == null) {
                    Log.w(LOG_TAG, "rspGetFavIds: " + response.errorBody());
                } else {
                    favoriteIds = ids;
                }
            }

            @Override
            public void onFailure(Call<FavoriteIds> call, Throwable err) {
                Log.i(LOG_TAG, "errGetFavIds: " + err);
            }

        });
    }

    /**
     * Expects a non-null parentId made of the genres prefix followed by a genre path. For example,
     * the prefix plus "/pop" looks up the genre whose path is "pop". That genre's has-flags are
     * expanded into up to four type folders, which are then paged. An id of the prefix length or
     * shorter, or a genre path not in genreFolders, reports an invalid-parentId error.
     */
    private void loadGenreFolder(String parentId, long offset, long count, FolderCallback folderCallback) {
        boolean found = false;

        // parentId is "tidal/genres/<genre path>"
        if (parentId.length() > GENRES_FOLDER.length() + 1)
        {
            // The skipped character is the separator after the prefix; the rest must match a
            // fetched Genre path exactly.
            String folderName = parentId.substring(GENRES_FOLDER.length() + 1);
            ArrayList<Genre> items = new ArrayList<>();

            for (Genre genre : genreFolders) {
                if (genre.getPath().equals(folderName)) {
                    // These subfolders carry only the bare type name as their path, not a full id,
                    // and only the types the genre sets appear.
                    if (genre.getHasAlbums()) items.add(newFolder(ALBUMS_TYPE, "Albums"));
                    if (genre.getHasTracks()) items.add(newFolder(TRACKS_TYPE, "Tracks"));
                    if (genre.getHasPlaylists()) items.add(newFolder(PLAYLISTS_TYPE, "Playlists"));
                    if (genre.getHasVideos()) items.add(newFolder(VIDEOS_TYPE, "Videos"));
                    paginateFolder(items, offset, count, folderCallback);
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            Log.i(LOG_TAG, "errGetGenre: " + parentId);
            folderCallback.onError(new Throwable("Invalid parentId " + parentId));
        }
    }

    /**
     * Maps each of the four new-type ids to its list. Any other id is reported through onError,
     * including ids that match only by prefix.
     */
    private void loadNewFolder(String parentId, long offset, long count, FolderCallback folderCallback) {
        if (NEW_ALBUMS_FOLDER.equals(parentId)) {
            paginateFolder(newAlbums, offset, count, folderCallback);
        } else if (NEW_TRACKS_FOLDER.equals(parentId)) {
            paginateFolder(newTracks, offset, count, folderCallback);
        } else if (NEW_PLAYLISTS_FOLDER.equals(parentId)) {
            paginateFolder(newPlaylists, offset, count, folderCallback);
        } else if (NEW_VIDEOS_FOLDER.equals(parentId)) {
            paginateFolder(newVideos, offset, count, folderCallback);
        } else {
            Log.i(LOG_TAG, "errGetNew: " + parentId);
            folderCallback.onError(new Throwable("Invalid parentId " + parentId));
        }
    }


    /**
     * Appends the fixed menu entries to the static lists. Root entries use single path segments
     * that match the segments in NEW_FOLDER, RISING_FOLDER, MOODS_FOLDER, GENRES_FOLDER and
     * MY_FOLDER, and the moods entry is shown under the label "Playlists".
     */
    private void initFolders() {
        newFolders.add(newFolder(ALBUMS_TYPE, "Albums"));
        newFolders.add(newFolder(TRACKS_TYPE, "Tracks"));
        newFolders.add(newFolder(PLAYLISTS_TYPE, "Playlists"));
        newFolders.add(newFolder(VIDEOS_TYPE, "Videos"));

        risingFolders.add(newFolder(ALBUMS_TYPE, "Albums"));
        risingFolders.add(newFolder(TRACKS_TYPE, "Tracks"));

        searchFolders.add(newFolder(ARTISTS_TYPE, "Artists"));
        searchFolders.add(newFolder(ALBUMS_TYPE, "Albums"));
        searchFolders.add(newFolder(TRACKS_TYPE, "Tracks"));
        searchFolders.add(newFolder(PLAYLISTS_TYPE, "Playlists"));
        searchFolders.add(newFolder(VIDEOS_TYPE, "Videos"));

        rootFolders.add(newFolder("new", "What's New"));
        rootFolders.add(newFolder("rising", "Rising"));
        rootFolders.add(newFolder("moods", "Playlists"));
        rootFolders.add(newFolder("genres", "Genres"));
        rootFolders.add(newFolder("my", "My Music"));
    }


    private Genre newFolder(String path, String name) {
        // Creates a navigation-only folder with all has-flags false and no image.
        return buildFolder(path, name, false, false, false, false, null);
    }

    private Genre buildFolder(String path, String name, boolean hasAlbums, boolean hasTracks, boolean hasPlaylists, boolean hasVideos, String images) {
        Genre folder = new Genre();
        folder.setPath(path);
        folder.setName(name);
        folder.setHasAlbums(hasAlbums);
        folder.setHasTracks(hasTracks);
        folder.setHasPlaylists(hasPlaylists);
        folder.setHasVideos(hasVideos);
        folder.setImage(images);
        return folder;
    }

    /**
     * tidalUserUrl is expected to hold a serialized SessionInfo2, in the form serializeSession
     * writes. When parsing or reading it throws, the raw string is kept as countryCode with an
     * empty userId, and loadSession then fetches the real user id and country in the background.
     * The static fields are written through this, so the values are shared by every instance.
     */
    public void setSessionParams(String sessionId, String tidalUserUrl, String username) {
        this.sessionId = sessionId;
        try {
            SessionInfo2 tidalSession = parseSession(tidalUserUrl);
            this.countryCode = tidalSession.getCountryCode();
            this.userId = tidalSession.getUserId();
            this.username = username;
        } catch (Exception err) {
            this.countryCode = tidalUserUrl;
            this.userId = "";
            this.username = username;
            // In this path the subscription and favorites loads are deferred until loadSession's
            // response supplies the real userId.
            loadSession(sessionId);
            return;
        }
        Log.i(LOG_TAG, "setSessionParams");
        loadUserSubscription();
        loadFavIds();
    }

    /**
     * Replaces userId and countryCode with the server's values for the session, then loads the
     * subscription and favorite IDs. A failure is only logged and leaves the provisional values
     * from setSessionParams in place.
     */
    private void loadSession(String sessionId) {
        Call<SessionInfo> call = api.getSessions(sessionId);

        call.enqueue(new Callback<SessionInfo>() {
            @Override
            public void onResponse(Call<SessionInfo> call, Response<SessionInfo> response) {
                SessionInfo sessionInfo = response.body();

                if (sessionInfo != null) {
                    userId = sessionInfo.getUserId();
                    countryCode = sessionInfo.getCountryCode();
                    loadUserSubscription();
                    loadFavIds();
                }
            }

            @Override
            public void onFailure(Call<SessionInfo> call, Throwable err) {
                Log.i(LOG_TAG, "errParams: " + err);
            }

        });
    }

    /**
     * Background version of syncSubscription. A missing body is routed into this callback's own
     * onFailure, which only logs, so loggedIn stays false and later quality lookups retry
     * synchronously.
     */
    private void loadUserSubscription() {
        if (sessionId == null || userId == null) {
            Log.w(LOG_TAG, "getUserSubscription " + (sessionId == null) + " " + (userId == null));
            return;
        }
        Call<UserSubscription> call = api.getSubscription(sessionId, userId);

        call.enqueue(new Callback<UserSubscription>() {
            @Override
            public void onResponse(Call<UserSubscription> call, Response<UserSubscription> response) {
                UserSubscription rsp = response.body();

                if (rsp == null) {
                    logErrorBody("rspUser", response.errorBody());
                    onFailure(call, new Throwable("failed to parse TidalUserRsp"));
                } else {
                    applySubscription(rsp);
                }
            }

            @Override
            public void onFailure(Call<UserSubscription> call, Throwable err) {
                Log.i(LOG_TAG, "errUser: " + err);
            }

        });
    }

    /**
     * Blocking subscription lookup used by the lazy getters. Errors and missing bodies are logged
     * and leave loggedIn false, so the next getter call tries again.
     */
    private void syncSubscription() {
        if (sessionId == null || userId == null) {
            Log.w(LOG_TAG, "syncGetUserSubscription " + (sessionId == null) + " " + (userId == null));
            return;
        }
        Call<UserSubscription> call = api.getSubscription(sessionId, userId);

        try {
            Response<UserSubscription> response = call.execute();
            UserSubscription rsp = response.body();

            if (rsp == null) {
                logErrorBody("rspUser", response.errorBody());
            } else {
                applySubscription(rsp);
            }
        } catch (Exception err) {
            Log.w(LOG_TAG, err);
        }
    }

    private void applySubscription(UserSubscription subscription) {
        // Both values come from the same response, and loggedIn is set only here, so later quality
        // and status getters stop making blocking requests.
        subscriptionStatus = subscription.getStatus();
        highestSoundQuality = subscription.getHighestSoundQuality();
        loggedIn = true;
        Log.i(LOG_TAG, "subscriptionStatus: " + subscriptionStatus + " highestSoundQuality: " + highestSoundQuality);
    }

    private String getHighestSoundQuality() {
        if (! loggedIn) {
            syncSubscription();
        }
        return highestSoundQuality;
    }

    /**
     * Blocking lookup that requests the capped quality and returns the first URL the service
     * lists. A missing session, an error reply, an empty URL list or any exception gives null.
     */
    private String fetchTrackStreamUrl(String tidalTrackId) {
        if (sessionId != null) {
            String audioQuality = resolveAudioQuality(getHighestSoundQuality());

            Log.i(LOG_TAG, "looking up " + audioQuality + " streamurl for track " + tidalTrackId);

            Call<StreamInfo> call = api.getTrackStreamurl(sessionId, tidalTrackId, audioQuality);

            try {
                Response<StreamInfo> response = call.execute();
                StreamInfo streamInfo = response.body();

                if (streamInfo == null) {
                    Log.w(LOG_TAG, "rspGetTrackStreamurl: " + response.errorBody());
                } else {
                    List<String> streamingUrls = streamInfo.getUrls();
                    if (streamingUrls != null && ! streamingUrls.isEmpty()) {
                        return streamingUrls.get(0);
                    }
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
        return null;
    }

    private String fetchVideoStreamUrl(String tidalVideoId) {
        String streamUrl = null;

        if (sessionId != null) {
            Log.i(LOG_TAG, "looking up streamurl for video " + tidalVideoId);
            Call<StreamUrl> call = api.getVideoStreamurl(sessionId, tidalVideoId, "HIGH");

            try {
                Response<StreamUrl> response = call.execute();
                StreamUrl videoStreamUrl = response.body();

                if (videoStreamUrl == null) {
                    Log.w(LOG_TAG, "rspGetVideoStreamurl: " + response.errorBody());
                } else {
                    String m3u8Url = videoStreamUrl.getUrl();
                    // falls back to the playlist URL if parsing fails
                    streamUrl = m3u8Url;
                    // The HLS playlist is parsed here to pick the variant matching the configured
                    // videoResolution; if no variant matches, the playlist URL itself is returned.
                    TidalVideoM3U8Parser parser = new TidalVideoM3U8Parser();
                    parser.parse(m3u8Url);
                    String resolutionUrl = parser.getUrlByResolution(videoResolution);

                    streamUrl = (resolutionUrl != null) ? resolutionUrl : m3u8Url;
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
        return streamUrl;
    }

    // LOSSLESS is capped to HIGH when the subscription only allows HIGH
    private String resolveAudioQuality(String highestSoundQuality) {
        String audioQuality = getAudioQuality();
        // For example, a LOSSLESS setting with a HIGH subscription returns HIGH. A LOSSLESS
        // setting with a LOSSLESS or still-unknown (null) subscription keeps LOSSLESS. A LOW or
        // HIGH setting is returned as it is.
        if (! QUALITY_LOSSLESS.equals(audioQuality) || ! QUALITY_HIGH.equals(highestSoundQuality)) {
            return audioQuality;
        }
        return highestSoundQuality;
    }

    public SessionInfo2 parseSession(String tidalUserUrl) {
        // Inverse of serializeSession; setSessionParams relies on this throwing for input that is
        // not a SessionInfo2 object, to fall back to treating the string as a country code.
        return gson.fromJson(tidalUserUrl, SessionInfo2.class);
    }

    public String serializeSession(SessionInfo2 tidalSession) {
        // Produces the JSON form that parseSession and setSessionParams read back.
        return gson.toJson(tidalSession);
    }

    private void logErrorBody(String method, ResponseBody errorBody) {
        try {
            // Reading the body with string() consumes it, so it cannot be read again afterwards. A
            // null error body or JSON that does not decode to ApiError lands in the catch block,
            // which logs the exception instead.
            ApiError error = gson.fromJson(errorBody.string(), ApiError.class);
            Log.w(LOG_TAG, method + ": status " + error.getStatus() + ", subStatus " + error.getSubStatus() + ", userMessage " + error.getUserMessage());
        } catch (Exception err) {
            Log.w(LOG_TAG, method + ": " + err);
        }
    }

}
