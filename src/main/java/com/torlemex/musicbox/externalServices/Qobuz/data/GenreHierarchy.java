/*
 * Gson model of a genre listing: the outer object holds a page under "genres", and that page holds
 * the GenreRef entries under "items".
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GenreHierarchy {

    @Expose
    @SerializedName("genres")
    private GenrePage genres;

    public GenrePage getGenres() {
        return genres;
    }

    public static class GenrePage {

        @Expose
        @SerializedName("items")
        private List<GenreRef> items = null;

        public List<GenreRef> getItems() {
            return items;
        }
    }
}
