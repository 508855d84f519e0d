package com.torlemex.musicbox.bookmark;

import java.util.Date;

/**
 * Bookmark with image brightness and sharpness. BookmarkManager.toXml writes both as extra
 * elements and parseBookmark sets them back through the setters.
 */
public class ImageBookmark extends Bookmark {

    /**
     * brightness and sharpness unset value
     */
    public static final int UNSET_VALUE = -1;
    /**
     * brightness
     */
    private int brightness = UNSET_VALUE;

    /**
     * sharpness
     */
    private int sharpness = UNSET_VALUE;

    /**
     * Default constructor, leave parameters unset
     */
    public ImageBookmark() {

    }

    /**
     * Constructor
     *
     * @param bookmarkId       bookmark ID (unique per bookmark list)
     * @param bookmarkObjectId The bookmarked object ID
     * @param relativePosition The relative timePosition
     * @param creationDate     The creation date of the bookmark
     * @param brightness       Brightness value
     * @param sharpness        Sharpness value
     * @param title            The title of the bookmarked object
     * @param deviceUdn        The device UDN
     */
    public ImageBookmark(String bookmarkId, String bookmarkObjectId, int relativePosition, Date creationDate, int brightness, int sharpness, String title, String deviceUdn) {
        super(bookmarkId, bookmarkObjectId, relativePosition, creationDate, title, deviceUdn);
        // Unlike the no-argument constructor, this one stores the given values, -1 included.
        this.brightness = brightness;
        this.sharpness = sharpness;
    }

    /**
     * Brightness accessor
     *
     * @return brightness
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * Sharpness accessor
     *
     * @return sharpness
     */
    public int getSharpness() {
        return sharpness;
    }

    /**
     * Brightness mutator
     *
     * @param brightness brightness
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }


    /**
     * Sharpness mutator
     *
     * @param sharpness sharpness
     */
    public void setSharpness(int sharpness) {
        this.sharpness = sharpness;
    }
}
