/*
 * Gson model of a track object: its name and the wiki block, each null when absent.
 */
package app.lastfm;

import com.google.gson.annotations.SerializedName;

public class Track {

    @SerializedName("name")
    private String name;
    @SerializedName("wiki")
    private Wiki wiki;

    public String getName() {
        return name;
    }

    public Wiki getWiki() {
        return wiki;
    }
}
