/*
 * Holds the album fields that appear in album lists and are shared with the fuller Album record
 * through inheritance: identity, artist, genre, label, cover image, audio maxima, counts,
 * availability flags with their times, and offers. Gson fills the fields straight from the JSON
 * keys named in @SerializedName. A key that is absent leaves objects and lists null, ints and
 * doubles zero, and booleans false. The getters and setters only read and write these fields;
 * nothing is computed or checked.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumSummary {

    /**
     * The album carries two identifiers parsed from separate keys: id as a string and qobuzId as
     * an int. Nothing here ties one to the other.
     */
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("artist")
    private Artist artist;
    /**
     * Availability flags are primitive booleans, so a flag missing from the JSON reads as false,
     * the same as an explicit false.
     */
    @Expose
    @SerializedName("displayable")
    private boolean displayable;
    @Expose
    @SerializedName("downloadable")
    private boolean downloadable;
    /**
     * Gson rejects an int field whose JSON value is not a whole number in int range, and that
     * fails the parse of the whole response, not just this album.
     */
    @Expose
    @SerializedName("duration")
    private int duration;
    @Expose
    @SerializedName("genre")
    private GenreRef genre;
    @Expose
    @SerializedName("hires")
    private boolean hires;
    @Expose
    @SerializedName("image")
    private ImageUrls image;
    @Expose
    @SerializedName("label")
    private Label label;
    @Expose
    @SerializedName("maximum_bit_depth")
    private int maximumBitDepth;
    /**
     * Kept as double while maximumBitDepth is int, so a fractional value is accepted here but not
     * there.
     */
    @Expose
    @SerializedName("maximum_sampling_rate")
    private double maximumSamplingRate;
    @Expose
    @SerializedName("media_count")
    private int mediaCount;
    @Expose
    @SerializedName("popularity")
    private double popularity;
    @Expose
    @SerializedName("previewable")
    private boolean previewable;
    @Expose
    @SerializedName("purchasable")
    private boolean purchasable;
    /**
     * Like releasedAt and streamableAt, this int reads 0 when the key is absent, so 0 cannot be
     * told apart from a real value of zero.
     */
    @Expose
    @SerializedName("purchasable_at")
    private int purchasableAt;
    /**
     * Parsed from the articles key into Offer elements; the list is null, not empty, when the key
     * is absent.
     */
    @Expose
    @SerializedName("articles")
    private List<Offer> articles = null;
    @Expose
    @SerializedName("qobuz_id")
    private int qobuzId;
    @Expose
    @SerializedName("released_at")
    private int releasedAt;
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
    @SerializedName("tracks_count")
    private int tracksCount;

    public Artist getArtist() {
        return artist;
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

    public GenreRef getGenre() {
        return genre;
    }

    public boolean isHires() {
        return hires;
    }

    public String getId() {
        return id;
    }

    public ImageUrls getImage() {
        return image;
    }

    public Label getLabel() {
        return label;
    }

    public int getMaximumBitDepth() {
        return maximumBitDepth;
    }

    public double getMaximumSamplingRate() {
        return maximumSamplingRate;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public double getPopularity() {
        return popularity;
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

    /**
     * Returns the stored list itself, so edits by the caller change this object.
     */
    public List<Offer> getArticles() {
        return articles;
    }

    public int getQobuzId() {
        return qobuzId;
    }

    public int getReleasedAt() {
        return releasedAt;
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

    public int getTracksCount() {
        return tracksCount;
    }

    /**
     * Setters assign without checks. Gson does not call them while parsing, so logic added to a
     * setter does not run for parsed objects.
     */
    public void setArtist(Artist artist) {
        this.artist = artist;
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

    public void setGenre(GenreRef genre) {
        this.genre = genre;
    }

    public void setHires(boolean hires) {
        this.hires = hires;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(ImageUrls image) {
        this.image = image;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setMaximumBitDepth(int maximumBitDepth) {
        this.maximumBitDepth = maximumBitDepth;
    }

    public void setMaximumSamplingRate(double maximumSamplingRate) {
        this.maximumSamplingRate = maximumSamplingRate;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public void setPopularity(double popularity) {
        this.popularity = popularity;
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

    public void setArticles(List<Offer> articles) {
        this.articles = articles;
    }

    public void setQobuzId(int qobuzId) {
        this.qobuzId = qobuzId;
    }

    public void setReleasedAt(int releasedAt) {
        this.releasedAt = releasedAt;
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

    public void setTracksCount(int tracksCount) {
        this.tracksCount = tracksCount;
    }

}
