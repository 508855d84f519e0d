/*
 * Carries the identifiers, file extension, title, user data and size of one high resolution track;
 * every value is fixed at construction and read through getters.
 */
package com.torlemex.musicbox.remoteactions;

/**
 * This class represents high resolution commands
 */
public class HighResRemoteAction extends RemoteAction {

    private static final long serialVersionUID = 1L;

    /**
     * Fields are package-private, so classes in this package can read or change them without going
     * through the getters.
     */
    int trackId;
    int paidId;
    int formatId;
    int albumId;
    String fileExt, trackTitle, userData;
    long size;

    public HighResRemoteAction(int trackId, int paidId, int formatId, int albumId,
                               String fileExt, String trackTitle, String userData, long size) {
        // The track id becomes the action id as decimal text, so trackId 42 yields the id "42",
        // and the title doubles as the action name.
        super(Integer.toString(trackId), trackTitle);
        this.trackId = trackId;
        this.paidId = paidId;
        this.formatId = formatId;
        this.albumId = albumId;
        this.fileExt = fileExt;
        this.trackTitle = trackTitle;
        this.userData = userData;
        this.size = size;
    }

    public int getAlbumId() {
        return albumId;
    }

    public String getFileExt() {
        return fileExt;
    }

    public int getFormatId() {
        return formatId;
    }

    public int getPaidId() {
        return paidId;
    }

    public long getSize() {
        return size;
    }

    public int getTrackId() {
        return trackId;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getUserData() {
        return userData;
    }
}
