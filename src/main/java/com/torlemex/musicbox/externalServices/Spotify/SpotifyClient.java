/*
 * Wraps the Spotify Web API behind one shared client that keeps the login token, the user's id,
 * display name and country, and the chosen playback bitrate in static fields. Most network methods
 * build a parameter map, enqueue a Retrofit call on the service from SpotifyApi, and in onResponse
 * either turn the parsed body into a plain list plus a total for the caller's callback, or log the
 * error body and call onError. Login goes through SpotifyAuthManager, whose success callback
 * stores the token, loads the profile synchronously and drops the token when the profile is not
 * premium. The constructor creates the auth manager and service, so getInstance must run before
 * other calls. initialize(Activity) must run before saveUserInfo or logout(true), because both
 * write to the shared preferences it opens.
 */
package com.torlemex.musicbox.externalServices.Spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlemex.musicbox.externalServices.Spotify.data.Album;
import com.torlemex.musicbox.externalServices.Spotify.data.Album2;
import com.torlemex.musicbox.externalServices.Spotify.data.Artist;
import com.torlemex.musicbox.externalServices.Spotify.data.ArtistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.Paging;
import com.torlemex.musicbox.externalServices.Spotify.data.CreatedPlaylist;
import com.torlemex.musicbox.externalServices.Spotify.data.Playlist;
import com.torlemex.musicbox.externalServices.Spotify.data.PlaylistItem;
import com.torlemex.musicbox.externalServices.Spotify.data.PlaylistTrackItem;
import com.torlemex.musicbox.externalServices.Spotify.data.PlaylistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.FollowedArtistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.PrivateUser;
import com.torlemex.musicbox.externalServices.Spotify.data.SearchAlbumsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.SearchArtistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.SearchTracksResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.SavedAlbumItem;
import com.torlemex.musicbox.externalServices.Spotify.data.SavedTrackItem;
import com.torlemex.musicbox.externalServices.Spotify.data.SimpleTrack;
import com.torlemex.musicbox.externalServices.Spotify.data.CategoriesResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.CategoryInfo;
import com.torlemex.musicbox.externalServices.Spotify.data.PlaylistSnapshot;
import com.torlemex.musicbox.externalServices.Spotify.data.Device;
import com.torlemex.musicbox.externalServices.Spotify.data.DevicesResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.ErrorResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.FeaturedPlaylistsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.Image;
import com.torlemex.musicbox.externalServices.Spotify.data.AlbumsResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.TopTracksResponse;
import com.torlemex.musicbox.externalServices.Spotify.data.Track;
import com.torlemex.musicbox.externalServices.Spotify.data.TrackList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.spotify.sdk.android.player.PlaybackBitrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Most state is static, so every instance and every callback reads the same login, user and
 * bitrate values; callers normally reach the object through getInstance.
 */
public class SpotifyClient {

    private static final String LOG_TAG = "SpotifyAB";

    /**
     * Provider label that callers can show or compare against; nothing in this class reads it.
     */
    public static final String PROVIDER_NAME = "Spotify";

    // Browse path
    public static final String SCHEME = "spotify";
    /**
     * Each browse path is the scheme, a slash and one segment, so NEW_RELEASES_PATH is
     * "spotify/new" and MY_PATH is "spotify/my".
     */
    public static final String NEW_RELEASES_PATH = SCHEME + "/new";
    public static final String FEATURED_PATH = SCHEME + "/featured";
    public static final String CATEGORIES_PATH = SCHEME + "/categories";
    public static final String MY_PATH = SCHEME + "/my";
    public static final String SEARCH_PATH = SCHEME + "/search";

    // Search facet
    public static final String ALBUMS_TYPE = "albums";
    /**
     * Facet names serve as the last path segment below and as the ids of the search tabs built in
     * initBrowseTabs.
     */
    public static final String ARTISTS_TYPE = "artists";
    public static final String TRACKS_TYPE = "tracks";
    public static final String PLAYLISTS_TYPE = "playlists";

    /**
     * Library paths join MY_PATH and a facet, so MY_PLAYLISTS_PATH is "spotify/my/playlists".
     */
    public static final String MY_PLAYLISTS_PATH = MY_PATH + "/" + PLAYLISTS_TYPE;
    public static final String MY_ALBUMS_PATH = MY_PATH + "/" + ALBUMS_TYPE;
    public static final String MY_ARTISTS_PATH = MY_PATH + "/" + ARTISTS_TYPE;
    public static final String MY_TRACKS_PATH = MY_PATH + "/" + TRACKS_TYPE;

    /**
     * Search paths join SEARCH_PATH and a facet, so SEARCH_TRACKS_PATH is "spotify/search/tracks".
     */
    public static final String SEARCH_PLAYLISTS_PATH = SEARCH_PATH + "/" + PLAYLISTS_TYPE;
    public static final String SEARCH_ALBUMS_PATH = SEARCH_PATH + "/" + ALBUMS_TYPE;
    public static final String SEARCH_ARTISTS_PATH = SEARCH_PATH + "/" + ARTISTS_TYPE;
    public static final String SEARCH_TRACKS_PATH = SEARCH_PATH + "/" + TRACKS_TYPE;

    /**
     * Prefix that turns a bare track id into a track URI; trackUriOf, getTrackUri and joinUris all
     * prepend it.
     */
    private static final String TRACK_URI_PREFIX = "spotify:track:";

    /**
     * Preferences key for the user id: initialize reads it, saveUserInfo writes it, and
     * logout(true) removes it.
     */
    private static String USER_ID_KEY = "userId";
    /**
     * Singleton created lazily by getInstance; the auth success callback inside the constructor
     * also goes through getInstance to fetch the profile.
     */
    private static SpotifyClient instance;
    /**
     * Set only in the constructor; getService dereferences it, so it is null until a SpotifyClient
     * has been built.
     */
    private static SpotifyApi serviceProvider;
    /**
     * Also set only in the constructor; login, logout, token access and activity results all
     * delegate to it.
     */
    private static SpotifyAuthManager authManager;
    /**
     * Country sent as the "country" or "market" parameter; starts as "GB", is replaced when a
     * profile carries a country, and logout puts "GB" back.
     */
    private static String countryCode = "GB";
    /**
     * Null until initialize opens the preferences file, so saveUserInfo and logout(true) depend on
     * initialize having run.
     */
    private static SharedPreferences prefs;
    /**
     * Restored from preferences in initialize, overwritten by saveUserInfo and cleared by logout;
     * createPlaylist, renamePlaylist and isFollowingPlaylist send it to the server.
     */
    private static String userId;
    /**
     * Filled by saveUserInfo, which falls back to the user id when the profile has no display
     * name.
     */
    private static String displayName;

    /**
     * Normal until setAudioQuality runs.
     */
    private static PlaybackBitrate audioBitrate = PlaybackBitrate.BITRATE_NORMAL;

    /**
     * Non-static inner class, so each Category holds a reference to the SpotifyClient that made it
     * and can only be created from instance code.
     */
    public class Category extends CategoryInfo {
        /**
         * Used for the fixed local tabs; only id and name are set, and href and icons keep
         * whatever CategoryInfo gives them by default.
         */
        Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
        /**
         * Copies the server category field by field so callers get the same Category type as the
         * local tabs; the icons list is shared with the source, not copied.
         */
        Category(CategoryInfo categoryInfo) {
            this.id = categoryInfo.id;
            this.href = categoryInfo.href;
            this.name = categoryInfo.name;
            this.icons = categoryInfo.icons;
        }
    }

    /**
     * Fixed tab lists filled by initBrowseTabs and paged in memory by deliverPage; no network call
     * is involved.
     */
    private static ArrayList<Category> browseCategories = new ArrayList<Category>();
    private static ArrayList<Category> searchTabs = new ArrayList<Category>();

    /**
     * Listener of the most recent login call; the auth manager's callback forwards to it, so a
     * later login replaces an earlier caller's listener.
     */
    private static AuthListener authListener = null;

    /**
     * On success the token can be null, which the constructor's callback reports when the account
     * is not premium.
     */
    public interface AuthListener {
        void onSuccess(String token);

        void onError(Throwable error);
    }

    /**
     * Receives one page of categories and the total count across all pages.
     */
    public interface CategoriesCallback {
        void onSuccess(int total, List<Category> categories);

        void onError(Throwable error);
    }

    /**
     * Status carries "yes"/"no" for the contains and following checks, a playlist snapshot id for
     * playlist edits, or "" for plain writes; every shown caller passes 0 as total.
     */
    public interface ResultCallback {
        void onSuccess(int total, String status);

        void onError(Throwable error);
    }

    /**
     * Receives one page of playlists and the server's total across all pages.
     */
    public interface PlaylistsCallback {
        void onSuccess(int total, List<Playlist> playlists);

        void onError(Throwable error);
    }

    /**
     * Elements are typed as SimpleTrack, but album tracks and top tracks arrive as full Track
     * objects that callers can downcast.
     */
    public interface TracksCallback {
        void onSuccess(int total, List<SimpleTrack> tracks);

        void onError(Throwable error);
    }

    /**
     * Receives one page of albums and the server's total across all pages.
     */
    public interface AlbumsCallback {
        void onSuccess(int total, List<Album2> albums);

        void onError(Throwable error);
    }

    /**
     * Total is the server's page total, except for related artists where it is the size of the
     * returned list.
     */
    public interface ArtistsCallback {
        void onSuccess(int total, List<Artist> artists);

        void onError(Throwable error);
    }

    /**
     * No total here; the device list from the response is handed over as it is.
     */
    public interface DevicesCallback {
        void onSuccess(List<Device> devices);

        void onError(Throwable error);
    }

    /**
     * The loop returns on its first pass, so the result is the URL of the first image; a null or
     * empty list falls through to null.
     */
    public static String firstImageUrl(List<Image> images) {
        if (images != null) {
            for (Image e : images) {
                return e.url;
            }
        }
        return null;
    }

    /**
     * Maps 0 to low, 1 to normal and 2 to high; the default label sits with case 1, so any other
     * value such as 5 or -1 selects normal.
     */
    public static void setAudioQuality(int quality) {
        switch (quality) {
            default:
            case 1:
                audioBitrate = PlaybackBitrate.BITRATE_NORMAL;
                break;
            case 0:
                audioBitrate = PlaybackBitrate.BITRATE_LOW;
                break;
            case 2:
                audioBitrate = PlaybackBitrate.BITRATE_HIGH;
                break;
        }
        Log.i(LOG_TAG, "selected audio quality " + audioBitrate);
    }

    public static PlaybackBitrate getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * Numeric rate for the current level: after setAudioQuality(0) it returns 96000, after
     * setAudioQuality(2) it returns 320000, and normal or any unmatched level gives 160000.
     */
    public static int getBitrateValue() {
        int bt;

        switch (audioBitrate) {
            case BITRATE_LOW:
                bt = 96000;
                break;
            case BITRATE_HIGH:
                bt = 320000;
                break;
            case BITRATE_NORMAL:
            default:
                bt = 160000;
                break;
        }
        return bt;
    }

    /**
     * Creates the shared client on first use, which runs the constructor and so sets up the auth
     * manager, service and tabs; later calls return the same object.
     */
    public static SpotifyClient getInstance() {

        if (instance == null) {
            instance = new SpotifyClient();
        }
        return instance;
    }

    /**
     * Asks the provider for the service on every request rather than caching it here.
     */
    private SpotifyService getService() {

        return serviceProvider.getService();
    }

    /**
     * Builds a local tab from an id and a display name, with no icon.
     */
    private Category createCategory(String id, String name) {
        return createCategoryEntry(id, name, null);
    }

    private Category createCategoryEntry(String id, String name, String icon) {
        return new Category(id, name);
    }

    /**
     * Builds a comma-separated list of track URIs; ["a", "b"] becomes
     * "spotify:track:a,spotify:track:b" and an empty list gives "". A comma is added only once n
     * is non-empty, which holds after the first entry because the prefix is never empty.
     */
    private String joinUris(List<String> uris) {
        String n = "";
        for (String uri : uris) {
            if (!n.isEmpty()) {
                n += ",";
            }
            n += trackUriOf(uri);
        }
        return n;
    }

    /**
     * Prepends the track prefix, so "abc" becomes "spotify:track:abc"; the result matches
     * trackUriOf.
     */
    public static String getTrackUri(String mid) {
        return TRACK_URI_PREFIX + mid;
    }

    public static String trackUriOf(String mid) {
        return TRACK_URI_PREFIX + mid;
    }

    /**
     * Called from the constructor; list order is the order callers receive tabs in.
     */
    private void initBrowseTabs() {

        // Search tab ids are the facet constants, so a selected tab id can be appended to
        // SEARCH_PATH directly.
        searchTabs.add(createCategory(ARTISTS_TYPE, "Artists"));
        searchTabs.add(createCategory(ALBUMS_TYPE, "Albums"));
        searchTabs.add(createCategory(TRACKS_TYPE, "Tracks"));
        searchTabs.add(createCategory(PLAYLISTS_TYPE, "Playlists"));

        // Browse ids match the path segments of NEW_RELEASES_PATH, FEATURED_PATH, CATEGORIES_PATH
        // and MY_PATH.
        browseCategories.add(createCategory("new", "New Releases"));
        browseCategories.add(createCategory("featured", "Featured"));
        browseCategories.add(createCategory("categories", "Categories"));
        browseCategories.add(createCategory("my", "My Music"));
    }

    /**
     * Copies up to limit entries starting at offset and reports the full list size as total. With
     * four entries, offset 2 and limit 5, it copies entries 2 and 3 and reports total 4; with
     * offset 4 or more the page is empty but total is still 4. The callback runs before this
     * method returns, unlike the network methods.
     */
    private void deliverPage(ArrayList<Category> cat, long offset, long limit, CategoriesCallback callBack) {

        ArrayList<Category> page = new ArrayList<Category>();

        long tot = cat.size();
        Category c;
        // Both counters advance together: i caps the page at limit while the local copy of offset
        // walks the list and stops at its end.
        for (int i = 0; (i < limit) && (offset < tot); ++offset, ++i) {
            c = cat.get((int)offset);
            page.add(c);
        }
        // A null callback is tolerated here, so a caller can page without listening.
        if (callBack != null) {
            callBack.onSuccess((int) tot, page);
        }
    }

    /**
     * Pages the four search tabs synchronously.
     */
    public void getSearchTabs(long offset, long limit, CategoriesCallback callback) {

        deliverPage(searchTabs, offset, limit, callback);
    }

    /**
     * Pages the four browse categories synchronously.
     */
    public void getBrowseCategories(long offset, long limit, CategoriesCallback callback) {

        deliverPage(browseCategories, offset, limit, callback);
    }

    /**
     * Parses the error JSON into ErrorResponse and logs its status and message. Reading the body
     * consumes it, so it cannot be read again afterwards. A null body, a non-JSON body or a
     * missing error field raises an exception inside the try, which is caught and logged instead.
     */
    private void logErrorBody(String txt, ResponseBody errorBody) {

        try {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();

            ErrorResponse error = gson.fromJson(errorBody.string(), ErrorResponse.class);
            Log.w(LOG_TAG, txt + ": status: "+error.error.status+", message: "+error.error.message);
        } catch (Exception ex) {
            Log.w(LOG_TAG, txt + ": "+ex);
        }
    }

    /**
     * Copies the profile into the static fields and persists the id asynchronously with apply. The
     * country is replaced only when the profile has one, so a missing country keeps the earlier
     * value. Needs prefs from initialize.
     */
    private void saveUserInfo(PrivateUser user) {

        displayName = user.display_name;
        userId = user.id;

        String country = user.country;
        if (country != null) {
            countryCode = country;
        }
        Log.i(LOG_TAG, "saveUserInfo");
        prefs.edit().putString(USER_ID_KEY, userId).apply();

        // Ensures the display name is the id whenever the profile has no display name, so
        // getDisplayName returns null only when the id is null too.
        if (displayName == null) {
            displayName = userId;
        }
    }

    /**
     * Fire-and-forget profile load with no caller callback: success updates the static user fields
     * through saveUserInfo, and every failure path ends in a log line only.
     */
    public void fetchCurrentUser() {

        getService().getMe().enqueue(new Callback<PrivateUser>() {
            @Override
            public void onResponse(Call<PrivateUser> call, Response<PrivateUser> response) {
                PrivateUser user = response.body();
                if (user == null) {
                    logErrorBody("rspUser", response.errorBody());
                    // Sends a missing body down the same path as a transport failure, which here
                    // just logs.
                    onFailure(call, new Throwable("failed to parse UserRsp"));
                } else {
                    saveUserInfo(user);
                }
            }

            @Override
            public void onFailure(Call<PrivateUser> call, Throwable t) {
                Log.i(LOG_TAG, "errUser: " + t);
            }
        });
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Stores the listener first so the auth manager's callback can reach it later. Unless force is
     * set, an existing token is reported at once, before this method returns, and the auth manager
     * is not called. Otherwise the auth manager starts its login, and the result arrives later
     * through the callback set up in the constructor.
     */
    public void login(boolean force, AuthListener listener) {

        authListener = listener;

        if (!force && getAccessToken() != null) {

            if (listener != null) {
                listener.onSuccess(getAccessToken());
            }
        } else {

            authManager.login(force);
        }
    }

    /**
     * Clears the in-memory user, restores the default country and drops the token. With forget
     * false the stored id stays in preferences, so the next initialize restores it.
     */
    public void logout(boolean forget) {

        userId = null;
        displayName = null;
        countryCode = "GB";
        setToken(null);

        if (forget) {
            prefs.edit().remove(USER_ID_KEY).apply();
        }

        Log.i(LOG_TAG, "logout");
    }

    /**
     * Passes the activity result to the auth manager and returns its answer, which tells the
     * caller whether the result belonged to the login flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        return authManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Token storage lives in the auth manager; a null token clears it.
     */
    public void setToken(String token) {

        authManager.setAccessToken(token);
    }

    public String getAccessToken() {

        return authManager.getAccessToken();
    }

    /**
     * Either the default "GB" or the country from the last saved profile.
     */
    public String getCountry() {

        return countryCode;
    }

    /**
     * Creates the auth manager and registers its callback before any login can run, hands the auth
     * manager to SpotifyApi, then fills the tab lists.
     */
    public SpotifyClient() {

        authManager = new SpotifyAuthManager();
        authManager.setCallback(new AuthListener() {
            @Override
            public void onSuccess(String token) {
                // The token is stored before the profile request, so getAccessToken already
                // returns it while that request runs.
                setToken(token);

                // only premium accounts keep the token
                PrivateUser u = getInstance().getUserProfileSync();
                // getUserProfileSync blocks the thread running this callback. A null profile
                // leaves the token in place and saves nothing; a non-premium profile clears the
                // stored token and sets the local token to null, so the listener receives null.
                if (u != null) {
                    if ("premium".equals(u.product)) {
                        saveUserInfo(u);
                    } else {
                        setToken(null);
                        token = null;
                    }
                }
                // Success is reported even when the token was just cleared; the listener has to
                // check for null.
                if (authListener != null) {
                    authListener.onSuccess(token);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (authListener != null) {
                    authListener.onError(error);
                }
            }
        });

        serviceProvider = new SpotifyApi(authManager);
        initBrowseTabs();
    }

    /**
     * Gives the auth manager its activity, opens the private "SpotifyAuth" preferences file, and
     * restores the user id saved by an earlier session, or null if none.
     */
    public void initialize(Activity activity) {
        authManager.setActivity(activity);

        prefs = activity.getSharedPreferences("SpotifyAuth", Context.MODE_PRIVATE);
        userId = prefs.getString(USER_ID_KEY, null);
    }

    /**
     * Sends offset, limit and the current country, then copies albums.items into a new list and
     * reports albums.total as the overall count.
     */
    public void getNewReleases(long offset, long limit, AlbumsCallback callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("country", countryCode);

        getService().getNewReleases(params).enqueue(new Callback<AlbumsResponse>() {
            @Override
            public void onResponse(Call<AlbumsResponse> call, Response<AlbumsResponse> response) {
                AlbumsResponse rsp = response.body();
                if (rsp == null) {
                    // Here the error body is logged as an object string, not parsed through
                    // logErrorBody as most other methods do.
                    Log.w(LOG_TAG, "rspNewAlbums: " + response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyNewReleasesRsp"));
                } else {
                    ArrayList<Album2> alb = new ArrayList<>();
                    for (Album2 a : rsp.albums.items) {
                        alb.add(a);
                    }
                    callback.onSuccess(rsp.albums.total, alb);
                }
            }

            @Override
            public void onFailure(Call<AlbumsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetAlbums: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Same paging and country parameters as new releases; each PlaylistItem is added to the list
     * as a Playlist.
     */
    public void getFeaturedPlaylists(long offset, long limit, PlaylistsCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("country", countryCode);

        getService().getFeaturedPlaylists(params).enqueue(new Callback<FeaturedPlaylistsResponse>() {
            @Override
            public void onResponse(Call<FeaturedPlaylistsResponse> call, Response<FeaturedPlaylistsResponse> response) {
                FeaturedPlaylistsResponse rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetPlaylists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyPlaylistRsp"));
                } else {
                    ArrayList<Playlist> playlists = new ArrayList<Playlist>();
                    for (PlaylistItem k : rsp.playlists.items) {
                        playlists.add(k);
                    }
                    callback.onSuccess(rsp.playlists.total, playlists);
                }
            }

            @Override
            public void onFailure(Call<FeaturedPlaylistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetPlaylists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * The category id goes into the request path, and paging and country go into the query map;
     * results are unwrapped from the nested playlists page.
     */
    public void getCategoryPlaylists(String category, long offset, long limit, PlaylistsCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("country", countryCode);

        getService().getPlaylistsForCategory(category, params).enqueue(new Callback<PlaylistsResponse>() {
            @Override
            public void onResponse(Call<PlaylistsResponse> call, Response<PlaylistsResponse> response) {
                PlaylistsResponse rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetPlaylists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyPlaylistRsp"));
                } else {
                    ArrayList<Playlist> playlists = new ArrayList<Playlist>();
                    for (PlaylistItem k : rsp.playlists.items) {
                        playlists.add(k);
                    }
                    callback.onSuccess(rsp.playlists.total, playlists);
                }
            }

            @Override
            public void onFailure(Call<PlaylistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetPlaylists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Each CategoryInfo from the server is wrapped through the copy constructor, so this page has
     * the same Category type as the local browse tabs.
     */
    public void getCategories(long offset, long limit, CategoriesCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("country", countryCode);

        getService().getCategories(params)
            .enqueue(new Callback<CategoriesResponse>() {
                @Override
                public void onResponse(Call<CategoriesResponse> call, Response<CategoriesResponse> response) {
                    CategoriesResponse rsp = response.body();
                    if (rsp == null) {
                        logErrorBody("rspGetcategories", response.errorBody());
                        callback.onError(new Throwable("failed to parse categoriesRsp"));
                    } else {
                        ArrayList<Category> categories = new ArrayList<Category>();
                        for (CategoryInfo p : rsp.categories.items) {
                            Category c = new Category(p);
                            categories.add(c);
                        }
                        callback.onSuccess(rsp.categories.total, categories);
                    }
                }

                @Override
                public void onFailure(Call<CategoriesResponse> call, Throwable t) {
                    Log.i(LOG_TAG, "errGetCategories: " + t);
                    callback.onError(t);
                }
            });
    }

    /**
     * Loads the whole album with the current market and reports the album's tracks.total. Each
     * simple track is turned into a full Track that points back to this album, so callers can show
     * album details for every track.
     */
    public void getAlbumTracks(String albumId, long offset, long limit, TracksCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("market", countryCode);

        getService().getAlbum(albumId, params).enqueue(new Callback<Album>() {
            @Override
            public void onResponse(Call<Album> call, Response<Album> response) {
                Album rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetAlbumTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyTrackRsp"));
                } else {
                    ArrayList<SimpleTrack> tracks = new ArrayList<SimpleTrack>();
                    Gson gson = new GsonBuilder().create();

                    // copy each simple track into a full track that carries the album
                    for (SimpleTrack track : rsp.tracks.items) {
                        // Serialising as SimpleTrack and reading back as Track copies every shared
                        // field; fields that exist only on Track stay at their defaults until the
                        // album is set below.
                        String json = gson.toJson(track, SimpleTrack.class);
                        Track t =  gson.fromJson(json,Track.class);
                        t.album = rsp;
                        tracks.add(t);
                    }
                    callback.onSuccess(rsp.tracks.total, tracks);
                }
            }

            @Override
            public void onFailure(Call<Album> call, Throwable t) {
                Log.i(LOG_TAG, "errGetAlbums: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * The response holds a plain list instead of a page, so the reported total is the size of that
     * list.
     */
    public void getRelatedArtists(String artistId, long offset, long limit,  ArtistsCallback callback) {
        getService().getRelatedArtists(artistId).enqueue(new Callback<ArtistsResponse>() {
            @Override
            public void onResponse(Call<ArtistsResponse> call, Response<ArtistsResponse> response) {
                ArtistsResponse rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetRelatedArtists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyArtistsRsp"));
                } else {
                    ArrayList<Artist> artists = new ArrayList<Artist>();
                    for (Artist a: rsp.artists) {
                        artists.add(a);
                    }
                    callback.onSuccess(rsp.artists.size(), artists);
                }
            }
            @Override
            public void onFailure(Call<ArtistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetRelatedArtists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Sends the current country with the artist id; the response is a plain list, so total is its
     * size and each Track goes into the list as a SimpleTrack.
     */
    public void getArtistTopTracks(String artistId, long offset, long limit, TracksCallback callback) {

        Log.v(LOG_TAG, "getArtistTracks: " + artistId);

        getService().getArtistTopTrack(artistId, countryCode).enqueue(new Callback<TopTracksResponse>() {
            @Override
            public void onResponse(Call<TopTracksResponse> call, Response<TopTracksResponse> response) {
                TopTracksResponse rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetFavTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyTrackRsp"));
                } else {
                    ArrayList<SimpleTrack> tracks = new ArrayList<SimpleTrack>();
                    for (Track track : rsp.tracks) {
                        tracks.add(track);
                    }
                    callback.onSuccess(rsp.tracks.size(), tracks);
                }
            }

            @Override
            public void onFailure(Call<TopTracksResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetFavTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Sends only offset and limit, with no country or market; the page sits under the artists
     * field, so the total comes from artists.total.
     */
    public void getFollowedArtists(long offset, long limit, ArtistsCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);

        getService().getFollowedArtists(params)
            .enqueue(new Callback<FollowedArtistsResponse>() {
                @Override
                public void onResponse(Call<FollowedArtistsResponse> call, Response<FollowedArtistsResponse> response) {
                    FollowedArtistsResponse rsp = response.body();
                    if (rsp == null) {
                        logErrorBody("rspGetFollowedArtists: ", response.errorBody());
                        callback.onError(new Throwable("failed to parse SpotifyArtistsRsp"));
                    } else {
                        ArrayList<Artist> artists = new ArrayList<Artist>();
                        for (Artist a: rsp.artists.items) {
                            artists.add(a);
                        }
                        callback.onSuccess(rsp.artists.total, artists);
                    }
                }

                @Override
                public void onFailure(Call<FollowedArtistsResponse> call, Throwable t) {
                    Log.i(LOG_TAG, "errGetFollowedArtists: " + t);
                    callback.onError(t);
                }
            });
    }

    /**
     * The response is a Paging object at the top level, so items and total are read from it
     * directly.
     */
    public void getMyPlaylists(long offset, long limit, PlaylistsCallback callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);

        getService().getMyPlaylists(params).enqueue(new Callback<Paging<PlaylistItem>>() {
            @Override
            public void onResponse(Call<Paging<PlaylistItem>> call, Response<Paging<PlaylistItem>> response) {
                Paging<PlaylistItem> rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetMyPlaylists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyPlaylistRsp"));
                } else {
                    ArrayList<Playlist> playlists = new ArrayList<>();
                    for (PlaylistItem p : rsp.items) {
                        playlists.add(p);
                    }
                    callback.onSuccess(rsp.total, playlists);
                }
            }

            @Override
            public void onFailure(Call<Paging<PlaylistItem>> call, Throwable t) {
                Log.i(LOG_TAG, "errGetMyPlaylists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Same as getMyPlaylists, but for the playlists of the given owner id.
     */
    public void getUserPlaylists(String ownerId, long offset, long limit, PlaylistsCallback callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);

        getService().getPlaylists(ownerId, params).enqueue(new Callback<Paging<PlaylistItem>>() {
            @Override
            public void onResponse(Call<Paging<PlaylistItem>> call, Response<Paging<PlaylistItem>> response) {
                Paging<PlaylistItem> rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetUserPlaylists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyPlaylistRsp"));
                } else {
                    ArrayList<Playlist> playlists = new ArrayList<>();
                    for (PlaylistItem p : rsp.items) {
                        playlists.add(p);
                    }
                    callback.onSuccess(rsp.total, playlists);
                }
            }

            @Override
            public void onFailure(Call<Paging<PlaylistItem>> call, Throwable t) {
                Log.i(LOG_TAG, "errGetUserPlaylists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Sends paging and market, and unwraps each PlaylistTrackItem to its track, so the list holds
     * tracks and not the wrapper items.
     */
    public void getPlaylistTracks(String ownerId, String plId, long offset, long limit, TracksCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("market", countryCode);

        getService().getPlaylistTracks(ownerId, plId, params)
                .enqueue(new Callback<Paging<PlaylistTrackItem>>() {
                    @Override
                    public void onResponse(Call<Paging<PlaylistTrackItem>> call, Response<Paging<PlaylistTrackItem>> response) {
                        Paging<PlaylistTrackItem> rsp = response.body();
                        if (rsp == null) {
                            logErrorBody("rspGetPlaylistTracks: ", response.errorBody());
                            callback.onError(new Throwable("failed to parse SpotifyPlaylistTracksRsp"));
                        } else {
                            ArrayList<SimpleTrack> tracks = new ArrayList<>();
                            for (PlaylistTrackItem t : rsp.items) {
                                tracks.add(t.track);
                            }
                            callback.onSuccess(rsp.total, tracks);
                        }
                    }

                    @Override
                    public void onFailure(Call<Paging<PlaylistTrackItem>> call, Throwable t) {
                        Log.i(LOG_TAG, "errGetPlaylistTracks: " + t);
                        callback.onError(t);
                    }
                });
    }

    /**
     * No parameters; the devices list from the response goes to the callback as it is.
     */
    public void getDevices(DevicesCallback callback) {
        getService().getDevices().enqueue(new Callback<DevicesResponse>() {
            @Override
            public void onResponse(Call<DevicesResponse> call, Response<DevicesResponse> response) {
                DevicesResponse rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetDevices: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyDeviceRsp"));
                } else {
                    callback.onSuccess(rsp.devices);
                }
            }

            @Override
            public void onFailure(Call<DevicesResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetDevices: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Each SavedAlbumItem is unwrapped to its album, so callers get plain albums in the server's
     * order.
     */
    public void getMySavedAlbums(long offset, long limit, AlbumsCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("market", countryCode);

        getService().getMySavedAlbums(params)
            .enqueue(new Callback<Paging<SavedAlbumItem>>() {
                @Override
                public void onResponse(Call<Paging<SavedAlbumItem>> call, Response<Paging<SavedAlbumItem>> response) {
                    Paging<SavedAlbumItem> rsp = response.body();
                    if (rsp == null) {
                        logErrorBody("rspGetSavedAlbums: ", response.errorBody());
                        callback.onError(new Throwable("failed to parse SpotifyAlbumRsp"));
                    } else {
                        ArrayList<Album2> albums = new ArrayList<>();
                        for (SavedAlbumItem a : rsp.items) {
                            albums.add(a.album);
                        }
                        callback.onSuccess(rsp.total, albums);
                    }
                }

                @Override
                public void onFailure(Call<Paging<SavedAlbumItem>> call, Throwable t) {
                    Log.i(LOG_TAG, "errGetSavedAlbums: " + t);
                    callback.onError(t);
                }
            });
    }

    /**
     * album_type "album,single" limits the results to those two groups; each Album is added as an
     * Album2.
     */
    public void getArtistAlbums(String artistId, long offset, long limit, AlbumsCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("album_type", "album,single");
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("market", countryCode);

        getService().getArtistAlbums(artistId, params)
            .enqueue(new Callback<Paging<Album>>() {
                @Override
                public void onResponse(Call<Paging<Album>> call, Response<Paging<Album>> response) {
                    Paging<Album> rsp = response.body();
                    if (rsp == null) {
                        logErrorBody("rspGetArtistAlbums: ", response.errorBody());
                        callback.onError(new Throwable("failed to parse SpotifyAlbumRsp"));
                    } else {
                        ArrayList<Album2> albums = new ArrayList<>();
                        for (Album a : rsp.items) {
                            albums.add(a);
                        }
                        callback.onSuccess(rsp.total, albums);
                    }
                }

                @Override
                public void onFailure(Call<Paging<Album>> call, Throwable t) {
                    Log.i(LOG_TAG, "errGetArtistAlbums: " + t);
                    callback.onError(t);
                }
            });
    }

    /**
     * Each SavedTrackItem is unwrapped to its track, and the page total is passed on.
     */
    public void getMySavedTracks(long offset, long limit, TracksCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("market", countryCode);

        getService().getMySavedTracks(params).enqueue(new Callback<Paging<SavedTrackItem>>() {
                @Override
                public void onResponse(Call<Paging<SavedTrackItem>> call, Response<Paging<SavedTrackItem>> response) {
                    Paging<SavedTrackItem> rsp = response.body();
                    if (rsp == null) {
                        logErrorBody("rspGetSavedTracks: ", response.errorBody());
                        callback.onError(new Throwable("failed to parse SpotifyTrackRsp"));
                    } else {
                        ArrayList<SimpleTrack> tracks = new ArrayList<SimpleTrack>();
                        for (SavedTrackItem t : rsp.items) {
                            tracks.add(t.track);
                        }
                        callback.onSuccess(rsp.total, tracks);
                    }
                }

                @Override
                public void onFailure(Call<Paging<SavedTrackItem>> call, Throwable t) {
                    Log.i(LOG_TAG, "errGetSavedTracks: " + t);
                    callback.onError(t);
                }
            });
    }

    /**
     * Sends the ids string as given and looks only at the first flag, so "a,b" answered with
     * [false, true] reports "no". An empty array also reports "no".
     */
    public void isFollowingArtists(String artistIds, ResultCallback callback) {
        getService().isFollowingArtists(artistIds).enqueue(new Callback<Boolean[]>() {
            @Override
            public void onResponse(Call<Boolean[]> call, Response<Boolean[]> response) {
                Boolean[] rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetSavedArtists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyRsp"));
                } else {
                    boolean following = rsp.length > 0 && rsp[0];
                    callback.onSuccess(0, following ? "yes" : "no");
                }
            }

            @Override
            public void onFailure(Call<Boolean[]> call, Throwable t) {
                Log.i(LOG_TAG, "errGetArtists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Asks whether the current user id follows the playlist; as with the other checks, only the
     * first flag decides "yes" or "no".
     */
    public void isFollowingPlaylist(String ownerId, String plId, ResultCallback callback) {
        getService().areFollowingPlaylist(ownerId, plId, getUserId()).enqueue(new Callback<Boolean[]>() {
            @Override
            public void onResponse(Call<Boolean[]> call, Response<Boolean[]> response) {
                Boolean[] rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetFollowedPlaylists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyRsp"));
                } else {
                    boolean following = rsp.length > 0 && rsp[0];
                    callback.onSuccess(0, following ? "yes" : "no");
                }
            }

            @Override
            public void onFailure(Call<Boolean[]> call, Throwable t) {
                Log.i(LOG_TAG, "errGetFollowedPlaylists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Only the first flag is read, so pass one album id to get a meaningful "yes" or "no".
     */
    public void isAlbumSaved(String albumIds, ResultCallback callback) {
        getService().containsMySavedAlbums(albumIds).enqueue(new Callback<Boolean[]>() {
            @Override
            public void onResponse(Call<Boolean[]> call, Response<Boolean[]> response) {
                Boolean[] rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetSavedAlbums: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyRsp"));
                } else {
                    boolean saved = rsp.length > 0 && rsp[0];
                    callback.onSuccess(0, saved ? "yes" : "no");
                }
            }

            @Override
            public void onFailure(Call<Boolean[]> call, Throwable t) {
                Log.i(LOG_TAG, "errGetAlbums: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Only the first flag is read, so pass one track id to get a meaningful "yes" or "no".
     */
    public void isTrackSaved(String trackIds, ResultCallback callback) {
        getService().containsMySavedTracks(trackIds).enqueue(new Callback<Boolean[]>() {
            @Override
            public void onResponse(Call<Boolean[]> call, Response<Boolean[]> response) {
                Boolean[] rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetSavedTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyRsp"));
                } else {
                    boolean saved = rsp.length > 0 && rsp[0];
                    callback.onSuccess(0, saved ? "yes" : "no");
                }
            }

            @Override
            public void onFailure(Call<Boolean[]> call, Throwable t) {
                Log.i(LOG_TAG, "errGetTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * range_length is sent only when above 1, so moving one item sends just range_start and
     * insert_before; for example 3, 1, 0 sends range_start 3 and insert_before 0. The new snapshot
     * id comes back as the status.
     */
    public void reorderPlaylistTracks(String ownerId, String plId, int rangeStart, int rangeLength, int insertBefore, ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("range_start", rangeStart);
        if (rangeLength > 1) {
            params.put("range_length", rangeLength);
        }
        params.put("insert_before", insertBefore);

        getService().reorderPlaylistTracks(ownerId, plId, params).enqueue(new Callback<PlaylistSnapshot>() {
            @Override
            public void onResponse(Call<PlaylistSnapshot> call, Response<PlaylistSnapshot> response) {
                PlaylistSnapshot rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetPlaylistTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyPlaylistTracksRsp"));
                } else {
                    callback.onSuccess(0, rsp.snapshot_id);
                }
            }

            @Override
            public void onFailure(Call<PlaylistSnapshot> call, Throwable t) {
                Log.i(LOG_TAG, "errGetPlaylistTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * The call has no body, so success is judged by the HTTP status alone and reported with an
     * empty status.
     */
    public void removeSavedAlbums(String albumIds, ResultCallback callback) {
        getService().removeFromMySavedAlbums(albumIds).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspRemoveSaveAlbums: ", response.errorBody());
                    callback.onError(new Throwable("failed to remove saved albums"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errRemoveSaveAlbums: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Same pattern as removeSavedAlbums, applied to saved tracks.
     */
    public void removeSavedTracks(String trackIds, ResultCallback callback) {
        getService().removeFromMySavedTracks(trackIds).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspRemoveSaveTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to remove saved tracks"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errRemoveSaveTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Converts the ids to URIs and joins them, so ["x", "y"] becomes
     * "spotify:track:x,spotify:track:y". position is sent only when 0 or more, so -1 leaves the
     * placement to the server. A fresh empty map goes as the last argument, and the new snapshot
     * id comes back as the status.
     */
    public void addTracksToPlaylist(String ownerId, String plId, List<String> trackIds, int position, ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uris", joinUris(trackIds));
        if (position >= 0) {
            params.put("position", position);
        }

        getService().addTracksToPlaylist(ownerId, plId, params, new HashMap<>()).enqueue(new Callback<PlaylistSnapshot>() {
            @Override
            public void onResponse(Call<PlaylistSnapshot> call, Response<PlaylistSnapshot> response) {
                PlaylistSnapshot rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetPlaylistTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyPlaylistTracksRsp"));
                } else {
                    callback.onSuccess(0, rsp.snapshot_id);
                }
            }

            @Override
            public void onFailure(Call<PlaylistSnapshot> call, Throwable t) {
                Log.i(LOG_TAG, "errGetPlaylistTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * A null query returns after a log line without calling the callback, so the caller hears
     * nothing back.
     */
    public void searchAlbums(String query, long offset, long limit, AlbumsCallback callback) {
        if (query == null) {
            Log.w(LOG_TAG, "searchAlbums: null");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("market", countryCode);

        getService().searchAlbums(query, params).enqueue(new Callback<SearchAlbumsResponse>() {
            @Override
            public void onResponse(Call<SearchAlbumsResponse> call, Response<SearchAlbumsResponse> response) {
                SearchAlbumsResponse rsp = response.body();
                if (rsp == null) {
                    Log.w(LOG_TAG, "rspSearchAlbums: " + response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifySearchRsp"));
                } else {
                    ArrayList<Album2> albums = new ArrayList<>();
                    for (Album2 a : rsp.albums.items) {
                        albums.add(a);
                    }
                    callback.onSuccess(rsp.albums.total, albums);
                }
            }

            @Override
            public void onFailure(Call<SearchAlbumsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errSearchAlbums: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * No response body; the HTTP status alone decides between onSuccess with "" and onError.
     */
    public void saveAlbums(String albumIds, ResultCallback callback) {
        getService().addToMySavedAlbums(albumIds).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspAddSaveAlbums: ", response.errorBody());
                    callback.onError(new Throwable("failed to save albums"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errAddSaveAlbums: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * A null query returns without a callback; otherwise results are read from the nested artists
     * page.
     */
    public void searchArtists(String query, long offset, long limit, ArtistsCallback callback) {
        if (query == null) {
            Log.w(LOG_TAG, "searchArtists: null");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("market", countryCode);

        getService().searchArtists(query, params).enqueue(new Callback<SearchArtistsResponse>() {
            @Override
            public void onResponse(Call<SearchArtistsResponse> call, Response<SearchArtistsResponse> response) {
                SearchArtistsResponse rsp = response.body();
                if (rsp == null) {
                    Log.w(LOG_TAG, "rspSearchArtists: " + response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifySearchRsp"));
                } else {
                    ArrayList<Artist> artists = new ArrayList<>();
                    for (Artist a : rsp.artists.items) {
                        artists.add(a);
                    }
                    callback.onSuccess(rsp.artists.total, artists);
                }
            }

            @Override
            public void onFailure(Call<SearchArtistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errSearchArtists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Same status-only check as saveAlbums, applied to tracks.
     */
    public void saveTracks(String trackIds, ResultCallback callback) {
        getService().addToMySavedTracks(trackIds).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspAddSaveTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to save tracks"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errAddSaveTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * A null query returns without a callback; otherwise the nested playlists page is unwrapped
     * into plain playlists.
     */
    public void searchPlaylists(String query, long offset, long limit, PlaylistsCallback callback) {
        if (query == null) {
            Log.w(LOG_TAG, "searchPlaylists: null");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("market", countryCode);

        getService().searchPlaylists(query, params).enqueue(new Callback<PlaylistsResponse>() {
            @Override
            public void onResponse(Call<PlaylistsResponse> call, Response<PlaylistsResponse> response) {
                PlaylistsResponse rsp = response.body();
                if (rsp == null) {
                    Log.w(LOG_TAG, "rspSearchPlaylists: " + response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifySearchRsp"));
                } else {
                    ArrayList<Playlist> playlists = new ArrayList<>();
                    for (PlaylistItem p : rsp.playlists.items) {
                        playlists.add(p);
                    }
                    callback.onSuccess(rsp.playlists.total, playlists);
                }
            }

            @Override
            public void onFailure(Call<PlaylistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errSearchPlaylists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * A null query returns without a callback; otherwise the tracks page items are passed on with
     * its total.
     */
    public void searchTracks(String query, long offset, long limit, TracksCallback callback) {
        if (query == null) {
            Log.w(LOG_TAG, "searchTracks: null");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("market", countryCode);

        getService().searchTracks(query, params).enqueue(new Callback<SearchTracksResponse>() {
            @Override
            public void onResponse(Call<SearchTracksResponse> call, Response<SearchTracksResponse> response) {
                SearchTracksResponse rsp = response.body();
                if (rsp == null) {
                    Log.w(LOG_TAG, "rspSearchTracks: " + response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifySearchRsp"));
                } else {
                    ArrayList<SimpleTrack> tracks = new ArrayList<>();
                    for (SimpleTrack t : rsp.tracks.items) {
                        tracks.add(t);
                    }
                    callback.onSuccess(rsp.tracks.total, tracks);
                }
            }

            @Override
            public void onFailure(Call<SearchTracksResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errSearchTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Creates the playlist under the stored user id and returns it as a one-element list with
     * total 0.
     */
    public void createPlaylist(String name, PlaylistsCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);

        getService().createPlaylist(userId, params).enqueue(new Callback<CreatedPlaylist>() {
            @Override
            public void onResponse(Call<CreatedPlaylist> call, Response<CreatedPlaylist> response) {
                CreatedPlaylist rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspCreatePlaylist: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse createPlaylistRsp"));
                } else {
                    List<Playlist> playlists = new ArrayList<>();
                    playlists.add(rsp);
                    callback.onSuccess(0, playlists);
                }
            }

            @Override
            public void onFailure(Call<CreatedPlaylist> call, Throwable t) {
                Log.i(LOG_TAG, "errCreatePlaylist: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Runs the profile request on the calling thread and waits for it. An error body is logged and
     * any exception is caught, so the result is either the profile or null.
     */
    public PrivateUser getUserProfileSync() {
        Call<PrivateUser> s = getService().getMe();

        PrivateUser u = null;
        try {
            Response<PrivateUser> r = s.execute();
            u = r.body();
            if (u == null) {
                logErrorBody("rspUser", r.errorBody());
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "syncGetUserProfile " + e);
        }
        return u;
    }

    /**
     * The TrackList goes to the service as it is; the resulting snapshot id comes back as the
     * status.
     */
    public void removeTracksFromPlaylist(String ownerId, String plId, TrackList tracks, ResultCallback callback) {
        getService().removeTracksFromPlaylist(ownerId, plId, tracks).enqueue(new Callback<PlaylistSnapshot>() {
            @Override
            public void onResponse(Call<PlaylistSnapshot> call, Response<PlaylistSnapshot> response) {
                PlaylistSnapshot rsp = response.body();
                if (rsp == null) {
                    logErrorBody("rspGetPlaylistTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SpotifyPlaylistTracksRsp"));
                } else {
                    callback.onSuccess(0, rsp.snapshot_id);
                }
            }

            @Override
            public void onFailure(Call<PlaylistSnapshot> call, Throwable t) {
                Log.i(LOG_TAG, "errGetPlaylistTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Status-only check: a successful HTTP response gives onSuccess with "", anything else logs
     * the error body and calls onError.
     */
    public void unfollowArtists(String artistIds, ResultCallback callback) {
        getService().unfollowArtists(artistIds).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspUnfollowArtists: ", response.errorBody());
                    callback.onError(new Throwable("failed to unfollow artists"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errUnfollowArtists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Same status-only pattern as unfollowArtists, for following.
     */
    public void followArtists(String artistIds, ResultCallback callback) {
        getService().followArtists(artistIds).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspFollowArtists: ", response.errorBody());
                    callback.onError(new Throwable("failed to follow artists"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errFollowArtists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Owner and playlist ids go straight to the service; only the HTTP status is checked.
     */
    public void unfollowPlaylist(String ownerId, String plId, ResultCallback callback) {
        getService().unfollowPlaylist(ownerId, plId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspUnfollowPlaylist: ", response.errorBody());
                    callback.onError(new Throwable("failed to unfollow playlist"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errUnfollowPlaylist: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Same status-only pattern as unfollowPlaylist, for following.
     */
    public void followPlaylist(String ownerId, String plId, ResultCallback callback) {
        getService().followPlaylist(ownerId, plId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspFollowPlaylist: ", response.errorBody());
                    callback.onError(new Throwable("failed to follow playlist"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errFollowPlaylist: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * The user ids string is passed as given; only the HTTP status is checked.
     */
    public void unfollowUsers(String userIds, ResultCallback callback) {
        getService().unfollowUsers(userIds).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspUnfollowUsers: ", response.errorBody());
                    callback.onError(new Throwable("failed to unfollow users"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errUnfollowUsers: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Same status-only pattern as unfollowUsers, for following.
     */
    public void followUsers(String userIds, ResultCallback callback) {
        getService().followUsers(userIds).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspFollowUsers: ", response.errorBody());
                    callback.onError(new Throwable("failed to follow users"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errFollowUsers: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Sends only a new name, with the stored user id as owner, so it depends on a logged-in or
     * restored user id.
     */
    public void renamePlaylist(String plId, String name, ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);

        getService().changePlaylistDetails(userId, plId, params).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(0, "");
                } else {
                    logErrorBody("rspUpdatePlaylist: ", response.errorBody());
                    callback.onError(new Throwable("failed to rename playlist"));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errUpdatePlaylist: " + t);
                callback.onError(t);
            }
        });
    }
}
