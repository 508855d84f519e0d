package app.lastfm;

import com.google.gson.annotations.SerializedName;

/**
 * An image url ("#text") with its size: small, medium, large, extralarge or mega.
 */
public class Image {

    @SerializedName("#text")
    private String text;
    @SerializedName("size")
    private String size;

    public String getText() {
        return text;
    }

    public String getSize() {
        return size;
    }
}
