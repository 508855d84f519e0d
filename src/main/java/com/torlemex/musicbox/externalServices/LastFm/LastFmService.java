/*
 * Wraps the Last.fm REST calls in asynchronous loaders. Each load method builds a Call through
 * getApi, enqueues it and reports the outcome to a small callback interface with onSuccess and
 * onError. Transport failures reach onError with the Retrofit exception. A response with no parsed
 * body is logged through logError and turned into a new Throwable, except in loadTrackInfo, which
 * passes null to onSuccess instead. Free text from the service, the artist bio and the track wiki,
 * goes through stripHtml before delivery, and getInstance hands out one shared instance.
 */
package com.torlemex.musicbox.externalServices.LastFm;

import android.util.Log;

import java.util.List;

import lastfm.Album;
import app.lastfm.Artist;
import app.lastfm.ArtistResponse;
import app.lastfm.Bio;
import app.lastfm.SimilarArtistsResponse;
import app.lastfm.TopAlbums;
import app.lastfm.Track;
import app.lastfm.TrackResponse;
import app.lastfm.Wiki;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Calls the Last.fm web service and passes the results to the given callbacks.
 */


public class LastFmService {
    private static final String LOG_TAG = "LastFm";

    public static final String SOURCE_ID = "LASTFM";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LastFmService instance;

    /**
     * Logs the error body of a failed response. If the body is null or reading it throws, the
     * catch logs that exception instead, so logging does not stop the onError call that follows.
     */
    private void logError(String action, ResponseBody body) {
        try {
            Log.w(LOG_TAG, action + ": error " + body.string());

        } catch (Exception e) {
            Log.w(LOG_TAG, action + ": " + e);
        }
    }

    /**
     * Source of the Retrofit proxy returned by getApi; built once per service, so the shared
     * instance uses one client for all calls.
     */
    private LastFmApiClient api = new LastFmApiClient();
    /**
     * Creates the instance on first use and returns that same object on every later call.
     */
    public static LastFmService getInstance() {
        if (instance == null) {
            instance = new LastFmService();
        }
        return instance;
    }

    public interface TextCallback {
        void onSuccess(String i);
        void onError(Throwable e);
    }

    public interface CountedTextCallback {
        void onSuccess(int count, String i);
        void onError(Throwable e);
    }

    /**
     * In both list callbacks, count is the size of the list passed as content.
     */
    public interface AlbumsCallback {
        void onSuccess(int count, List<Album> content);
        void onError(Throwable e);
    }

    public interface SimilarArtistsCallback {
        void onSuccess(int count, List<Artist> content);
        void onError(Throwable e);
    }


    public interface ArtistInfoCallback {
        void onSuccess(Artist existingArtist);
        void onError(Throwable e);
    }

    public interface TrackInfoCallback {
        void onSuccess(Track existingArtist);
        void onError(Throwable e);
    }

    // Strips HTML tags and a few entities from service text
    private String stripHtml(String unstripped){
        // unstripped must not be null, since replaceAll is called on it directly; for example
        // "<p>Hi</p>" becomes "Hi".
        String i = unstripped.replaceAll("<(.*?)\\>","");//Removes all items in brackets
        // Removes an unclosed tag running from "<" to the end of its line; the pattern ends in an
        // escaped newline, so that newline is removed too.
        i = i.replaceAll("<(.*?)\\\n","");
        // Only the first match is removed: "x>y>z" becomes "y>z".
        i = i.replaceFirst("(.*?)\\>", "");//Removes any text up to a leftover closing bracket
        // Entities are deleted rather than replaced: "a&nbsp;b" becomes "ab" and "A&amp;B" becomes
        // "AB".
        i = i.replaceAll("&nbsp;","");
        i = i.replaceAll("&amp;","");
        return i;
    }


    /**
     * Requests `number` top albums for the artist. The callback gets the albums list and its size,
     * or onError with a parse-failure Throwable after the error body is logged.
     */
    public void loadTopAlbums(String artistId, long index, long number, final AlbumsCallback callback) {

        Call<TopAlbums> albumsRsp = this.getApi().getArtistTopAlbums(artistId, number);
        albumsRsp.enqueue(new Callback<TopAlbums>() {
            @Override public void onFailure(Call<TopAlbums> call, Throwable e) {
                Log.i(LOG_TAG, "errGetAlbums: " + e);
                callback.onError(e);
            }
            @Override public void onResponse(Call<TopAlbums> call, Response<TopAlbums> response) {
                TopAlbums albumsInfo = response.body();

                // body() is null for a non-successful status or an unparsed response; errorBody
                // then holds the server text.
                if (albumsInfo == null) {
                    logError("rspGetAlbums: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse AlbumsRsp"));

                } else {
                    callback.onSuccess(albumsInfo.getAlbums().size(),  albumsInfo.getAlbums());
                }
            }
        });
    }

    /**
     * The artist passed to onSuccess may be null when the response has none. If it has a bio, the
     * bio's content and summary have HTML stripped in place before the callback.
     */
    public void loadArtistInfo(String artistId, final ArtistInfoCallback completion) {

        Call<ArtistResponse> call = this.getApi().getArtistInfo(artistId);
        call.enqueue(new Callback<ArtistResponse>() {
            @Override public void onFailure(Call<ArtistResponse> call, Throwable e) {
                Log.i(LOG_TAG, "errGetRecommendedArtistInfo: " + e);
                completion.onError(e);
            }
            @Override public void onResponse(Call<ArtistResponse> call, Response<ArtistResponse> response) {

                ArtistResponse artistResponse = response.body();
                if (artistResponse == null) {
                    logError("rspGetArtistInfo: ", response.errorBody());
                    completion.onError(new Throwable("failed to parse artistRsp"));


                } else {
                    Artist artist = artistResponse.getArtist();
                    if (artist != null) {
                        Bio bio = artist.getBio();
                        if (bio != null) {
                            bio.setContent(stripHtml(bio.getContent()));
                            bio.setSummary(stripHtml(bio.getSummary()));
                            artist.setBio(bio);
                        }
                    }
                    completion.onSuccess(artist);
                }
            }
        });
    }




    /**
     * number is sent as the limit parameter of the similar-artists call.
     */
    public void loadSimilarArtists(String artistId, long index, long number, final SimilarArtistsCallback callback) {

        Call<SimilarArtistsResponse> similarRsp = this.getApi().getSimilarArtists(artistId , number);
        similarRsp.enqueue(new Callback<SimilarArtistsResponse>() {
            @Override public void onFailure(Call<SimilarArtistsResponse> call, Throwable e) {
                Log.i(LOG_TAG, "errGetRelatedArtists: " + e);
                callback.onError(e);
            }
            @Override public void onResponse(Call<SimilarArtistsResponse> call, Response<SimilarArtistsResponse> response) {
                SimilarArtistsResponse artistsInfo = response.body();

                // Both the body and its similar-artists wrapper must be present; if either is
                // missing, the response is treated as a parse failure.
                if (artistsInfo == null || artistsInfo.getSimilarArtists() == null) {
                    logError("rspGetRrelatedArtists: ", response.errorBody());
                    callback.onError(new Throwable("failed to parse SimilarArtistsRsp"));

                } else {
                    // An empty list is not an error. It is logged at verbose level and delivered
                    // as onSuccess with a count of 0.
                    if (artistsInfo.getSimilarArtists().getArtists().size() == 0) {
                        Log.v(LOG_TAG, "LastFM no matches: " + response.body());
                    }
                    callback.onSuccess(artistsInfo.getSimilarArtists().getArtists().size(),  artistsInfo.getSimilarArtists().getArtists());
                }
            }
        });
    }


    /**
     * Normalizes artist and title before the lookup, then passes the track, possibly null, to
     * onSuccess; onError fires only from onFailure.
     */
    public void loadTrackInfo(String artistId, String title, final TrackInfoCallback callback) {

        // Trace for "Rock & Rolls' (Live)": removing apostrophes gives "Rock & Rolls (Live)".
        // Dropping the parenthesized part gives "Rock & Rolls". Turning each non-alphanumeric
        // character into a space gives "Rock   Rolls". Accented letters become spaces too.
        String strippedArtist = artistId.replaceAll("'", "");
        String strippedTitle = title.replaceAll("'", "");
        // Removes a "(...)" group with no inner ")" together with the whitespace on both sides, so
        // "A (x) B" becomes "AB".
        strippedArtist = strippedArtist.replaceAll( "\\s*\\([^\\)]*\\)\\s*" , "");
        strippedTitle = strippedTitle.replaceAll( "\\s*\\([^\\)]*\\)\\s*" , "");
        strippedArtist = strippedArtist.replaceAll("[^A-Za-z0-9]" , " ");
        strippedTitle = strippedTitle.replaceAll("[^A-Za-z0-9]" , " ");
        Log.v(LOG_TAG,"getTrackInfo: " + strippedArtist + " :" + strippedTitle);
        Call<TrackResponse> call = this.getApi().getTrackInfo( strippedArtist, strippedTitle);
        call.enqueue(new Callback<TrackResponse>() {
            @Override public void onFailure(Call<TrackResponse> call, Throwable e) {
                Log.i(LOG_TAG, "errGetRecommendedArtistInfo: " + e);
                callback.onError(e);
            }
            @Override public void onResponse(Call<TrackResponse> call, Response<TrackResponse> response) {
                TrackResponse trackRsp = response.body();
                // A missing body, for example on an error status, gives a null track rather than
                // an onError call.
                Track track = trackRsp != null ? trackRsp.getTrack() : null;

                if (track != null) {
                    Wiki wiki = track.getWiki();
                    // Only one field is cleaned: the content when present, otherwise the summary.
                    // When content exists, the summary stays as received.
                    if (track.getWiki() != null) {
                        if (wiki.getContent() != null) {
                            track.getWiki().setContent(stripHtml(trackRsp.getTrack().getWiki().getContent()));
                        } else if (wiki.getSummary() != null) {
                            track.getWiki().setSummary(stripHtml(trackRsp.getTrack().getWiki().getSummary()));
                        }
                    }
                }
                // Receives null when the response carried no track.
                callback.onSuccess(track);
            }
        });

    }

    /**
     * Asks the client for the proxy on each call rather than caching it here.
     */
    private LastFmRestAPI getApi() {
        return this.api.getApi();
    }

}
