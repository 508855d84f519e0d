/*
 * Holds one track as Gson reads it from JSON. It covers title, version, numbering, duration, audio
 * limits, availability flags and two *_at numbers, with album parsed as AlbumSummary and performer
 * parsed as GenreRef. Each field is filled from its @SerializedName key. PlaylistTrack extends
 * this class, so the same fields come from playlist entries too.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Track {
    @Expose
    @SerializedName("album")
    private AlbumSummary album;

    @Expose
    @SerializedName("copyright")
    private String copyright;

    /**
     * The boolean flags are primitives, so an absent key reads as false, the same as an explicit
     * false; nothing here tells the two apart.
     */
    @Expose
    @SerializedName("displayable")
    private boolean displayable;

    @Expose
    @SerializedName("downloadable")
    private boolean downloadable;

    /**
     * An int, so an absent duration reads as 0. A JSON value with a fraction, such as 215.5, makes
     * Gson reject the parse.
     */
    @Expose
    @SerializedName("duration")
    private int duration;

    @Expose
    @SerializedName("hires")
    private boolean hires;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("maximum_bit_depth")
    private int maximumBitDepth;

    /**
     * maximumBitDepth beside this is an int that reads 0 when missing, while this Double reads
     * null when missing. A JSON 44.1 is stored as 44.1 and a JSON 96 as 96.0.
     */
    @Expose
    @SerializedName("maximum_sampling_rate")
    private Double maximumSamplingRate;

    @Expose
    @SerializedName("media_number")
    private int mediaNumber;

    /**
     * Parsed with GenreRef's field mapping, so only keys that class declares are kept; a missing
     * performer leaves null.
     */
    @Expose
    @SerializedName("performer")
    private GenreRef performer;

    /**
     * A plain string, separate from performer. A JSON array or object under performers makes Gson
     * fail, since Gson reads only strings, numbers and booleans into a String.
     */
    @Expose
    @SerializedName("performers")
    private String performers;

    @Expose
    @SerializedName("previewable")
    private boolean previewable;

    @Expose
    @SerializedName("purchasable")
    private boolean purchasable;

    /**
     * purchasable_at and streamable_at are ints that read 0 when absent and fail the parse above
     * 2147483647.
     */
    @Expose
    @SerializedName("purchasable_at")
    private int purchasableAt;

    @Expose
    @SerializedName("sampleable")
    private boolean sampleable;

    @Expose
    @SerializedName("streamable")
    private boolean streamable;

    @Expose
    @SerializedName("streamable_at")
    private int streamableAt;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("track_number")
    private int trackNumber;

    @Expose
    @SerializedName("version")
    private String version;

    /**
     * Setters for the later fields come first and the getters follow. The order has no effect,
     * since Gson sets fields directly rather than through these methods.
     */
    public void setHires(boolean hires) {
        this.hires = hires;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaximumBitDepth(int maximumBitDepth) {
        this.maximumBitDepth = maximumBitDepth;
    }

    public void setMaximumSamplingRate(Double maximumSamplingRate) {
        this.maximumSamplingRate = maximumSamplingRate;
    }

    public void setMediaNumber(int mediaNumber) {
        this.mediaNumber = mediaNumber;
    }

    public void setPerformer(GenreRef performer) {
        this.performer = performer;
    }

    public void setPerformers(String performers) {
        this.performers = performers;
    }

    public void setPreviewable(boolean previewable) {
        this.previewable = previewable;
    }

    public void setPurchasable(boolean purchasable) {
        this.purchasable = purchasable;
    }

    public void setPurchasableAt(int purchasableAt) {
        this.purchasableAt = purchasableAt;
    }

    public void setSampleable(boolean sampleable) {
        this.sampleable = sampleable;
    }

    public void setStreamable(boolean streamable) {
        this.streamable = streamable;
    }

    public void setStreamableAt(int streamableAt) {
        this.streamableAt = streamableAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public AlbumSummary getAlbum() {
        return album;
    }

    public String getCopyright() {
        return copyright;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isHires() {
        return hires;
    }

    public String getId() {
        return id;
    }

    public int getMaximumBitDepth() {
        return maximumBitDepth;
    }

    public Double getMaximumSamplingRate() {
        return maximumSamplingRate;
    }

    public int getMediaNumber() {
        return mediaNumber;
    }

    public GenreRef getPerformer() {
        return performer;
    }

    public String getPerformers() {
        return performers;
    }

    public boolean isPreviewable() {
        return previewable;
    }

    public boolean isPurchasable() {
        return purchasable;
    }

    public int getPurchasableAt() {
        return purchasableAt;
    }

    public boolean isSampleable() {
        return sampleable;
    }

    public boolean isStreamable() {
        return streamable;
    }

    public int getStreamableAt() {
        return streamableAt;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Stores the reference as given, so the caller and this track share one AlbumSummary instance.
     */
    public void setAlbum(AlbumSummary album) {
        this.album = album;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }


}
