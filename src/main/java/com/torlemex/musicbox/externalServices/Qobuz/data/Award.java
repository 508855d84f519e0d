/*
 * Holds one award entry parsed by Gson, with the award_* keys and the publication_* keys side by
 * side in one flat object. Every field is read from its @SerializedName key, and the accessors do
 * nothing beyond get and set.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Award {
    @Expose
    @SerializedName("award_id")
    private String awardId;

    @Expose
    @SerializedName("award_slug")
    private String awardSlug;

    /**
     * Integer rather than int, so a missing or null awarded_at reads as null instead of 0. A whole
     * JSON number fills it, while a value with a fraction or one above 2147483647 makes Gson fail
     * the parse.
     */
    @Expose
    @SerializedName("awarded_at")
    private Integer awardedAt;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("publication_id")
    private String publicationId;

    @Expose
    @SerializedName("publication_name")
    private String publicationName;

    @Expose
    @SerializedName("publication_slug")
    private String publicationSlug;

    @Expose
    @SerializedName("slug")
    private String slug;

    public String getAwardId() {
        return awardId;
    }

    public String getAwardSlug() {
        return awardSlug;
    }

    /**
     * Callers that unbox this to an int get a NullPointerException when the key was absent.
     */
    public Integer getAwardedAt() {
        return awardedAt;
    }

    public String getName() {
        return name;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public String getPublicationSlug() {
        return publicationSlug;
    }

    public String getSlug() {
        return slug;
    }

    public void setAwardId(String awardId) {
        this.awardId = awardId;
    }

    public void setAwardSlug(String awardSlug) {
        this.awardSlug = awardSlug;
    }

    public void setAwardedAt(Integer awardedAt) {
        this.awardedAt = awardedAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public void setPublicationName(String publicationName) {
        this.publicationName = publicationName;
    }

    public void setPublicationSlug(String publicationSlug) {
        this.publicationSlug = publicationSlug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
