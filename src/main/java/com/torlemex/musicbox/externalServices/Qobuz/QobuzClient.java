/*
 * Wraps the music service's REST API for the app: login and session state, catalogue browsing and
 * search, favourites and playlist editing, stream URL lookup and playback reporting. Most public
 * methods enqueue a Retrofit call through getApi(). They pass the parsed result to one of the
 * nested callback interfaces as a total plus a list, or pass a Throwable on failure; loginSync and
 * getTrackFileUrl instead block on execute(). Login state (auth token, user id, country code,
 * device and plan labels, purchased ids) lives in static fields shared by every instance and is
 * filled by login, loginSync or setSessionParams, so one of those must run before authenticated
 * calls carry a token. Browse menus come from static category lists filled by the constructor and
 * sliced by sendPage. Playback reporting moves a per-URL StreamSession through registerStream,
 * onStreamStarted, accumulatePlayTime and endStreamSession.
 */
package com.torlemex.musicbox.externalServices.Qobuz;

import android.util.Log;

import com.torlemex.musicbox.externalServices.Qobuz.data.Album;
import com.torlemex.musicbox.externalServices.Qobuz.data.AlbumPage;
import com.torlemex.musicbox.externalServices.Qobuz.data.AlbumSearchResult;
import com.torlemex.musicbox.externalServices.Qobuz.data.AlbumSummary;
import com.torlemex.musicbox.externalServices.Qobuz.data.ArtistDetail;
import com.torlemex.musicbox.externalServices.Qobuz.data.ArtistsResponse;
import com.torlemex.musicbox.externalServices.Qobuz.data.Artist;
import com.torlemex.musicbox.externalServices.Qobuz.data.FavoriteContent;
import com.torlemex.musicbox.externalServices.Qobuz.data.GenreHierarchy;
import com.torlemex.musicbox.externalServices.Qobuz.data.GenreRef;
import com.torlemex.musicbox.externalServices.Qobuz.data.ImageSizes;
import com.torlemex.musicbox.externalServices.Qobuz.data.ImageUrls;
import com.torlemex.musicbox.externalServices.Qobuz.data.LoginResult;
import com.torlemex.musicbox.externalServices.Qobuz.data.NamedResource;
import com.torlemex.musicbox.externalServices.Qobuz.data.Playlist;
import com.torlemex.musicbox.externalServices.Qobuz.data.PlaylistTrack;
import com.torlemex.musicbox.externalServices.Qobuz.data.PlaylistsResponse;
import com.torlemex.musicbox.externalServices.Qobuz.data.SearchResult;
import com.torlemex.musicbox.externalServices.Qobuz.data.Track;
import com.torlemex.musicbox.externalServices.Qobuz.data.TrackFileUrl;
import com.torlemex.musicbox.externalServices.Qobuz.data.TrackPage;
import com.torlemex.musicbox.externalServices.Qobuz.data.TrackStreamRequest;
import com.torlemex.musicbox.externalServices.Qobuz.data.UserProfile;
import com.torlemex.musicbox.utils.ApiKeys;
import com.torlemex.musicbox.utils.HashUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Normally reached through getInstance, which keeps one shared instance; per-instance state (album
 * cache, stream sessions, genre-loaded flag) only holds for that instance, while session and
 * category data are static.
 */
public class QobuzClient {

	private static final String LOG_TAG = "Qobuz";
	public static final String SERVICE_NAME = "Qobuz";

	public static final String STORE_PAGE_URL = "http://www.qobuz.com/store-router/pages/plato";

    // source parameters
    public static final String SOURCE_NAME = "qobuz";
    /**
     * These type names are used both as path segments in the path constants below and as the path
     * of category entries built in initCategories, so changing one changes both.
     */
    public static final String TYPE_ALBUMS = "albums";
    public static final String TYPE_ARTISTS = "artists";
    public static final String TYPE_TRACKS = "tracks";
    public static final String TYPE_PLAYLISTS = "playlists";
    public static final String TYPE_PURCHASED = "purchased";

    /**
     * Paths are built by joining segments with "/", for example SEARCH_ALBUMS_PATH is SOURCE_NAME,
     * "search" and TYPE_ALBUMS joined by slashes.
     */
    public static final String DISCOVER_PATH = SOURCE_NAME+"/discover";
    public static final String PLAYLISTS_PATH = SOURCE_NAME+"/"+TYPE_PLAYLISTS;
    public static final String PURCHASED_PATH = SOURCE_NAME+"/"+TYPE_PURCHASED;
    public static final String MY_PATH = SOURCE_NAME+"/my";
    public static final String ALL_PLAYLISTS_PATH = SOURCE_NAME+"/all_playlists";
    public static final String SEARCH_PATH = SOURCE_NAME+"/search";

    /**
     * Second-level paths nest under the first-level ones, so MY_ALBUMS_PATH is MY_PATH followed by
     * "/" and TYPE_ALBUMS.
     */
    public static final String MY_ALBUMS_PATH = MY_PATH+"/"+TYPE_ALBUMS;
    public static final String MY_ARTISTS_PATH = MY_PATH+"/"+TYPE_ARTISTS;
    public static final String MY_TRACKS_PATH = MY_PATH+"/"+TYPE_TRACKS;
    public static final String PURCHASED_ALBUMS_PATH = PURCHASED_PATH+"/"+TYPE_ALBUMS;
    public static final String PURCHASED_TRACKS_PATH = PURCHASED_PATH+"/"+TYPE_TRACKS;

    public static final String SEARCH_ARTISTS_PATH = SEARCH_PATH+"/"+ TYPE_ARTISTS;
    public static final String SEARCH_ALBUMS_PATH = SEARCH_PATH+"/"+ TYPE_ALBUMS;
    public static final String SEARCH_TRACKS_PATH = SEARCH_PATH+"/"+ TYPE_TRACKS;
    public static final String SEARCH_PLAYLISTS_PATH = SEARCH_PATH+"/"+TYPE_PLAYLISTS;

	/**
	 * Static, so every instance sees the same token; login, loginSync and setSessionParams set it,
	 * logout nulls it, and almost every request method sends it as-is, including when it is null.
	 */
	private static String authToken;
    private static String username;
    private static String userId;
    /**
     * Starts as "GB" and is replaced by the profile's country on login or by setSessionParams;
     * logout sets it to null rather than back to "GB".
     */
    private static String countryCode = "GB";
    /**
     * Copied from the login credential parameters when present; stays at its previous value when
     * the profile, credential or parameters are missing.
     */
    private static boolean hasStreamingSubscription = false;

	/**
	 * Filled lazily by getInstance on its first call.
	 */
	private static QobuzClient instanceHolder;
    /**
     * Gates only the network calls in startStreamReport and reportStreamEnd; the report objects
     * are still built when it is false.
     */
    private static boolean reportingEnabled = false;

    /**
     * Appended as the last piece of the string that getTrackFileUrl hashes to sign its request.
     */
    private static final String SIGNING_SECRET = "YOUR_QOBUZ_APP_SECRET";
    /**
     * Device id from the login profile, sent as the device id of each stream-start report; only
     * login and loginSync set it.
     */
    private static String sessionId;
    /**
     * Credential label from the login profile, sent as the credential id of stream reports; left
     * unchanged when the label is null.
     */
    private static String userPlan;

    /**
     * Track URIs come in two forms; getTrackFileUrl and onStreamStarted accept both and take the
     * track id as everything after the prefix, while buildTrackUri only produces the trackId form.
     */
    private static final String TRACK_URI_PREFIX_ID = "qobuz://track?version=2&id=";
    private static final String TRACK_URI_PREFIX_TRACK_ID = "qobuz://track?version=2&trackId=";

    // streaming formats
    public static final int FORMAT_ID_MP3 = 5;
    public static final int FORMAT_ID_FLAC_CD = 6;
    public static final int FORMAT_ID_HIRES_96 = 7;
    public static final int FORMAT_ID_HIRES_192 = 27;

    private static final int QUALITY_MP3_INDEX = 0;
    private static final int QUALITY_MID_INDEX = 1;
    private static final int QUALITY_FLAC_INDEX = 2;
    /**
     * Holds a FORMAT_ID_* value chosen by setAudioQuality, not a quality index; until
     * setAudioQuality is called it is Java's default 0, and getTrackFileUrl sends whatever it
     * holds.
     */
    private static int audioQuality;


	/**
	 * Appends the fixed menu entries to the static category lists; because those lists are static
	 * and only ever appended to, each construction adds another copy of every entry, which
	 * getInstance avoids by constructing once.
	 */
	public QobuzClient()
	{
		initCategories();
	}

    /**
     * Static menu lists, read only through sendPage; all but genreCategories are filled once by
     * initCategories, and genreCategories is filled from the server on the first
     * getGenreCategories call.
     */
    private static ArrayList<NamedResource> discoverCategories = new ArrayList<>();
    /**
     * Id of the synthetic "All genres" entry; the featured-by-genre requests treat it like null
     * and omit the genre filter.
     */
    public static final String NO_GENRE_ID = "0";
    private static ArrayList<NamedResource> featuredCategories=new ArrayList<>();
    private static ArrayList<NamedResource> collectionCategories=new ArrayList<>();
    private static ArrayList<NamedResource> genreCategories=new ArrayList<>();
    private static ArrayList<NamedResource> searchCategories=new ArrayList<>();
    /**
     * Per instance, unlike genreCategories, so it only says whether this instance has already
     * loaded genres into the shared list.
     */
    private boolean genresLoaded = false;

    /**
     * Ids from the last successful loadPurchasedIds; purchasedTrackIds sets the purchase flag in
     * stream reports, so it is empty until that asynchronous load has completed.
     */
    private static ArrayList<String> purchasedAlbumIds = new ArrayList<>();
    private static ArrayList<String> purchasedTrackIds = new ArrayList<>();
    /**
     * One-album cache shared by getAlbum and getAlbumTracks; replaced by every successful fetch of
     * either, and keyed only by album id.
     */
    private Album currentAlbum;
    /**
     * Keyed by the stream URL string given to registerStream; every later session call must pass
     * the same string, and onStreamStarted also parses the track id out of it.
     */
    private HashMap<String, StreamSession> streamSessions = new HashMap<>();

    /**
     * Owns the Retrofit API object used by getApi and supplies getAppId.
     */
    private QobuzApiClient apiHolder = new QobuzApiClient();
    /**
     * Used both to serialize stream reports and to round-trip LoginResult in serializeLogin and
     * parseLogin.
     */
    private Gson gson = new GsonBuilder().create();

    // feature parameters
    public static final String NEW_RELEASES_TYPE = "new-releases";
    public static final String PRESS_AWARDS_TYPE = "press-awards";
    public static final String EDITOR_PICKS_TYPE = "editor-picks";
    public static final String MOST_FEATURED_TYPE = "most-featured";
    public static final String BEST_SELLERS_TYPE = "best-sellers";
    public static final String MOST_STREAMED_TYPE = "most-streamed";

    /**
     * List callbacks receive the total item count reported by the service together with the items
     * of the requested page; single-item lookups such as getAlbum or getPlaylist report a total of
     * 1 with a one-element list.
     */
    public interface ArtistListCallback
    {
        void onResult(int total, List<Artist> artists);
        void onError(Throwable err);
    }

    public interface PlaylistListCallback
    {
        void onResult(int total, List<Playlist> playlist);
        void onError(Throwable err);
    }

    public interface TrackListCallback
    {
        void onResult(int total, List<Track> tracks);
        void onError(Throwable err);
    }

    public interface AlbumListCallback
    {
        void onResult(int total, List<AlbumSummary> albums);
        void onError(Throwable err);
    }

    public interface CategoryCallback
    {
        void onResult(int total, List<NamedResource> categories);
        void onError(Throwable err);
    }

    /**
     * For add, remove, move and subscribe calls status is the HTTP code and message the HTTP
     * message, delivered for error codes too; the favourite checks send status 0 with message
     * "yes" or "no".
     */
    public interface ActionCallback
    {
        void onResult(int status, String message);
        void onError(Throwable err);
    }

    /**
     * countryCode and id are null when the login response has no user profile.
     */
    public interface LoginCallback
    {
        void onResult(String token, String countryCode, String id);
        void onError(Throwable err);
    }

    public interface ValueCallback
    {
        void onSuccess(String value);
        void onError(Throwable err);
    }


    /**
     * Playback bookkeeping for one registered stream, created by registerStream and removed by
     * endStreamSession.
     */
    private class StreamSession
    {
        int formatId;
        int duration;
        /**
         * 0 means registered but not yet started, 1 means playing since position, 2 means stopped
         * with the time up to position already added to playedSeconds.
         */
        int state;
        /**
         * Sum of the position differences added by accumulatePlayTime; reportStreamEnd sends it as
         * the report's duration.
         */
        int playedSeconds;
        /**
         * Position at which the current playing stretch began, or where the last one ended;
         * accumulatePlayTime subtracts it from the new position.
         */
        int position;
        /**
         * Set once, on the first onStreamStarted, and reused for the end report; null while state
         * is 0.
         */
        TrackStreamRequest streamReport;
    }

    /**
     * Tries small, then thumbnail, then large, keeping the first non-null; returns null when
     * images is null or all three are null.
     */
    public static String getSmallImageUrl(ImageUrls images)
    {
        String url = null;
        if (images != null)
        {
            url = images.getSmall();
            if (url == null)
                url = images.getThumbnail();
            if (url == null)
                url = images.getLarge();
        }
        return url;
    }

    /**
     * Prefers the largest variants: large, then extralarge, then medium; returns null when images
     * is null or none is set.
     */
    public static String getLargeImageUrl(ImageSizes images)
    {
        String url = null;
        if (images != null)
        {
            url = images.getLarge();
            if (url == null)
                url = images.getExtralarge();
            if (url == null)
                url = images.getMedium();
        }
        return url;
    }

    private NamedResource createCategoryWithImage(String path, String name, String image)
	{
		NamedResource ret = new NamedResource();
		ret.setPath(path);
		ret.setName(name);
		ret.setImage(image);
		return ret;
	}

    /**
     * Fills in the accumulated play time and sends the same report object that startStreamReport
     * built, so fields such as date and track id stay those of the start.
     */
    private void reportStreamEnd(TrackStreamRequest streamReport, int durationSeconds)
    {
        streamReport.setDuration(durationSeconds);

        // The reporting endpoint takes a JSON array of events, so the single serialized report is
        // wrapped in square brackets.
        String eventString = gson.toJson(streamReport, TrackStreamRequest.class);
        String events = "["+eventString+"]";

        if (reportingEnabled) {
            getApi().reportStreamingEnd(events).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.i(LOG_TAG, "reportStreamingEnd");
                    if (!response.isSuccessful())
                        logErrorBody("rspReportStreamingEnd: ", response.errorBody());
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.i(LOG_TAG, "errReportStreamingEnd: " + t);
                }
            });
        }
    }

    /**
     * Builds the stream report from the session statics and the purchased-track list, posts it as
     * a one-element event array when reporting is on, and returns it so the session can later send
     * the end report.
     */
    private TrackStreamRequest startStreamReport(String trackId, int formatId, boolean isSample)
    {
        long now = System.currentTimeMillis();
        // Milliseconds since the epoch divided by 1000 gives whole Unix seconds.
        long utc = now / 1000;

        TrackStreamRequest streamReport = new TrackStreamRequest();
        streamReport.setTrackId(trackId);
        streamReport.setFormatId(formatId);
        // The report stores the date as an int, so the long seconds value is narrowed.
        streamReport.setDate((int)utc);
        streamReport.setIntent("streaming");
        streamReport.setUserId(userId);
        streamReport.setDeviceId(sessionId);
        streamReport.setCredentialId(userPlan);
        streamReport.setDuration(0);
        streamReport.setOnline(true);
        streamReport.setLocal(false);
        // Depends on loadPurchasedIds having completed; before then the list is empty and every
        // stream is reported as not purchased.
        streamReport.setPurchase(purchasedTrackIds.contains(trackId));
        streamReport.setSample(isSample);

        String eventString = gson.toJson(streamReport, TrackStreamRequest.class);
        String events = "["+eventString+"]";

        if (reportingEnabled) {
            getApi().reportStreamingStart(events).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.i(LOG_TAG, "reportStreamingStart");
                    if (!response.isSuccessful())
                        logErrorBody("rspReportStreamingStart: ", response.errorBody());
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.i(LOG_TAG, "errReportStreamingStart: " + t);
                }
            });
        }

        // Returned even when reporting is disabled, so endStreamSession still has a report to
        // update.
        return streamReport;
    }

    /**
     * Slices an in-memory list the way paged server calls do and always reports the full list size
     * as the total; for a list of 7 with offset 5 and limit 10 it returns items 5 and 6 with total
     * 7, and an offset at or past the end gives an empty list with total 7.
     */
    private void sendPage(ArrayList<NamedResource> source, long offset, long limit, CategoryCallback callback)
    {
        List<NamedResource> ret = new ArrayList<>();
        int sz = source.size();
        int idx = 0;
        // Stops at whichever comes first, limit items taken or the end of the list; offset must
        // not be negative, since it is used directly as a list index.
        while (idx < limit && offset < sz)
        {
            ret.add(source.get((int)offset));
            idx++;
            offset++;
        }
        if (callback != null)
            callback.onResult(sz, ret);
    }

    /**
     * Maps a quality choice to a format id: 0 gives FORMAT_ID_MP3, 2 gives FORMAT_ID_HIRES_96, 3
     * gives FORMAT_ID_HIRES_192, and every other value, 1 included, falls through to
     * FORMAT_ID_FLAC_CD.
     */
    public static void setAudioQuality(int quality)
    {
        switch (quality)
        {
            case 0:
                audioQuality = FORMAT_ID_MP3;
                break;
            case 2:
                audioQuality = FORMAT_ID_HIRES_96;
                break;
            case 3:
                audioQuality = FORMAT_ID_HIRES_192;
                break;
            default:
                audioQuality = FORMAT_ID_FLAC_CD;
        }
        Log.i(LOG_TAG, "selected audio quality "+audioQuality);
    }

	/**
	 * Creates the instance on first call, which also fills the category lists; later calls return
	 * the same object.
	 */
	public static QobuzClient getInstance()
	{
		if (instanceHolder == null)
			instanceHolder = new QobuzClient();
		return instanceHolder;
	}

    /**
     * ResponseBody.string() reads and closes the body, so each error body can be logged once; any
     * exception, including a null body when a successful response had no parsable content, is
     * caught and logged instead.
     */
    private void logErrorBody(String tag, ResponseBody body)
    {
        try {
            Log.w(LOG_TAG, tag+": error "+body.string());
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, tag+": "+e);
        }
    }

    /**
     * Fills the four fixed menus; each entry's path is a bare segment, not one of the full path
     * constants, and several segments appear in more than one menu.
     */
    private void initCategories()
    {
        NamedResource c = createCategory(NEW_RELEASES_TYPE, "New releases");
        featuredCategories.add(c);
        c = createCategory(TYPE_PLAYLISTS, "Qobuz playlists");
        featuredCategories.add(c);
        c = createCategory(BEST_SELLERS_TYPE, "Best sellers");
        featuredCategories.add(c);
        c = createCategory(MOST_STREAMED_TYPE, "Most streamed");
        featuredCategories.add(c);
        c = createCategory(EDITOR_PICKS_TYPE, "Editor picks");
        featuredCategories.add(c);
        c = createCategory(PRESS_AWARDS_TYPE, "Press awards");
        featuredCategories.add(c);
        c = createCategory(MOST_FEATURED_TYPE, "Most featured");
        featuredCategories.add(c);

        // The same TYPE_ALBUMS and TYPE_TRACKS segments appear in both the collection and search
        // menus; the entries are separate objects.
        c = createCategory(TYPE_ALBUMS, "Albums");
        collectionCategories.add(c);
        c = createCategory(TYPE_TRACKS, "Tracks");
        collectionCategories.add(c);

        c = createCategory(TYPE_ARTISTS, "Artists");
        searchCategories.add(c);
        c = createCategory(TYPE_ALBUMS, "Albums");
        searchCategories.add(c);
        c = createCategory(TYPE_TRACKS, "Tracks");
        searchCategories.add(c);

        // These segments match what follows SOURCE_NAME in DISCOVER_PATH, PLAYLISTS_PATH,
        // PURCHASED_PATH, MY_PATH and ALL_PLAYLISTS_PATH.
        c = createCategory("discover", "Discover");
        discoverCategories.add(c);
        c = createCategory(TYPE_PLAYLISTS, "Playlists");
        discoverCategories.add(c);
        c = createCategory(TYPE_PURCHASED, "Purchased");
        discoverCategories.add(c);
        c = createCategory("my", "Favourites");
        discoverCategories.add(c);
        c = createCategory("all_playlists", "Qobuz Playlists");
        discoverCategories.add(c);
    }

    private NamedResource createCategory(String path, String name)
    {
        return createCategoryWithImage(path, name, null);
    }

    /**
     * Walks the favourite-artist list page by page, at most 50 per request, until the id is found
     * or the reported total is reached, then answers "yes" or "no" with status 0; callback is used
     * without a null check, so it must not be null.
     */
    private void findInFavArtists(String artistId, int offset, int limit, ActionCallback callback)
    {
        getApi().getFavArtists(authToken, offset, limit).enqueue(new Callback<ArtistsResponse>() {
            @Override
            public void onResponse(Call<ArtistsResponse> call, Response<ArtistsResponse> response) {
                ArtistsResponse rsp = response.body();
                if (rsp != null && rsp.getArtists() != null) {
                    int total = rsp.getArtists().getTotal();
                    // Paging continues from the offset the server reports for this page, not from
                    // the offset that was requested.
                    int currentOffset = rsp.getArtists().getOffset();
                    boolean found = false;
                    if (rsp.getArtists().getItems() != null)
                    {
                        for (Artist artist : rsp.getArtists().getItems()) {
                            if (artistId.equals(artist.getId())) {
                                found = true;
                                break;
                            }
                            // Counts only artists checked before a match, so after a full
                            // unmatched page it points just past that page.
                            currentOffset++;
                        }
                    }
                    if (found) {
                        callback.onResult(0, "yes");
                    } else if (currentOffset < total) {
                        // With a total of 120: the first page covers 0 to 49, the next request
                        // asks for 50 from offset 50, then 20 from offset 100, and at 120 the
                        // search ends with "no".
                        int limit = total - currentOffset;
                        if (limit > 50)
                            limit = 50;
                        findInFavArtists(artistId, currentOffset, limit, callback);
                        // The recursive call owns the callback from here, so this page reports
                        // nothing further.
                        return;
                    } else {
                        callback.onResult(0, "no");
                    }
                }
                else
                {
                    // A missing body or missing artists object ends the search with an error
                    // rather than "no".
                    logErrorBody("rspGetFavArtists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse ArtistsRsp"));
                }
            }

            @Override
            public void onFailure(Call<ArtistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetFavArtists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * False when no user is logged in or the playlist has no owner; playlist itself must not be
     * null.
     */
    public static boolean isOwnPlaylist(Playlist playlist)
    {
        boolean ret = false;
        if (userId != null && playlist.getOwner() != null)
            ret = userId.equals(playlist.getOwner().getId());
        return ret;
    }

    /**
     * Same paged search as findInFavArtists, but over the user's own playlist list, 50 per
     * request, answering "yes" or "no" with status 0.
     */
    private void findInFavPlaylists(String playlistId, int offset, int limit, ActionCallback callback)
    {
        getApi().getMyPlaylists(authToken, offset, limit).enqueue(new Callback<PlaylistsResponse>() {
            @Override
            public void onResponse(Call<PlaylistsResponse> call, Response<PlaylistsResponse> response) {
                PlaylistsResponse rsp = response.body();
                if (rsp != null && rsp.getPlaylists() != null) {
                    int total = rsp.getPlaylists().getTotal();
                    int currentOffset = rsp.getPlaylists().getOffset();
                    boolean found = false;
                    if (rsp.getPlaylists().getItems() != null)
                    {
                        for (Playlist playlist : rsp.getPlaylists().getItems()) {
                            if (playlistId.equals(playlist.getId())) {
                                found = true;
                                break;
                            }
                            currentOffset++;
                        }
                    }
                    if (found) {
                        callback.onResult(0, "yes");
                    } else if (currentOffset < total) {
                        int limit = total - currentOffset;
                        if (limit > 50)
                            limit = 50;
                        findInFavPlaylists(playlistId, currentOffset, limit, callback);
                        return;
                    } else {
                        callback.onResult(0, "no");
                    }
                }
                else
                {
                    logErrorBody("rspGetFavPlaylists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse PlaylistsRsp"));
                }
            }

            @Override
            public void onFailure(Call<PlaylistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetFavPlaylists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Clears only userId, authToken and countryCode; username, device id, plan label, subscription
     * flag and purchased ids keep their values until the next login.
     */
    public synchronized void logout()
    {
        if (authToken == null)
        {
            Log.i(LOG_TAG, "already logged out");
        }
        else
        {
            userId = null;
            authToken = null;
            countryCode = null;
        }
    }

    /**
     * Every HTTP response, including error codes, reaches onResult with its code and message; only
     * transport failures reach onError, and callback may be null.
     */
    public void movePlaylistTrack(String playlistId, String id, int pos, ActionCallback callback)
    {
        getApi().movePlaylistTracks(authToken, playlistId, id, Integer.toString(pos)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errMovePlaylistItems: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    /**
     * Closes a session: a session still playing has its time added first, any session that was
     * started gets its end report, and the entry is removed whatever its state, so a second call
     * for the same URL does nothing.
     */
    public void endStreamSession(String streamUrl, int herePosition)
    {
        StreamSession session = streamSessions.get(streamUrl);
        if (session != null)
        {
            // Only a playing session has an open stretch to add; a stopped one already had its
            // time added by accumulatePlayTime.
            if (session.state == 1) {
                int hereTime;
                // A non-positive position is taken as playback having reached the end, so the full
                // duration is used; for a duration of 200 started at 0, playedSeconds becomes 200.
                if (herePosition > 0)
                    hereTime = herePosition;
                else
                    hereTime = session.duration;
                accumulatePlayTime(streamUrl, hereTime);
            }
            // A session that never left state 0 has no start report, so no end report is sent for
            // it.
            if (session.state != 0)
            {
                TrackStreamRequest streamReport = session.streamReport;
                if (streamReport != null)
                    reportStreamEnd(streamReport, session.playedSeconds);
            }
            streamSessions.remove(streamUrl);
        }
    }

    /**
     * Unlike deletePlaylist, this and the other favourite mutations send the request even when
     * authToken is null.
     */
    public void removeFavAlbum(String albumId, ActionCallback callback)
    {
        getApi().delFavAlbum(authToken, albumId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errDelFavAlbum: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    public void removeFavArtist(String id, ActionCallback callback)
    {
        getApi().delFavArtist(authToken, id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errDelFavArtist: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    /**
     * Search requests send no auth token; a missing body or missing albums object is reported
     * through onError, and callback must not be null.
     */
    public void searchAlbums(String term, long offset, long limit, AlbumListCallback callback)
    {
        Call<AlbumSearchResult> rspCall = getApi().searchAlbums(term, offset, limit);
        rspCall.enqueue(new Callback<AlbumSearchResult>() {
            @Override
            public void onResponse(Call<AlbumSearchResult> call, Response<AlbumSearchResult> response) {
                AlbumSearchResult res = response.body();
                if (res != null && res.getAlbums() != null)
                    callback.onResult(res.getAlbums().getTotal(), res.getAlbums().getItems());
                else {
                    logErrorBody("rspSearchAlbums: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse AlbumsRsp"));
                }
            }

            @Override
            public void onFailure(Call<AlbumSearchResult> call, Throwable t) {
                Log.i(LOG_TAG, "errSearchAlbums: " + t);
                callback.onError(t);
            }

        });
    }

    public void removeFavTrack(String id, ActionCallback callback)
    {
        getApi().delFavTrack(authToken, id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errDelFavTrack: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    public void searchArtists(String term, long offset, long limit, ArtistListCallback callback)
    {
        Call<ArtistsResponse> rspCall = getApi().searchArtists(term, offset, limit);
        rspCall.enqueue(new Callback<ArtistsResponse>() {
            @Override
            public void onResponse(Call<ArtistsResponse> call, Response<ArtistsResponse> response) {
                ArtistsResponse ret = response.body();
                if (ret != null && ret.getArtists() != null)
                    callback.onResult(ret.getArtists().getTotal(), ret.getArtists().getItems());
                else
                {
                    logErrorBody("rspSearchArtists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SearchRsp"));
                }
            }

            @Override
            public void onFailure(Call<ArtistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errSearchArtists: " + t);
                callback.onError(t);
            }

        });
    }

    /**
     * Sends nothing when not logged in or when id is null; in that case only a warning is logged
     * and the callback is never called.
     */
    public void deletePlaylist(String id, ActionCallback callback)
    {
        if (authToken != null && id != null) {
            getApi().delPlaylist(authToken, id).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (callback != null)
                        callback.onResult(response.code(), response.message());
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.i(LOG_TAG, "errDelPlaylist: " + t);
                    if (callback != null)
                        callback.onError(t);
                }
            });
        }
        else
        {
            Log.w(LOG_TAG, "delPlaylist "+(authToken == null)+" "+id);
        }
    }

    public void searchPlaylists(String term, long offset, long limit, PlaylistListCallback callback)
    {
        Call<PlaylistsResponse> rspCall = getApi().searchPlaylists(term, offset, limit);
        rspCall.enqueue(new Callback<PlaylistsResponse>() {
            @Override
            public void onResponse(Call<PlaylistsResponse> call, Response<PlaylistsResponse> response) {
                PlaylistsResponse ret = response.body();
                if (ret != null && ret.getPlaylists() != null)
                    callback.onResult(ret.getPlaylists().getTotal(), ret.getPlaylists().getItems());
                else
                {
                    logErrorBody("rspSearchPlaylists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SearchRsp"));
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
     * itemId names the playlist entry to remove, which the server receives as the item id.
     */
    public void removePlaylistTrack(String id, String itemId, ActionCallback callback) {
        getApi().delPlaylistTracks(authToken, id, itemId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errDelPlaylistItems: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    public void searchTracks(String term, long offset, long limit, TrackListCallback callback)
    {
        Call<SearchResult> rspCall = getApi().searchTracks(term, offset, limit);
        rspCall.enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                SearchResult ret = response.body();
                if (ret != null && ret.getTracks() != null)
                    callback.onResult(ret.getTracks().getTotal(), ret.getTracks().getItems());
                else
                {
                    logErrorBody("rspSearchTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SearchRsp"));
                }

            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable t) {
                Log.i(LOG_TAG, "errSearchTracks: " + t);
                callback.onError(t);
            }

        });
    }
    /**
     * Serves the cached album when the id matches, otherwise fetches the album with its tracks and
     * caches it, so a following getAlbumTracks for the same id makes no request.
     */
    public void getAlbum(String id, AlbumListCallback callback)
    {
        // currentAlbum.getId() must not be null here, since equals is called on it.
        if (currentAlbum != null && currentAlbum.getId().equals(id))
        {
            List<AlbumSummary> ret = new ArrayList<>();
            ret.add(currentAlbum);
            callback.onResult(1, ret);
        }
        else
        {
            // The same album-with-tracks request used by getAlbumTracks, so either method fills
            // the cache for the other.
            getApi().getAlbumWithTracks(authToken, id).enqueue(new Callback<Album>() {
                @Override
                public void onResponse(Call<Album> call, Response<Album> response) {
                    Album ret = response.body();
                    if (ret != null) {
                        currentAlbum = ret;
                        List<AlbumSummary> list = new ArrayList<>();
                        list.add(ret);
                        callback.onResult(1, list);
                    }
                    else
                    {
                        logErrorBody("rspGetAlbumTracks: ", response.errorBody());
                        callback.onError(new Throwable("failed to parse AlbumRsp"));
                    }
                }

                @Override
                public void onFailure(Call<Album> call, Throwable t) {
                    Log.i(LOG_TAG, "errGetAlbums: " + t);
                    callback.onError(t);
                }

            });
        }
    }

    /**
     * Uses the cached album only when it has a track list; otherwise it fetches and caches the
     * album. The callback always receives the album's whole track list and reported total.
     */
    public void getAlbumTracks(String id, long offset, long limit, TrackListCallback callback)
    {
        if (currentAlbum != null && currentAlbum.getId().equals(id) && currentAlbum.getTracks() != null && currentAlbum.getTracks().getItems() != null)
        {
            // Tracks from the album response lack their album link, so each one is pointed back at
            // the album before being handed out.
            for (Track track : currentAlbum.getTracks().getItems())
                track.setAlbum(currentAlbum);
            callback.onResult(currentAlbum.getTracks().getTotal(), currentAlbum.getTracks().getItems());
        }
        else {
            getApi().getAlbumWithTracks(authToken, id).enqueue(new Callback<Album>() {
                @Override
                public void onResponse(Call<Album> call, Response<Album> response) {
                    Album ret = response.body();
                    if (ret != null && ret.getTracks() != null) {
                        currentAlbum = ret;
                        if (ret.getTracks().getItems() != null)
                        {
                            for (Track track : ret.getTracks().getItems())
                                track.setAlbum(ret);
                        }
                        callback.onResult(ret.getTracks().getTotal(), ret.getTracks().getItems());
                    }
                    else
                    {
                        logErrorBody("rspGetAlbumTracks: ", response.errorBody());
                        callback.onError(new Throwable("failed to parse AlbumRsp"));
                    }
                }

                @Override
                public void onFailure(Call<Album> call, Throwable t) {
                    Log.i(LOG_TAG, "errGetAlbums: " + t);
                    callback.onError(t);
                }

            });
        }
    }

    /**
     * Produces the trackId form that getStreamUrl and getTrackFileUrl accept.
     */
    public static String buildTrackUri(String id)
    {
        return  TRACK_URI_PREFIX_TRACK_ID+id;
    }

    public String getAppId()
    {
        return apiHolder.getAppId();
    }

    public static int getAudioQuality()
    {
        return audioQuality;
    }

    /**
     * Every request goes through this; the API object is owned by apiHolder.
     */
    private QobuzRestAPI getApi()
    {
        return apiHolder.getApi();
    }

    /**
     * Restores a session from stored values; login is expected to be the JSON from serializeLogin.
     * If parsing fails or the user is missing, the raw login string becomes the country code and
     * the user id becomes an empty string.
     */
    public void setSessionParams(String authToken, String login, String userName)
    {
        QobuzClient.authToken = authToken;
        try {
            // Gson returns null for null input, so a null login string also ends in the fallback
            // branch through the exception that getUser raises.
            LoginResult loginResult = parseLogin(login);
            QobuzClient.countryCode = loginResult.getUser().getCountryCode();
            QobuzClient.userId = loginResult.getUser().getId();
        }
        catch (Exception e)
        {
            QobuzClient.countryCode = login;
            QobuzClient.userId = "";
        }
        username = userName;
        Log.i(LOG_TAG, "setSessionParams");
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    /**
     * Marks playback as playing from herePosition; only the first start of a registered session
     * sends a start report, and unregistered URLs are ignored.
     */
    public void onStreamStarted(String streamUrl, int herePosition)
    {
        StreamSession session = streamSessions.get(streamUrl);
        if (session != null) {
            if (session.state == 0) {
                // streamUrl must begin with one of the two track URI prefixes; the track id is
                // everything after that prefix.
                String trackId = streamUrl.startsWith(TRACK_URI_PREFIX_TRACK_ID)
                        ? streamUrl.substring(TRACK_URI_PREFIX_TRACK_ID.length())
                        : streamUrl.substring(TRACK_URI_PREFIX_ID.length());
                // streams of at most 45 seconds are reported as samples
                session.streamReport = startStreamReport(trackId, session.formatId, session.duration <= 45);
            }
            // Starting again from state 2 only resets the stretch start, so playedSeconds keeps
            // growing across pauses.
            session.position = herePosition;
            session.state = 1;
        }
    }

    /**
     * Pages the fixed search menu built in initCategories.
     */
    public void getSearchCategories(String id, long offset, long limit, CategoryCallback callback)
    {
        sendPage(searchCategories, offset, limit, callback);
    }

    /**
     * The first call on an instance loads the genre list from the server into the shared list and
     * pages it; later calls page the stored list without a request.
     */
    public void getGenreCategories(String id, long offset, long limit, CategoryCallback callback)
    {
        if (genresLoaded)
        {
            sendPage(genreCategories, offset, limit, callback);
        }
        else {
            getApi().getGenres().enqueue(new Callback<GenreHierarchy>() {
                @Override
                public void onResponse(Call<GenreHierarchy> call, Response<GenreHierarchy> response) {
                    GenreHierarchy ret = response.body();
                    if (ret != null && ret.getGenres() != null) {
                        // The "All genres" entry is added only when this first load was asked for
                        // offset 0, so it then becomes entry 0 ahead of the server's genres.
                        if (offset == 0)
                        {
                            NamedResource c = createCategoryWithImage(NO_GENRE_ID, "All genres", null);
                            genreCategories.add(c);
                        }

                        if (ret.getGenres().getItems() != null) {
                            for (GenreRef genre : ret.getGenres().getItems()) {
                                NamedResource c = createCategoryWithImage(genre.getId(), genre.getName(), null);
                                genreCategories.add(c);
                            }
                        }
                        // Set only after a successful response, so a failed load is retried on the
                        // next call.
                        genresLoaded = true;
                        sendPage(genreCategories, offset, limit, callback);
                    }
                    else
                    {
                        logErrorBody("rspGetGenres",response.errorBody());
                        callback.onError(new Throwable("failed to parse GenresRsp"));
                        Log.w(LOG_TAG,"rspGetGenres: "+response.errorBody());
                    }
                }

                @Override
                public void onFailure(Call<GenreHierarchy> call, Throwable t) {
                    Log.i(LOG_TAG, "errGetGenres: " + t);
                    callback.onError(t);
                }
            });
        }
    }

    /**
     * Pages the fixed discover menu built in initCategories.
     */
    public void getDiscoverCategories(String id, long offset, long limit, CategoryCallback callback)
    {
        sendPage(discoverCategories, offset, limit, callback);
    }

    /**
     * Closes the current playing stretch; playing from 30 and calling this at 90 adds 60 to
     * playedSeconds, stores 90 as position and moves the session to state 2, and a second call is
     * ignored until onStreamStarted runs again.
     */
    public void accumulatePlayTime(String streamUrl, int herePosition)
    {
        StreamSession session = streamSessions.get(streamUrl);
        if (session != null && session.state == 1) {
            int playedTime = (herePosition - session.position);
            session.playedSeconds += playedTime;
            session.position = herePosition;
            session.state = 2;
        }
    }


    /**
     * Pages the fixed collection menu built in initCategories.
     */
    public void getCollectionCategories(String id, long offset, long limit, CategoryCallback callback)
    {
        sendPage(collectionCategories, offset, limit, callback);
    }

    /**
     * The artist detail goes into a one-element List<Artist>, which compiles because ArtistDetail
     * is an Artist; this request sends no auth token.
     */
    public void getArtist(String id, ArtistListCallback callback)
    {
        Call<ArtistDetail> resp = getApi().getArtist(id);
        resp.enqueue(new Callback<ArtistDetail>() {
            @Override
            public void onResponse(Call<ArtistDetail> call, Response<ArtistDetail> response) {
                ArtistDetail ret = response.body();
                if (ret != null) {
                    List<Artist> list = new ArrayList<>();
                    list.add(ret);
                    callback.onResult(1, list);
                }
                else
                {
                    logErrorBody("rspGetArtist: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse ArtistRsp"));
                }
            }

            @Override
            public void onFailure(Call<ArtistDetail> call, Throwable t) {
                Log.i(LOG_TAG, "errGetArtist: " + t);
                callback.onError(t);
            }
        });

    }

    /**
     * Reads the album page embedded in the artist detail response, passing offset and limit to the
     * request.
     */
    public void getArtistAlbums(String id, long offset, long limit, AlbumListCallback callback)
    {

        getApi().getArtistWithAlbums(id, offset, limit).enqueue(new Callback<ArtistDetail>() {
            @Override
            public void onResponse(Call<ArtistDetail> call, Response<ArtistDetail> response) {
                ArtistDetail ret = response.body();
                if (ret != null && ret.getAlbums() != null)
                    callback.onResult(ret.getAlbums().getTotal(), ret.getAlbums().getItems());
                else
                {
                    logErrorBody("rspGetArtistAlbums: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse ArtistRsp"));
                }
            }

            @Override
            public void onFailure(Call<ArtistDetail> call, Throwable t) {
                Log.i(LOG_TAG, "errGetArtistAlbums: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Every HTTP response reaches onResult with its code and message; callback may be null.
     */
    public void subscribePlaylist(String id, ActionCallback callback)
    {
        getApi().subscribePlaylist(authToken, id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errSubscribePlaylist: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    /**
     * Blocking counterpart of login, so it must run off the main thread. Returns the login
     * result, or null when the body is missing or the call throws; the exception is only logged.
     */
    public LoginResult loginSync(String userName, String password)
    {
        LoginResult ret = null;
        // The app id is looked up under SOURCE_NAME and sent with the credentials.
        String appId = ApiKeys.getAppId(SOURCE_NAME);
        Call<LoginResult> resp = getApi().login(userName, password, appId);

        try {
            Response<LoginResult> loginResponse = resp.execute();

            ret = loginResponse.body();

            if (ret != null) {
                username = userName;
                authToken = ret.getUserAuthToken();
                UserProfile profile = ret.getUser();
                if (profile != null) {
                    userId = profile.getId();
                    countryCode = profile.getCountryCode();
                    if (profile.getDevice() != null)
                        sessionId = profile.getDevice().getId();
                    if (profile.getCredential() != null) {
                        if (profile.getCredential().getLabel() != null)
                            userPlan = profile.getCredential().getLabel();
                        if (profile.getCredential().getParameters() != null)
                            hasStreamingSubscription = profile.getCredential().getParameters().isStreamingSubscription();
                    }
                }
                Log.i(LOG_TAG, "syncLogin");
                // Enqueued asynchronously, so the purchased id lists may still be empty when
                // loginSync returns.
                loadPurchasedIds();
            }
        }
        catch (Exception t)
        {
            Log.w(LOG_TAG, "syncLogin " + t);
        }
        return ret;
    }

    /**
     * Returns one page of favourite albums with the server's total; callback must not be null.
     */
    public void getFavAlbums(long offset, long size, AlbumListCallback callback)
    {
        getApi().getFavAlbums(authToken, offset, size).enqueue(new Callback<AlbumSearchResult>() {
            @Override
            public void onResponse(Call<AlbumSearchResult> call, Response<AlbumSearchResult> response) {
                AlbumSearchResult res = response.body();
                if (res != null && res.getAlbums() != null) {
                    callback.onResult(res.getAlbums().getTotal(), res.getAlbums().getItems());
                }
                else
                {
                    logErrorBody("rspGetFavAlbums: ", response.errorBody());

                    callback.onError(new Throwable("failed to parse AlbumRsp"));
                }
            }

            @Override
            public void onFailure(Call<AlbumSearchResult> call, Throwable t) {
                Log.i(LOG_TAG, "errGetFavAlbums: " + t);
                callback.onError(t);
            }
        });
    }

    public void unsubscribePlaylist(String id, ActionCallback callback)
    {
        getApi().unsubscribePlaylist(authToken, id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errUnsubscribePlaylist: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    public void getFavArtists(long offset, long size, ArtistListCallback callback)
    {
        getApi().getFavArtists(authToken, offset, size).enqueue(new Callback<ArtistsResponse>() {
            @Override
            public void onResponse(Call<ArtistsResponse> call, Response<ArtistsResponse> response) {
                ArtistsResponse res = response.body();
                if (res != null && res.getArtists() != null) {
                    callback.onResult(res.getArtists().getTotal(), res.getArtists().getItems());
                }
                else
                {
                    logErrorBody("rspGetFavArtists: ", response.errorBody());

                    callback.onError(new Throwable("failed to parse ArtistsRsp"));
                }
            }

            @Override
            public void onFailure(Call<ArtistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetFavArtists: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * On success the updated playlist comes back as a one-element list with total 1.
     */
    public void updatePlaylist(String id, String name, String description, PlaylistListCallback callback)
    {
        getApi().updatePlaylist(authToken, id, name, description).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                Playlist res = response.body();
                if (res != null) {
                    List<Playlist> list = new ArrayList<>();
                    list.add(res);
                    callback.onResult(1, list);
                }
                else
                {
                    logErrorBody("rspUpdatePlaylist: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse PlaylistsRsp"));
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                Log.i(LOG_TAG, "errUpdatePlaylist: " + t);
                callback.onError(t);
            }
        });
    }

    public void getFavTracks(long offset, long size, TrackListCallback callback)
    {
        getApi().getFavTracks(authToken, offset, size).enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                SearchResult res = response.body();
                if (res != null && res.getTracks() != null)
                    callback.onResult(res.getTracks().getTotal(), res.getTracks().getItems());
                else
                {
                    logErrorBody("rspGetFavTracks: ", response.errorBody());

                    callback.onError(new Throwable("failed to parse TrackRsp"));
                }
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable t) {
                Log.i(LOG_TAG, "errGetFavTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Collects the query as a map of parameters; type is one of the *_TYPE feature names and
     * selects which featured list is returned.
     */
    public void getFeaturedAlbumsByGenre(String genreId, String type, long offset, long size, AlbumListCallback callback)
    {
        Map<String, Object> options = new HashMap<>();
        options.put("type", type);
        options.put("offset", offset);
        options.put("limit", size);
        // A null genre or NO_GENRE_ID leaves genre_ids out, so the list covers all genres.
        if (genreId != null && !NO_GENRE_ID.equals(genreId))
            options.put("genre_ids", genreId);

        getApi().getFeaturedAlbums(options).enqueue(new Callback<AlbumSearchResult>() {
            @Override
            public void onResponse(Call<AlbumSearchResult> call, Response<AlbumSearchResult> response) {
                AlbumSearchResult ret = response.body();
                if (ret != null && ret.getAlbums() != null)
                    callback.onResult(ret.getAlbums().getTotal(), ret.getAlbums().getItems());
                else
                {
                    logErrorBody("rspGetFeatureAlbumsByGenre: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse AlbumRsp"));
                }
            }

            @Override
            public void onFailure(Call<AlbumSearchResult> call, Throwable t) {
                Log.i(LOG_TAG, "errGetFeaturedAlbumsByGenre: " + t);
                callback.onError(t);
            }

        });
    }

    public void getFeaturedPlaylistsByGenre(String genreId, long offset, long size, PlaylistListCallback callback)
    {
        Map<String, Object> options = new HashMap<>();
        // Always asks for the same feature type as EDITOR_PICKS_TYPE.
        options.put("type", "editor-picks");
        options.put("offset", offset);
        options.put("limit", size);
        if (genreId != null && !NO_GENRE_ID.equals(genreId))
            options.put("genre_ids", genreId);
        getApi().getFeaturedPlaylists(options).enqueue(new Callback<PlaylistsResponse>() {
            @Override
            public void onResponse(Call<PlaylistsResponse> call, Response<PlaylistsResponse> response) {
                PlaylistsResponse ret = response.body();
                if (ret != null && ret.getPlaylists() != null)
                    callback.onResult(ret.getPlaylists().getTotal(), ret.getPlaylists().getItems());
                else
                {
                    logErrorBody("rspGetPlaylistsByGenre: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse PlaylistRsp"));
                }
            }

            @Override
            public void onFailure(Call<PlaylistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetPlaylistsByGenre: " + t);
                callback.onError(t);
            }

        });
    }

    /**
     * Pages the logged-in user's playlists, the same endpoint findInFavPlaylists walks.
     */
    public void getMyPlaylists(long offset, long size, PlaylistListCallback callback) {
        getApi().getMyPlaylists(authToken, offset, size).enqueue(new Callback<PlaylistsResponse>() {
            @Override
            public void onResponse(Call<PlaylistsResponse> call, Response<PlaylistsResponse> response) {
                PlaylistsResponse ret = response.body();
                if (ret != null && ret.getPlaylists() != null)
                    callback.onResult(ret.getPlaylists().getTotal(), ret.getPlaylists().getItems());
                else
                {
                    logErrorBody("rspGetMyPlaylists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse PlaylistRsp"));
                }
            }

            @Override
            public void onFailure(Call<PlaylistsResponse> call, Throwable t) {
                Log.i(LOG_TAG, "errGetMyPlaylists: " + t);
                callback.onError(t);
            }

        });
    }

    /**
     * The playlist is returned as a one-element list with total 1; a missing body goes to onError.
     */
    public void getPlaylist(String id, PlaylistListCallback callback)
    {
        getApi().getPlaylist(authToken, id).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                Playlist p = response.body();
                if (p != null) {
                    List<Playlist> list = new ArrayList<>();
                    list.add(p);
                    callback.onResult(1, list);
                }
                else
                {
                    logErrorBody("rspGetPlaylist: ", response.errorBody());

                    callback.onError(new Throwable("failed to parse PlaylistsRsp"));
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                Log.i(LOG_TAG, "errGetPlaylist: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Fetches the playlist with its tracks and passes on the track total from that response.
     */
    public void getPlaylistTracks(String id, long offset, long size, TrackListCallback callback)
    {
        getApi().getPlaylistWithTracks(authToken, id).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                Playlist p = response.body();
                if (p != null && p.getTracks() != null) {
                    ArrayList<Track> tracks = new ArrayList<>();
                    if (p.getTracks().getItems() != null)
                    {
                        // A List<PlaylistTrack> cannot be passed as a List<Track>, so each entry
                        // is copied into a new list of the supertype.
                        for (PlaylistTrack track : p.getTracks().getItems())
                        {
                            tracks.add(track);
                        }
                    }
                    callback.onResult(p.getTracks().getTotal(), tracks);
                }
                else
                {
                    logErrorBody("rspGetPlaylistTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse PlaylistRsp"));
                }
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                Log.i(LOG_TAG, "errGetPlaylistTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Sends only the auth token and passes the server's album page on unchanged.
     */
    public void getPurchasedAlbums(long offset, long size, AlbumListCallback callback)
    {
        getApi().getPurchasedAlbums(authToken).enqueue(new Callback<AlbumSearchResult>() {
            @Override
            public void onResponse(Call<AlbumSearchResult> call, Response<AlbumSearchResult> response) {
                AlbumSearchResult rsp = response.body();
                if (rsp != null && rsp.getAlbums() != null)
                    callback.onResult(rsp.getAlbums().getTotal(), rsp.getAlbums().getItems());
                else
                {
                    logErrorBody("rspGetAlbums: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse AlbumRsp"));
                }
            }

            @Override
            public void onFailure(Call<AlbumSearchResult> call, Throwable t) {
                Log.i(LOG_TAG, "errGetAlbums: " + t);
                callback.onError(t);
            }

        });
    }

    /**
     * Sends only the auth token and passes the server's track page on unchanged.
     */
    public void getPurchasedTracks(long offset, long size, TrackListCallback callback)
    {
        getApi().getPurchasedTracks(authToken).enqueue(new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                SearchResult res = response.body();
                if (res != null && res.getTracks() != null)
                    callback.onResult(res.getTracks().getTotal(), res.getTracks().getItems());
                else
                {
                    logErrorBody("rspGetTracks: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse TrackRsp"));
                }
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable t) {
                Log.i(LOG_TAG, "errGetTracks: " + t);
                callback.onError(t);
            }
        });
    }

    /**
     * Sends no auth token; the related-artist page is handed on as received.
     */
    public void getSimilarArtists(String id, long offset, long limit, ArtistListCallback callback)
    {
        getApi().getSimilarArtists(id, offset, limit).enqueue(new Callback<ArtistsResponse>() {
            @Override
            public void onResponse(Call<ArtistsResponse> call, Response<ArtistsResponse> response) {
                ArtistsResponse ret = response.body();
                if (ret != null && ret.getArtists() != null)
                    callback.onResult(ret.getArtists().getTotal(), ret.getArtists().getItems());
                else
                {
                    logErrorBody("rspGetRrelatedArtists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse ArtistsRsp"));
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
     * Returns the playable URL for a track URI, or null when not logged in, when itemId is null or
     * has neither track prefix, or when the lookup fails; it blocks through getTrackFileUrl.
     */
    public String getStreamUrl(String itemId)
    {
        String ret = null;

        if (authToken == null)
        {
            Log.w(LOG_TAG, "getStreamUrl: userAuthToken is null");
        }
        // only handle the qobuz scheme
        else if (itemId != null && (itemId.startsWith(TRACK_URI_PREFIX_ID) || itemId.startsWith(TRACK_URI_PREFIX_TRACK_ID))) {
            TrackFileUrl fileUrl = getTrackFileUrl(itemId);
            if (fileUrl != null)
                ret = fileUrl.getUrl();
        }

        return ret;
    }

    /**
     * Runs the signed file-URL request synchronously, so it must be called off the main thread;
     * itemId must not be null, and the result is null when the prefix is unknown, there is no
     * token, or the request fails.
     */
    public TrackFileUrl getTrackFileUrl(String itemId)
    {
        TrackFileUrl ret = null;

        String trackId = null;
        // The two prefixes differ before their final parameter name, so at most one of them
        // matches.
        if (itemId.startsWith(TRACK_URI_PREFIX_ID))
            trackId = itemId.substring(TRACK_URI_PREFIX_ID.length());
        else if (itemId.startsWith(TRACK_URI_PREFIX_TRACK_ID))
            trackId = itemId.substring(TRACK_URI_PREFIX_TRACK_ID.length());

        if (authToken != null && trackId != null) {
            // Sends whatever format id setAudioQuality stored, as a decimal string.
            String formatId = Integer.toString(getAudioQuality());
            Log.i(LOG_TAG, "looking up " + formatId + " streamurl for track " + trackId);
            // The same seconds value is hashed into the signature and sent as the timestamp, so
            // they always agree.
            String timeStamp = Long.toString(System.currentTimeMillis() / 1000);
            // The pieces are concatenated without separators in a fixed order: for format 6 and
            // track 123 the string starts "trackgetFileUrlformat_id6track_id123", followed by the
            // timestamp and SIGNING_SECRET.
            String unhashed = "trackgetFileUrlformat_id"+formatId+"track_id"+trackId+timeStamp+SIGNING_SECRET;
            String hashed = HashUtils.hash(unhashed);

            Call<TrackFileUrl> call = getApi().getFileUrl(authToken, timeStamp, hashed, trackId, formatId);
            try {
                // Exceptions from the blocking call are logged and leave the result null.
                Response<TrackFileUrl> rsp = call.execute();
                ret = rsp.body();
                if (ret == null) {
                    logErrorBody("rspGetFileUrl: ", rsp.errorBody());
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }

        return ret;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getUsername()
    {
        return username;
    }

    public void getFeaturedCategories(String id, long offset, long limit, CategoryCallback callback)
    {
        sendPage(featuredCategories, offset, limit, callback);
    }

    /**
     * Starts the paged search at offset 0 with the 50-item page size that the search keeps.
     */
    public void checkArtistFavourite(String id, ActionCallback callback)
    {
        findInFavArtists(id, 0, 50, callback);
    }

    /**
     * Starts the paged playlist search at offset 0 with a 50-item page.
     */
    public void checkPlaylistFavourite(String id, ActionCallback callback)
    {
        findInFavPlaylists(id, 0, 50, callback);
    }

    public String getAuthToken()
    {
        return authToken;
    }

    /**
     * Makes a single request for the first 50 favourite albums and looks for the id among them,
     * answering "yes" or "no" with status 0.
     */
    public void checkAlbumFavourite(String id, ActionCallback callback)
    {
        getApi().getCollectionFavAlbums(authToken, id, 0L, 50L).enqueue(new Callback<AlbumPage>() {
            @Override
            public void onResponse(Call<AlbumPage> call, Response<AlbumPage> response) {
                AlbumPage rsp = response.body();
                boolean found = false;
                if (rsp != null && rsp.getItems() != null) {
                    for (AlbumSummary album : rsp.getItems()) {
                        if (id.equals(album.getId())) {
                            found = true;
                            break;
                        }
                    }
                }
                // A missing body or item list counts as "no" rather than an error; only transport
                // failures reach onError.
                if (found)
                    callback.onResult(0,"yes");
                else
                    callback.onResult(0,"no");
            }

            @Override
            public void onFailure(Call<AlbumPage> call, Throwable t) {
                Log.i(LOG_TAG, "errGetAlbums: "+t);
                callback.onError(t);
            }
        });
    }

    public void addFavAlbum(String id, ActionCallback callback)
    {
        getApi().addFavAlbum(authToken, id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errAddFavAlbum: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    /**
     * Same single 50-item check as checkAlbumFavourite, over favourite tracks; a missing body also
     * gives "no".
     */
    public void checkTrackFavourite(String id, ActionCallback callback)
    {
        getApi().getCollectionFavTracks(authToken, id, 0L, 50L).enqueue(new Callback<TrackPage>() {
            @Override
            public void onResponse(Call<TrackPage> call, Response<TrackPage> response) {
                TrackPage rsp = response.body();
                boolean found = false;
                if (rsp != null && rsp.getItems() != null) {
                    for (Track track : rsp.getItems()) {
                        if (id.equals(track.getId())) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found)
                    callback.onResult(0,"yes");
                else
                    callback.onResult(0,"no");
            }

            @Override
            public void onFailure(Call<TrackPage> call, Throwable t) {
                Log.i(LOG_TAG, "errGetTracks: "+t);
                callback.onError(t);
            }
        });
    }

    public void addFavArtist(String id, ActionCallback callback)
    {
        getApi().addFavArtist(authToken, id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errAddFavArtist: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    public void addFavTrack(String id, ActionCallback callback)
    {
        getApi().addFavTrack(authToken, id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (callback != null)
                    callback.onResult(response.code(), response.message());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i(LOG_TAG, "errAddFavTrack: " + t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }

    /**
     * Produces the JSON that parseLogin and setSessionParams read back.
     */
    public String serializeLogin(LoginResult login)
    {
        return gson.toJson(login);
    }

    /**
     * Returns null for null input; throws if the text is not valid JSON.
     */
    public LoginResult parseLogin(String s)
    {
        return gson.fromJson(s, LoginResult.class);
    }

    /**
     * The created playlist is returned as a one-element list with total 1; callback must not be
     * null.
     */
    public void addPlaylist(String name, String description, PlaylistListCallback callback)
    {
        getApi().addPlaylist(authToken, name, description).enqueue(new Callback<Playlist>() {
                @Override
                public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                    Playlist res = response.body();
                    if (res != null) {
                        List<Playlist> list = new ArrayList<>();
                        list.add(res);
                        callback.onResult(1, list);
                    }
                    else {
                        logErrorBody("rspAddPlaylist",response.errorBody());

                        callback.onError(new Throwable("failed to parse PlaylistsRsp"));
                    }
                }

                @Override
                public void onFailure(Call<Playlist> call, Throwable t) {
                    Log.i(LOG_TAG, "errAddPlaylist: " + t);
                    callback.onError(t);
                }
            }
        );
    }

    /**
     * ids is passed to the request unchanged; every HTTP response reaches onResult, and callback
     * may be null.
     */
    public void addPlaylistTrack(String id, String ids, String afterItem, ActionCallback callback)
    {
        getApi().addPlaylistTracks(authToken, id, ids).enqueue(
                new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (callback != null)
                            callback.onResult(response.code(), response.message());
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.i(LOG_TAG, "errAddPlaylistItems: " + t);
                        if (callback != null)
                            callback.onError(t);
                    }
                });
    }

    /**
     * Loads the purchased album and track ids for the current token; on failure the previous lists
     * stay in place.
     */
    public void loadPurchasedIds()
    {
        getApi().getPurchasedIds(authToken).enqueue(
                new Callback<FavoriteContent>() {
                    @Override
                    public void onResponse(Call<FavoriteContent> call, Response<FavoriteContent> response) {
                        FavoriteContent res = response.body();
                        if (res != null) {
                            // Fresh lists replace the old ones instead of clearing them, so a list
                            // obtained before this point keeps its old contents.
                            purchasedAlbumIds = new ArrayList<>();
                            if (res.getAlbums() != null && res.getAlbums().getItems() != null)
                            {
                                for (AlbumSummary albumSummary : res.getAlbums().getItems())
                                {
                                    purchasedAlbumIds.add(albumSummary.getId());
                                }
                            }
                            purchasedTrackIds = new ArrayList<>();
                            if (res.getTracks() != null && res.getTracks().getItems() != null)
                            {
                                for (Track track : res.getTracks().getItems())
                                {
                                    purchasedTrackIds.add(track.getId());
                                }
                            }
                            Log.i(LOG_TAG, "purchased "+purchasedAlbumIds.size()+" albums and "+purchasedTrackIds.size()+" tracks");
                        }
                        else
                            logErrorBody("rspLoadIds: ", response.errorBody());
                    }

                    @Override
                    public void onFailure(Call<FavoriteContent> call, Throwable t) {
                        Log.i(LOG_TAG, "errGetTracks: " + t);
                    }
                });
    }

    /**
     * Must run before onStreamStarted, which ignores unknown URLs; registering a URL again
     * replaces its session and drops any unsent time.
     */
    public void registerStream(String url, TrackFileUrl fileUrl)
    {
        StreamSession session = new StreamSession();
        session.formatId = fileUrl.getFormatId();
        session.duration = fileUrl.getDuration();
        session.state = 0;
        streamSessions.put(url, session);
    }

    /**
     * Asynchronous login: fills the static session fields, notifies the callback, then loads
     * purchased ids.
     */
    public void login(String userName, String password, LoginCallback callback)
    {
        String appId = ApiKeys.getAppId(SOURCE_NAME);
        getApi().login(userName, password, appId).enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                LoginResult ret = response.body();

                if (ret != null) {
                    username = userName;
                    authToken = ret.getUserAuthToken();
                    UserProfile profile = ret.getUser();
                    if (profile != null) {
                        userId = profile.getId();
                        countryCode = profile.getCountryCode();
                        if (profile.getDevice() != null)
                            sessionId = profile.getDevice().getId();
                        if (profile.getCredential() != null) {
                            if (profile.getCredential().getLabel() != null)
                                userPlan = profile.getCredential().getLabel();
                            if (profile.getCredential().getParameters() != null)
                                hasStreamingSubscription = profile.getCredential().getParameters().isStreamingSubscription();
                        }
                    }
                    Log.i(LOG_TAG, "login");
                    // The session statics are already set when the callback runs, so it may
                    // immediately make authenticated calls.
                    if (callback != null)
                        callback.onResult(ret.getUserAuthToken(), profile != null ? profile.getCountryCode() : null, profile != null ? profile.getId() : null);
                    // Runs after the callback, so purchased ids are not yet available when
                    // onResult is called.
                    loadPurchasedIds();
                }
                else {
                    // On this error path callback is used without a null check, so a null callback
                    // is only allowed when failures are impossible.
                    logErrorBody("rspLogin",response.errorBody());
                    callback.onError(new Throwable("failed to parse LoginRsp"));
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                Log.i(LOG_TAG, "errLogin: "+t);
                if (callback != null)
                    callback.onError(t);
            }
        });
    }
}
