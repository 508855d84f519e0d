/*
 * Describes one track read from JSON, extending BaseEntity for its Integer id; it is the item type
 * of TrackFeedItem, FavoriteTrack and TrackPage2. All fields are wrapper or reference types, so
 * each stays null when its key is absent.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Track2 extends BaseEntity {

    /**
     * adsPrePaywallOnly, allowStreaming, explicit and streamReady are Boolean wrappers; test them
     * with Boolean.TRUE.equals, because unboxing a null throws NullPointerException.
     */
    @Expose
    @SerializedName("adsPrePaywallOnly")
    private Boolean adsPrePaywallOnly;

    /**
     * adsUrl and imagePath are declared as Object, so Gson stores whatever shape the JSON has
     * there: a string, a Double for a number, a map, a list or null; check the runtime type before
     * casting.
     */
    @Expose
    @SerializedName("adsUrl")
    private Object adsUrl;

    @Expose
    @SerializedName("allowStreaming")
    private Boolean allowStreaming;

    /**
     * artist holds a single Artist while artists holds a list; the class keeps them independently
     * and never checks that one appears in the other.
     */
    @Expose
    @SerializedName("artist")
    private Artist artist;

    /**
     * The explicit null matches the default; Gson replaces the list only when the key is present,
     * so an absent key leaves null rather than an empty list.
     */
    @Expose
    @SerializedName("artists")
    private List<Artist> artists = null;

    /**
     * duration is stored as-is; a fractional or out-of-range number makes Gson fail the parse
     * instead of truncating it.
     */
    @Expose
    @SerializedName("duration")
    private Integer duration;

    @Expose
    @SerializedName("explicit")
    private Boolean explicit;

    @Expose
    @SerializedName("imageId")
    private String imageId;

    @Expose
    @SerializedName("imagePath")
    private Object imagePath;

    @Expose
    @SerializedName("popularity")
    private Integer popularity;

    @Expose
    @SerializedName("quality")
    private String quality;


    /**
     * releaseDate and streamStartDate stay raw strings; nothing in this class parses or validates
     * them.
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

    /**
     * trackNumber and volumeNumber are separate, so ordering a multi-volume release needs both:
     * volume 2 track 1 comes after volume 1 track 12.
     */
    @Expose
    @SerializedName("trackNumber")
    private Integer trackNumber;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("volumeNumber")
    private Integer volumeNumber;


    public void setExplicit(Boolean explicit) {
        this.explicit = explicit;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setImagePath(Object imagePath) {
        this.imagePath = imagePath;
    }

    public void setPopularity(Integer popularity) {
        this.popularity = popularity;
    }

    public void setQuality(String quality) {
        this.quality = quality;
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

    public void setTrackNumber(Integer trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVolumeNumber(Integer volumeNumber) {
        this.volumeNumber = volumeNumber;
    }

    public Boolean getAdsPrePaywallOnly() {
        return adsPrePaywallOnly;
    }

    public Object getAdsUrl() {
        return adsUrl;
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

    public Integer getDuration() {
        return duration;
    }

    public Boolean getExplicit() {
        return explicit;
    }

    public String getImageId() {
        return imageId;
    }

    public Object getImagePath() {
        return imagePath;
    }

    public Integer getPopularity() {
        return popularity;
    }

    public String getQuality() {
        return quality;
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

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public String getType() {
        return type;
    }

    public Integer getVolumeNumber() {
        return volumeNumber;
    }

    public void setAdsPrePaywallOnly(Boolean adsPrePaywallOnly) {
        this.adsPrePaywallOnly = adsPrePaywallOnly;
    }

    public void setAdsUrl(Object adsUrl) {
        this.adsUrl = adsUrl;
    }

    public void setAllowStreaming(Boolean allowStreaming) {
        this.allowStreaming = allowStreaming;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }
}
