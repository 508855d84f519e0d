/*
 * Wrapper that Gson reads for the related-artists list under "artists".
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import java.util.List;

public class ArtistsResponse {
    public List<Artist> artists;
}
