/*
 * Groups favorite ids by kind, each list read from the JSON key that names the kind in upper case.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavoriteIds {

    /**
     * Ids are strings here while BaseEntity ids are Integer, so matching needs a conversion: an
     * entity with id 42 matches the entry "42" only through String.valueOf or Integer.parseInt.
     */
    @Expose
    @SerializedName("ALBUM")
    private List<String> albumIds;

    @Expose
    @SerializedName("ARTIST")
    private List<String> artistIds;

    @Expose
    @SerializedName("PLAYLIST")
    private List<String> playlistIds;

    @Expose
    @SerializedName("TRACK")
    private List<String> trackIds;

    /**
     * Any kind missing from the JSON leaves its list null rather than empty, so each getter's
     * result must be null-checked before iterating.
     */
    @Expose
    @SerializedName("VIDEO")
    private List<String> videoIds;

    public List<String> getAlbumIds() {
        return albumIds;
    }

    public List<String> getArtistIds() {
        return artistIds;
    }

    public List<String> getPlaylistIds() {
        return playlistIds;
    }

    public List<String> getTrackIds() {
        return trackIds;
    }

    public List<String> getVideoIds() {
        return videoIds;
    }

    public void setAlbumIds(List<String> albumIds) {
        this.albumIds = albumIds;
    }

    public void setArtistIds(List<String> artistIds) {
        this.artistIds = artistIds;
    }

    public void setPlaylistIds(List<String> playlistIds) {
        this.playlistIds = playlistIds;
    }

    public void setTrackIds(List<String> trackIds) {
        this.trackIds = trackIds;
    }

    public void setVideoIds(List<String> videoIds) {
        this.videoIds = videoIds;
    }
}
