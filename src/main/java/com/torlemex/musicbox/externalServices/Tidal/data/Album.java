/*
 * Album holds one album record decoded from JSON. @SerializedName binds each field to its JSON
 * key, so renaming a Java field does not change the mapping. @Expose keeps the field in use when
 * Gson is built to skip unannotated fields. Counts, flags and popularity use wrapper types, so a
 * key missing from the payload leaves the field null rather than 0 or false. Dates stay as
 * unparsed strings, and nested artist data is decoded into Artist objects. Getters and setters
 * only read and write the fields, with no checks or copying.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Album extends BaseEntity {

    /**
     * Boolean rather than boolean, so null means the key was absent; a caller that unboxes it, as
     * in if (getAllowStreaming()), throws NullPointerException in that case.
     */
    @Expose
    @SerializedName("allowStreaming")
    private Boolean allowStreaming;
    @Expose
    @SerializedName("artist")
    private Artist artist;
    @Expose
    @SerializedName("copyright")
    private String copyright;
    @Expose
    @SerializedName("cover")
    private String cover;
    @Expose
    @SerializedName("duration")
    private Integer duration;
    @Expose
    @SerializedName("explicit")
    private Boolean explicit;
    @Expose
    @SerializedName("numberOfTracks")
    private Integer numberOfTracks;
    @Expose
    @SerializedName("numberOfVideos")
    private Integer numberOfVideos;
    @Expose
    @SerializedName("numberOfVolumes")
    private Integer numberOfVolumes;
    @Expose
    @SerializedName("popularity")
    private Integer popularity;
    @Expose
    @SerializedName("premiumStreamingOnly")
    private Boolean premiumStreamingOnly;
    /**
     * Kept as the raw JSON string; nothing here parses or validates the date, so comparing or
     * sorting by it needs the caller to parse it first.
     */
    @Expose
    @SerializedName("releaseDate")
    private String releaseDate;
    @Expose
    @SerializedName("streamReady")
    private Boolean streamReady;
    @Expose
    @SerializedName("streamStartDate")
    private String streamStartDate;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("upc")
    private String upc;
    @Expose
    @SerializedName("url")
    private String url;
    /**
     * Declared as Object, so Gson fills it with whatever JSON shape arrives: null, a String, a
     * Double, a Boolean, a List or a Map; check the runtime type before casting.
     */
    @Expose
    @SerializedName("version")
    private Object version;
    /**
     * The explicit null initializer means an absent "artists" key yields null, not an empty list,
     * so check for null before iterating; nothing here keeps the single artist field in step with
     * this list.
     */
    @Expose
    @SerializedName("artists")
    private List<Artist> artists = null;

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setExplicit(Boolean explicit) {
        this.explicit = explicit;
    }

    public void setNumberOfTracks(Integer numberOfTracks) {
        this.numberOfTracks = numberOfTracks;
    }

    public void setNumberOfVideos(Integer numberOfVideos) {
        this.numberOfVideos = numberOfVideos;
    }

    public void setNumberOfVolumes(Integer numberOfVolumes) {
        this.numberOfVolumes = numberOfVolumes;
    }

    public void setPopularity(Integer popularity) {
        this.popularity = popularity;
    }

    public void setPremiumStreamingOnly(Boolean premiumStreamingOnly) {
        this.premiumStreamingOnly = premiumStreamingOnly;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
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

    public void setType(String type) {
        this.type = type;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(Object version) {
        this.version = version;
    }

    public Boolean getAllowStreaming() {
        return allowStreaming;
    }

    public Artist getArtist() {
        return artist;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this Album.
     */
    public List<Artist> getArtists() {
        return artists;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getCover() {
        return cover;
    }

    public Integer getDuration() {
        return duration;
    }

    public Boolean getExplicit() {
        return explicit;
    }

    public Integer getNumberOfTracks() {
        return numberOfTracks;
    }

    public Integer getNumberOfVideos() {
        return numberOfVideos;
    }

    public Integer getNumberOfVolumes() {
        return numberOfVolumes;
    }

    public Integer getPopularity() {
        return popularity;
    }

    public Boolean getPremiumStreamingOnly() {
        return premiumStreamingOnly;
    }

    public String getReleaseDate() {
        return releaseDate;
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

    public String getType() {
        return type;
    }

    public String getUpc() {
        return upc;
    }

    public String getUrl() {
        return url;
    }

    public Object getVersion() {
        return version;
    }

    public void setAllowStreaming(Boolean allowStreaming) {
        this.allowStreaming = allowStreaming;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    /**
     * Stores the caller's list by reference; later changes to that list show through getArtists().
     */
    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }
}
