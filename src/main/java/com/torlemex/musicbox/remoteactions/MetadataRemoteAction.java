/*
 * Describes one metadata edit request sent as a Serializable RemoteAction. The Op says whether to
 * GET, SAVE or CHECK_LOCK, and the other fields, unset by default, are filled in through setters
 * before sending.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.mediaEdit.MetadataItem;

import java.util.ArrayList;

/**
 * RemoteAction class specific to metadata edit actions.
 */
public class MetadataRemoteAction extends RemoteAction {
    private static final long serialVersionUID = 1L;

    // Types of requests.
    public enum Op {GET, SAVE, CHECK_LOCK}

    private Op op;                                    // Request operation.
    private String albumId = null;                    // Album ID for requests.
    private ArrayList<String> trackIdList = null;     // Track ID list for requests.
    /**
     * Stays null unless setMetadataList is called, so a reader must check for null. The setter
     * stores the list as passed, so later changes the caller makes to it show through.
     */
    private ArrayList<MetadataItem> metadataList = null;  // Metadata for updates.
    private String newArtworkUri = null;              // New album artwork path for updates.
    private int editType = 0;
    private boolean renumber = false;                 // Flag to renumber track nos sequentially.

    /**
     * The name is always metadataEdit and only id and op are set here. The caller's id is what a
     * MetadataResponse built for this request would carry.
     */
    public MetadataRemoteAction(String id, Op op) {
        super(id, "metadataEdit");

        this.op = op;
    }

    public String getAlbumId() {
        return albumId;
    }
    public int getEditType() {
        return editType;
    }
    public ArrayList<MetadataItem> getMetadataList() {
        return metadataList;
    }
    public String getNewArtworkUri() {
        return newArtworkUri;
    }
    public Op getOp() {
        return op;
    }
    public ArrayList<String> getTrackIdList() {
        return trackIdList;
    }
    public boolean isRenumber() {
        return renumber;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }
    public void setEditType(int editType) {
        this.editType = editType;
    }
    public void setMetadataList(ArrayList<MetadataItem> metadataList) {
        this.metadataList = metadataList;
    }
    public void setNewArtworkUri(String newArtworkUri) {
        this.newArtworkUri = newArtworkUri;
    }
    public void setRenumber(boolean renumber) {
        this.renumber = renumber;
    }
    public void setTrackIdList(ArrayList<String> trackIdList) {
        this.trackIdList = trackIdList;
    }
}
