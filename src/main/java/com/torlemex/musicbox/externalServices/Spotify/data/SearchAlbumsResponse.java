/*
 * Album search results, paged as Album2 objects, not full albums.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class SearchAlbumsResponse {
    public Paging<Album2> albums;
}
