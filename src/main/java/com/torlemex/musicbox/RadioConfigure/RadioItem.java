/*
 * Holds one entry of the radio browser, with every field set only in the constructor. Its type
 * decides which row layout the adapter uses and how the browse fragment handles a tap.
 */
package com.torlemex.musicbox.RadioConfigure;

/**
 * A class that holds information about an item in the Radio Device browser.
 *
 */
public class RadioItem {
    /**
     * The adapter uses these values directly as view types; with a count of 3, only 0 to 2 fit.
     */
    public static final int TYPE_LINK = 0;
    public static final int TYPE_STATION = 1;
    public static final int TYPE_HEADER = 2;
    public static final int TYPE_EXTRA = 3;

    private String title;
    private String genre;
    /**
     * A plain number string; the adapter adds "kbps" when it shows it.
     */
    private String bitrate;
    private String imageUrl;
    private String url;
    private int type;

    public RadioItem(int type, String title, String url, String imageUrl, String genre, String bitrate) {
        this.type = type;
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        this.genre = genre;
        this.bitrate = bitrate;
    }

    /**
     * Leaves the image URL, genre and bitrate null, so a station built this way gets an empty
     * suffix.
     */
    public RadioItem(int type, String title, String url) {
        this(type, title, url,null, null, null);
    }

    public String getBitrate() {
        return bitrate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getGenre() {
        return genre;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
