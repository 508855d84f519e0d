package com.torlemex.musicbox.bookmark;

import java.io.Serializable;
import java.util.Date;

/**
 * Base bookmark record. BookmarkManager.parseBookmark rebuilds stored entries through the
 * no-argument constructor and the setters, so both must stay public for this class and its
 * subclasses.
 */
public class Bookmark implements Serializable {

    /**
     * bookmarked object's title
     */
    private String title;


    /**
     * bookmark's creation date
     */
    private Date creationDate;

    /**
     * bookmark ID
     */
    private String bookmarkId;

    /**
     * relative time position
     */
    private int position;

    /**
     * bookmarked object ID
     */
    private String objectId;

    /**
     * Device UDN
     */
    private String deviceUdn;

    /**
     * default empty constructor, leave parameters unset
     */
    public Bookmark() {

    }

    /**
     * Equality rests on the bookmark ID alone; object ID, title, date, position and UDN are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Bookmark) {
            Bookmark bookmark = (Bookmark) o;
            return getBookmarkId() == null ? bookmark.getBookmarkId() == null
                    : getBookmarkId().equals(bookmark.getBookmarkId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getBookmarkId() == null ? 0 : getBookmarkId().hashCode();
    }

    /**
     * Text for logging only; BookmarkManager.toXml produces the stored form.
     */
    @Override
    public String toString() {
        return "id: " + getBookmarkId() + " bookmarkedObjectId: " + getObjectId() + " BookmarkedObjectTitle: " + getTitle() + " creationDate: " + getCreationDate() + " relativeTimePosition: " + getPosition() + " udnDevice: " + getDeviceUdn();
    }

    /**
     * Constructor
     *
     * @param bookmarkId       bookmark ID (unique per bookmark list)
     * @param bookmarkObjectId The bookmarked object ID
     * @param position    The relative timePosition
     * @param creationDate The creation date of the bookmark
     * @param title        The title of the bookmarked object
     * @param deviceUdn    The device UDN
     */
    public Bookmark(String bookmarkId, String bookmarkObjectId, int position, Date creationDate, String title, String deviceUdn) {
        // No checks: nulls and any position value are stored as given.
        this.bookmarkId = bookmarkId;
        this.objectId = bookmarkObjectId;
        this.position = position;
        this.creationDate = creationDate;
        this.title = title;
        this.deviceUdn = deviceUdn;
    }

    /**
     * bookmarked object ID accessor
     *
     * @return bookmarked object ID
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * bookmarked object's title accessor
     *
     * @return bookmarked object's title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Bookmark's creation date accessor
     *
     * @return creation date
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Bookmark's ID accessor
     *
     * @return Bookmark's ID
     */
    public String getBookmarkId() {
        return bookmarkId;
    }

    /**
     * bookmark's relative time position accessor
     *
     * @return relative time position
     */
    public int getPosition() {
        return position;
    }

    public String getDeviceUdn() {
        return deviceUdn;
    }

    /**
     * bookmarked object ID mutator
     *
     * @param objectId id to put into the bookmark
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * bookmarked object's title mutator
     *
     * @param title title to put into the bookmark
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * bookmark's creation date mutator
     *
     * @param creationDate date to put into the bookmark
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Bookmark's ID mutator
     *
     * @param bookmarkId id to set into the bookmark
     */
    public void setBookmarkId(String bookmarkId) {
        // BookmarkManager.addBookmark keeps an ID set here and generates one, "bookmark-N", only
        // when it is null.
        this.bookmarkId = bookmarkId;
    }

    /**
     * bookmark's relative time position mutator
     *
     * @param position relative time position
     */
    public void setPosition(int position) {
        // Stored as relativeTimePosition; parseBookmark reads it back with Integer.valueOf, so it
        // round-trips as a plain int.
        this.position = position;
    }

    /**
     * Stored as the upnp:deviceUDN element by BookmarkManager.toXml.
     */
    public void setDeviceUdn(String deviceUdn) {
        this.deviceUdn = deviceUdn;
    }


}
