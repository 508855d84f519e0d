/*
 * Holds the fuller album record that Gson fills from JSON. It adds to the fields inherited from
 * AlbumSummary the album's texts, composer, track page, genre names, extra files, links, sales
 * factors and awards. Gson maps each JSON key named in @SerializedName onto its field by
 * reflection, so the setters are not on the parsing path. Fields marked @Expose take part when
 * Gson is built to honor that annotation. A key absent from the JSON leaves object and list fields
 * null and numeric fields at zero.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson reads and writes the superclass fields along with these. A new field here must not reuse a
 * serialized name already taken in AlbumSummary, or Gson rejects the class with an error about
 * multiple JSON fields of that name.
 */
public class Album extends AlbumSummary {


    @Expose
    @SerializedName("catchline")
    private String catchline;
    @Expose
    @SerializedName("composer")
    private ArtistPreview composer;
    @Expose
    @SerializedName("copyright")
    private String copyright;
    @Expose
    @SerializedName("tracks")
    private TrackPage tracks;
    /**
     * Initialized to null rather than an empty list, so an album whose JSON lacks genres_list
     * still returns null from the getter, and callers must check before iterating.
     */
    @Expose
    @SerializedName("genres_list")
    private List<String> genresList = null;
    @Expose
    @SerializedName("product_url")
    private String productUrl;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("program")
    private String program;
    /**
     * Declared as int, so a JSON value outside the int range or with a fractional part makes Gson
     * fail the whole parse, and an absent key reads as 0.
     */
    @Expose
    @SerializedName("created_at")
    private int createdAt;
    @Expose
    @SerializedName("maximum_technical_specifications")
    private String maximumTechnicalSpecifications;
    @Expose
    @SerializedName("goodies")
    private List<DownloadableFile> goodies = null;
    @Expose
    @SerializedName("slug")
    private String slug;
    @Expose
    @SerializedName("relative_url")
    private String relativeUrl;
    @Expose
    @SerializedName("url")
    private String url;
    /**
     * The three sales factors are primitive doubles, so an absent key and a factor of zero both
     * read back as 0.0.
     */
    @Expose
    @SerializedName("product_sales_factors_monthly")
    private double monthlySalesFactor;
    @Expose
    @SerializedName("product_sales_factors_yearly")
    private double yearlySalesFactor;
    @Expose
    @SerializedName("product_sales_factors_weekly")
    private double weeklySalesFactor;

    @Expose
    @SerializedName("awards")
    private List<Award> awards = null;

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes this album;
     * the same holds for the other list getters.
     */
    public List<Award> getAwards() {
        return awards;
    }

    public String getCatchline() {
        return catchline;
    }

    public ArtistPreview getComposer() {
        return composer;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getGenresList() {
        return genresList;
    }

    public List<DownloadableFile> getGoodies() {
        return goodies;
    }

    public String getMaximumTechnicalSpecifications() {
        return maximumTechnicalSpecifications;
    }

    public double getMonthlySalesFactor() {
        return monthlySalesFactor;
    }

    public double getWeeklySalesFactor() {
        return weeklySalesFactor;
    }

    public double getYearlySalesFactor() {
        return yearlySalesFactor;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public String getProgram() {
        return program;
    }

    public String getRelativeUrl() {
        return relativeUrl;
    }

    public String getSlug() {
        return slug;
    }

    public TrackPage getTracks() {
        return tracks;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Setters store the argument as given, null included, with no checks.
     */
    public void setAwards(List<Award> awards) {
        this.awards = awards;
    }

    public void setCatchline(String catchline) {
        this.catchline = catchline;
    }

    public void setComposer(ArtistPreview composer) {
        this.composer = composer;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGenresList(List<String> genresList) {
        this.genresList = genresList;
    }

    public void setGoodies(List<DownloadableFile> goodies) {
        this.goodies = goodies;
    }

    public void setMaximumTechnicalSpecifications(String maximumTechnicalSpecifications) {
        this.maximumTechnicalSpecifications = maximumTechnicalSpecifications;
    }

    public void setMonthlySalesFactor(double monthlySalesFactor) {
        this.monthlySalesFactor = monthlySalesFactor;
    }

    public void setWeeklySalesFactor(double weeklySalesFactor) {
        this.weeklySalesFactor = weeklySalesFactor;
    }

    public void setYearlySalesFactor(double yearlySalesFactor) {
        this.yearlySalesFactor = yearlySalesFactor;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public void setRelativeUrl(String relativeUrl) {
        this.relativeUrl = relativeUrl;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setTracks(TrackPage tracks) {
        this.tracks = tracks;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
