/*
 * Extends Track with three more keys, so Gson fills the inherited Track fields and these from the
 * same JSON object.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlaylistTrack extends Track {
    /**
     * Gson rejects a class whose hierarchy declares one JSON name twice. Adding created_at,
     * playlist_track_id or position to Track would therefore break parsing of this class.
     */
    @Expose
    @SerializedName("created_at")
    private int createdAt;

    @Expose
    @SerializedName("playlist_track_id")
    private String playlistTrackId;

    @Expose
    @SerializedName("position")
    private int position;

    public int getCreatedAt() {
        return createdAt;
    }

    public String getPlaylistTrackId() {
        return playlistTrackId;
    }

    public int getPosition() {
        return position;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    public void setPlaylistTrackId(String playlistTrackId) {
        this.playlistTrackId = playlistTrackId;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
