/*
 * Gson model of an artist object: the name, mbid, image list and bio are read from the JSON keys
 * of the same names, and any key missing from the body leaves its field null. setBio lets a caller
 * replace the bio after parsing.
 */
package app.lastfm;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Artist {

    @SerializedName("name")
    private String name;
    @SerializedName("mbid")
    private String mbid;
    @SerializedName("image")
    private List<Image> images;
    @SerializedName("bio")
    private Bio bio;

    public String getName() {
        return name;
    }

    public String getMbid() {
        return mbid;
    }

    public List<Image> getImages() {
        return images;
    }

    public Bio getBio() {
        return bio;
    }

    public void setBio(Bio bio) {
        this.bio = bio;
    }
}
