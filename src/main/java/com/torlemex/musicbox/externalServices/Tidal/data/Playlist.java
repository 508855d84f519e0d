/*
 * Describes one playlist read from JSON: the inherited numeric id, a uuid, title, description,
 * image, counts, duration, popularity, a visibility flag and raw timestamps. Every field is a
 * wrapper or String, so each stays null when its key is missing.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Playlist extends BaseEntity {

    /**
     * created and lastUpdated are stored as raw strings with no date parsing here, so ordering or
     * comparing them needs a parser outside this class.
     */
    @Expose
    @SerializedName("created")
    private String created;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * duration is taken as-is with no unit conversion; a JSON number that is fractional or outside
     * the int range makes Gson fail the whole parse.
     */
    @Expose
    @SerializedName("duration")
    private Integer duration;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("lastUpdated")
    private String lastUpdated;

    /**
     * numberOfTracks and numberOfVideos are separate counts; a combined total needs both non-null
     * before adding, for example 12 tracks and 3 videos give 15.
     */
    @Expose
    @SerializedName("numberOfTracks")
    private Integer numberOfTracks;

    @Expose
    @SerializedName("numberOfVideos")
    private Integer numberOfVideos;

    @Expose
    @SerializedName("popularity")
    private Integer popularity;

    /**
     * Test this with Boolean.TRUE.equals(getPublicPlaylist()), because unboxing the null left by
     * an absent key throws NullPointerException.
     */
    @Expose
    @SerializedName("publicPlaylist")
    private Boolean publicPlaylist;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("url")
    private String url;

    /**
     * uuid sits beside the Integer id inherited from BaseEntity, so a playlist carries two
     * identifiers that this class never checks against each other.
     */
    @Expose
    @SerializedName("uuid")
    private String uuid;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getImage() {
        return image;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public Integer getNumberOfTracks() {
        return numberOfTracks;
    }

    public Integer getNumberOfVideos() {
        return numberOfVideos;
    }

    public Integer getPopularity() {
        return popularity;
    }

    public Boolean getPublicPlaylist() {
        return publicPlaylist;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCreated(String created) {

        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setNumberOfTracks(Integer numberOfTracks) {
        this.numberOfTracks = numberOfTracks;
    }

    public void setNumberOfVideos(Integer numberOfVideos) {
        this.numberOfVideos = numberOfVideos;
    }

    public void setPopularity(Integer popularity) {
        this.popularity = popularity;
    }

    public void setPublicPlaylist(Boolean publicPlaylist) {
        this.publicPlaylist = publicPlaylist;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
