/*
 * Gson wrapper for the nested similarartists.artist list, read as Artist objects;
 * getSimilarArtists returns null when the body has no similarartists object, and getArtists
 * returns null when that object has no artist key.
 */
package app.lastfm;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of artist.getsimilar.
 */
public class SimilarArtistsResponse {

    @SerializedName("similarartists")
    private SimilarArtists similarArtists;

    public SimilarArtists getSimilarArtists() {
        return similarArtists;
    }

    public static class SimilarArtists {

        @SerializedName("artist")
        private List<Artist> artists;

        public List<Artist> getArtists() {
            return artists;
        }
    }
}
