/*
 * Three sizes of one picture, each a Thumbnail with a url and a pixel size; any of the three may
 * be null.
 */
package youtube.model;

import com.google.gson.annotations.SerializedName;

/**
 * The pictures of a resource in their sizes.
 */
public class ThumbnailSet {

    /**
     * Gson maps the JSON key "default" onto this field; "default" is a Java keyword and cannot
     * name a field.
     */
    @SerializedName("default")
    private Thumbnail defaultThumbnail;
    private Thumbnail medium;
    private Thumbnail high;

    public Thumbnail getDefaultThumbnail() {
        return defaultThumbnail;
    }

    public Thumbnail getMedium() {
        return medium;
    }

    public Thumbnail getHigh() {
        return high;
    }

    public static class Thumbnail {

        private String url;
        /**
         * Primitive, so a missing width or height reads as 0.
         */
        private int width;
        private int height;

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
