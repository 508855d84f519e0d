package com.torlemex.musicbox.bookmark;

import java.util.Date;

/**
 * Bookmark subtype with no extra fields. parseBookmark rebuilds it by reflection, so the public
 * no-argument constructor must stay.
 */
public class GenericBookmark extends Bookmark {

    /**
     * Empty constructor, leave parameters unset
     */
    public GenericBookmark() {
    }

    /**
     * constructor for the Generic Bookmark
     *
     * @param id             bookmark ID (unique per bookmark list)
     * @param objectId       The bookmarked object ID
     * @param relativePos    The relative time position
     * @param creationDate   The creation date of the bookmark
     * @param title          The title of the bookmarked object
     * @param deviceUdn      The device UDN
     */
    public GenericBookmark(String id, String objectId, int relativePos, Date creationDate, String title, String deviceUdn) {
        super(id, objectId, relativePos, creationDate, title, deviceUdn);
    }
}
