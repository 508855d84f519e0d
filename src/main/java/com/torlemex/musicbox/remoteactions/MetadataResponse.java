/*
 * Answers a MetadataRemoteAction by repeating the request's Op. It carries an error flag with a
 * message, the metadata list for a GET, a save flag, Edit Music details and a renumber value, each
 * set through setters after construction.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.mediaEdit.MetadataItem;

import java.util.ArrayList;

/**
 * RemoteResponse class specific to metadata edit actions.
 */
public class MetadataResponse extends RemoteResponse {
    private static final long serialVersionUID = 1L;

    private MetadataRemoteAction.Op op;		        // Type of request.
    private boolean error = false;		            // Whether request encountered error.
    /**
     * Starts as an empty string rather than null, so getMessage can be used without a null check
     * when no message was set.
     */
    private String message = "";			        // Error message.
    private ArrayList<MetadataItem> metadataList = null;	// Metadata list (for get).
    private boolean canSave = false;				// Whether save operation was successful (for save).
    private boolean canEditMusic = false;		    // Whether Can Edit Music
    private String editMusicTrackId = null;     	// Track ID for Edit Music.
    private int editType = 0;
    /**
     * An int rather than a boolean. It holds -1 until setCanRenumber is called, so an unset value
     * can be told apart from other values the sender stores.
     */
    private int canRenumber = -1;                   // Whether the album's tracks can be renumbered.

    /**
     * The id comes from the caller so it can match the id of the MetadataRemoteAction being
     * answered. All other fields keep their defaults until set.
     */
    public MetadataResponse(String id, MetadataRemoteAction.Op op) {
        super(id);

        this.op = op;
    }

    public int getCanRenumber() {
        return canRenumber;
    }
    public String getEditMusicTrackId() {
        return editMusicTrackId;
    }
    public int getEditType() {
        return editType;
    }
    public String getMessage() {
        return message;
    }
    public ArrayList<MetadataItem> getMetadataList() {
        return metadataList;
    }
    public MetadataRemoteAction.Op getOp() {
        return op;
    }

    public boolean isCanEditMusic() {
        return canEditMusic;
    }
    public boolean isCanSave() {
        return canSave;
    }
    public boolean isError() {
        return error;
    }

    public void setCanEditMusic(boolean canEditMusic) {
        this.canEditMusic = canEditMusic;
    }
    public void setCanRenumber(int canRenumber) {
        this.canRenumber = canRenumber;
    }
    public void setCanSave(boolean canSave) {
        this.canSave = canSave;
    }
    public void setEditMusicTrackId(String editMusicTrackId) {
        this.editMusicTrackId = editMusicTrackId;
    }
    public void setEditType(int editType) {
        this.editType = editType;
    }
    public void setError(boolean error) {
        this.error = error;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setMetadataList(ArrayList<MetadataItem> metadataList) {
        this.metadataList = metadataList;
    }
}
