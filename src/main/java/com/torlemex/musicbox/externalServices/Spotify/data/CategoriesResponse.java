/*
 * Wrapper that Gson reads for a page of categories under "categories".
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

public class CategoriesResponse {
    public Paging<CategoryInfo> categories;
}
