package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * One track, subclassed by PlaylistTrack. The int and boolean fields read 0 or false when never
 * set, while maximumSamplingRate is a Double and stays null.
 */
public class Track {
    @s0.a_2
    @s0.c_2("album")
    private AlbumSummary album;

    @s0.a_2
    @s0.c_2("copyright")
    private String copyright;

    /**
     * displayable, downloadable, hires, previewable, purchasable, sampleable and streamable are
     * primitive booleans. For each, an absent value and false look the same.
     */
    @s0.a_2
    @s0.c_2("displayable")
    private boolean displayable;

    @s0.a_2
    @s0.c_2("downloadable")
    private boolean downloadable;

    @s0.a_2
    @s0.c_2("duration")
    private int duration;

    @s0.a_2
    @s0.c_2("hires")
    private boolean hires;

    @s0.a_2
    @s0.c_2("id")
    private String id;

    @s0.a_2
    @s0.c_2("maximum_bit_depth")
    private int maximumBitDepth;

    /**
     * This is a Double while maximumBitDepth is an int. An unset rate is null but an unset bit
     * depth is 0, so the two need different checks.
     */
    @s0.a_2
    @s0.c_2("maximum_sampling_rate")
    private Double maximumSamplingRate;

    /**
     * mediaNumber and trackNumber are separate ints. No ordering or range is enforced, and both
     * read 0 when unset.
     */
    @s0.a_2
    @s0.c_2("media_number")
    private int mediaNumber;

    /**
     * performer is a single GenreRef object and performers is a plain String. They are separate
     * fields, and neither is filled from the other.
     */
    @s0.a_2
    @s0.c_2("performer")
    private GenreRef performer;

    @s0.a_2
    @s0.c_2("performers")
    private String performers;

    @s0.a_2
    @s0.c_2("previewable")
    private boolean previewable;

    @s0.a_2
    @s0.c_2("purchasable")
    private boolean purchasable;

    /**
     * purchasableAt and streamableAt are ints independent of the purchasable and streamable flags.
     * A 0 here does not clear a flag, and setting a flag does not set a value.
     */
    @s0.a_2
    @s0.c_2("purchasable_at")
    private int purchasableAt;

    @s0.a_2
    @s0.c_2("sampleable")
    private boolean sampleable;

    @s0.a_2
    @s0.c_2("streamable")
    private boolean streamable;

    @s0.a_2
    @s0.c_2("streamable_at")
    private int streamableAt;

    @s0.a_2
    @s0.c_2("title")
    private String title;

    @s0.a_2
    @s0.c_2("track_number")
    private int trackNumber;

    @s0.a_2
    @s0.c_2("version")
    private String version;

    /**
     * Setters store the value as given and getters return it, with no validation.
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
