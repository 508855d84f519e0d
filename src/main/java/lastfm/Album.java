/*
 * Holds an album name, which Gson fills from the JSON key "name".
 */
package lastfm;

import com.google.gson.annotations.SerializedName;

public class Album {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
