/*
 * Track record decoded from JSON, holding the track's own data plus a nested Album and artist data
 * as Artist objects, so one payload builds a small object graph. Every field is a wrapper, String,
 * List or Object, so any key missing from the payload reads back null. Dates stay unparsed
 * strings. Getters and setters only read and write fields by reference, with no validation,
 * defaulting or copying.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Track extends BaseEntity {

    /**
     * Decoded with Album's own mappings; the nested album may carry artist data of its own, and
     * nothing here checks it against this track's artist fields.
     */
    @Expose
    @SerializedName("album")
    private Album album;
    @Expose
    @SerializedName("allowStreaming")
    private Boolean allowStreaming;
    @Expose
    @SerializedName("artist")
    private Artist artist;
    @Expose
    @SerializedName("audioQuality")
    private String audioQuality;
    @Expose
    @SerializedName("copyright")
    private String copyright;
    @Expose
    @SerializedName("duration")
    private Integer duration;
    @Expose
    @SerializedName("editable")
    private Boolean editable;
    @Expose
    @SerializedName("explicit")
    private Boolean explicit;
    /**
     * Kept as the raw string from the payload; no format check happens here.
     */
    @Expose
    @SerializedName("isrc")
    private String isrc;
    /**
     * peak and replayGain are Double wrappers, so null is possible; unboxing into a double without
     * a check throws NullPointerException.
     */
    @Expose
    @SerializedName("peak")
    private Double peak;
    @Expose
    @SerializedName("popularity")
    private Integer popularity;
    @Expose
    @SerializedName("premiumStreamingOnly")
    private Boolean premiumStreamingOnly;
    @Expose
    @SerializedName("replayGain")
    private Double replayGain;
    @Expose
    @SerializedName("streamReady")
    private Boolean streamReady;
    /**
     * Unparsed date string; callers must parse it before comparing it with a time.
     */
    @Expose
    @SerializedName("streamStartDate")
    private String streamStartDate;
    @Expose
    @SerializedName("title")
    private String title;
    /**
     * trackNumber and volumeNumber are separate Integer wrappers; nothing here checks that either
     * is positive or set.
     */
    @Expose
    @SerializedName("trackNumber")
    private Integer trackNumber;
    @Expose
    @SerializedName("url")
    private String url;
    /**
     * Object type: Gson fills it with null, a String, a Double, a Boolean, a List or a Map
     * depending on the JSON, so check the runtime type before casting.
     */
    @Expose
    @SerializedName("version")
    private Object version;
    @Expose
    @SerializedName("volumeNumber")
    private Integer volumeNumber;
    /**
     * Explicit null initializer: when "artists" is absent the list stays null, so guard before
     * iterating; it is kept separately from the single artist field.
     */
    @Expose
    @SerializedName("artists")
    private List<Artist> artists = null;

    /**
     * Stores the caller's list by reference; later changes to that list show through getArtists().
     */
    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setExplicit(Boolean explicit) {
        this.explicit = explicit;
    }

    public void setIsrc(String isrc) {
        this.isrc = isrc;
    }

    public void setPeak(Double peak) {
        this.peak = peak;
    }

    public void setPopularity(Integer popularity) {
        this.popularity = popularity;
    }

    public void setPremiumStreamingOnly(Boolean premiumStreamingOnly) {
        this.premiumStreamingOnly = premiumStreamingOnly;
    }

    public void setReplayGain(Double replayGain) {
        this.replayGain = replayGain;
    }

    public void setStreamReady(Boolean streamReady) {
        this.streamReady = streamReady;
    }

    public void setStreamStartDate(String streamStartDate) {
        this.streamStartDate = streamStartDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackNumber(Integer trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(Object version) {
        this.version = version;
    }

    public void setVolumeNumber(Integer volumeNumber) {
        this.volumeNumber = volumeNumber;
    }

    public Album getAlbum() {
        return album;
    }

    public Boolean getAllowStreaming() {
        return allowStreaming;
    }

    public Artist getArtist() {
        return artist;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this Track.
     */
    public List<Artist> getArtists() {
        return artists;
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public String getCopyright() {
        return copyright;
    }

    public Integer getDuration() {
        return duration;
    }

    public Boolean getEditable() {
        return editable;
    }

    public Boolean getExplicit() {
        return explicit;
    }

    public String getIsrc() {
        return isrc;
    }

    public Double getPeak() {
        return peak;
    }

    public Integer getPopularity() {
        return popularity;
    }

    public Boolean getPremiumStreamingOnly() {
        return premiumStreamingOnly;
    }

    public Double getReplayGain() {
        return replayGain;
    }

    public Boolean getStreamReady() {
        return streamReady;
    }

    public String getStreamStartDate() {
        return streamStartDate;
    }

    public String getTitle() {
        return title;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public String getUrl() {
        return url;
    }

    public Object getVersion() {
        return version;
    }

    public Integer getVolumeNumber() {
        return volumeNumber;
    }

    /**
     * Stores the Album by reference, so later changes to it are seen through getAlbum().
     */
    public void setAlbum(Album album) {
        this.album = album;
    }

    public void setAllowStreaming(Boolean allowStreaming) {
        this.allowStreaming = allowStreaming;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }
}
