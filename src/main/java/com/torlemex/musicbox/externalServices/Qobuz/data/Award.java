package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * One award entry. All fields are reference types, so each getter returns null for a value never
 * set.
 */
public class Award {
    @s0.a_2
    @s0.c_2("award_id")
    private String awardId;

    @s0.a_2
    @s0.c_2("award_slug")
    private String awardSlug;

    /**
     * Typed Integer rather than int, so a missing awardedAt stays null instead of becoming 0.
     * Unbox it only after a null check.
     */
    @s0.a_2
    @s0.c_2("awarded_at")
    private Integer awardedAt;

    @s0.a_2
    @s0.c_2("name")
    private String name;

    /**
     * awardSlug, publicationSlug and slug are separate fields, and so are the id fields. None is
     * derived from another or from the name fields.
     */
    @s0.a_2
    @s0.c_2("publication_id")
    private String publicationId;

    @s0.a_2
    @s0.c_2("publication_name")
    private String publicationName;

    @s0.a_2
    @s0.c_2("publication_slug")
    private String publicationSlug;

    @s0.a_2
    @s0.c_2("slug")
    private String slug;

    public String getAwardId() {
        return awardId;
    }

    public String getAwardSlug() {
        return awardSlug;
    }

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
