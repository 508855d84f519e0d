package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.List;

/**
 * Every field is boxed or a reference and is null when absent; unboxing duration, trackNumber or
 * the flags without a check throws NullPointerException.
 */
public class Track extends BaseEntity {

    /**
     * A full nested Album whose own fields are just as nullable; check it for null before reading
     * through it.
     */
    @s0.a_2
    @s0.c_2("album")
    private Album album;
    @s0.a_2
    @s0.c_2("allowStreaming")
    private Boolean allowStreaming;
    /**
     * The single artist and the artists list are stored separately; nothing here keeps them in
     * agreement.
     */
    @s0.a_2
    @s0.c_2("artist")
    private Artist artist;
    @s0.a_2
    @s0.c_2("audioQuality")
    private String audioQuality;
    @s0.a_2
    @s0.c_2("copyright")
    private String copyright;
    @s0.a_2
    @s0.c_2("duration")
    private Integer duration;
    @s0.a_2
    @s0.c_2("editable")
    private Boolean editable;
    @s0.a_2
    @s0.c_2("explicit")
    private Boolean explicit;
    @s0.a_2
    @s0.c_2("isrc")
    private String isrc;
    /**
     * peak and replayGain are Double objects; both may be null, and no range is checked here.
     */
    @s0.a_2
    @s0.c_2("peak")
    private Double peak;
    @s0.a_2
    @s0.c_2("popularity")
    private Integer popularity;
    @s0.a_2
    @s0.c_2("premiumStreamingOnly")
    private Boolean premiumStreamingOnly;
    @s0.a_2
    @s0.c_2("replayGain")
    private Double replayGain;
    @s0.a_2
    @s0.c_2("streamReady")
    private Boolean streamReady;
    /**
     * Kept as a plain string; nothing here parses or validates it.
     */
    @s0.a_2
    @s0.c_2("streamStartDate")
    private String streamStartDate;
    @s0.a_2
    @s0.c_2("title")
    private String title;
    /**
     * Track and volume numbers are separate values, neither range-checked; both may be null.
     */
    @s0.a_2
    @s0.c_2("trackNumber")
    private Integer trackNumber;
    @s0.a_2
    @s0.c_2("url")
    private String url;
    /**
     * Typed Object, so check its runtime type before use.
     */
    @s0.a_2
    @s0.c_2("version")
    private Object version;
    @s0.a_2
    @s0.c_2("volumeNumber")
    private Integer volumeNumber;
    /**
     * Starts as null rather than empty, and getArtists hands back the stored list itself, not a
     * copy.
     */
    @s0.a_2
    @s0.c_2("artists")
    private List<Artist> artists = null;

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
