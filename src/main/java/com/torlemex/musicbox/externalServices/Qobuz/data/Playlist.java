package com.torlemex.musicbox.externalServices.Qobuz.data;

import java.util.List;

/**
 * A playlist with its page of tracks. Every numeric field is a primitive int that reads 0 when
 * unset, and both boolean flags read false.
 */
public class Playlist {
    @s0.a_2
    @s0.c_2("created_at")
    private int createdAt;

    @s0.a_2
    @s0.c_2("description")
    private String description;

    @s0.a_2
    @s0.c_2("duration")
    private int duration;

    /**
     * genres, images and images300 start as null, not as empty lists. Check for null before
     * iterating.
     */
    @s0.a_2
    @s0.c_2("genres")
    private List<Genre> genres = null;

    @s0.a_2
    @s0.c_2("id")
    private String id;

    @s0.a_2
    @s0.c_2("images")
    private List<String> images = null;

    @s0.a_2
    @s0.c_2("images300")
    private List<String> images300 = null;

    @s0.a_2
    @s0.c_2("is_collaborative")
    private boolean collaborative;

    /**
     * The field is named isPublic, and its accessors are isPublic() and setPublic(boolean).
     * Renaming the field does not rename them.
     */
    @s0.a_2
    @s0.c_2("is_public")
    private boolean isPublic;

    @s0.a_2
    @s0.c_2("name")
    private String name;

    @s0.a_2
    @s0.c_2("owner")
    private Category owner;

    /**
     * tracks is a page object kept apart from tracksCount. Nothing here keeps the two in step, so
     * either can be set without the other.
     */
    @s0.a_2
    @s0.c_2("tracks")
    private ItemPage tracks;

    @s0.a_2
    @s0.c_2("tracks_count")
    private int tracksCount;

    @s0.a_2
    @s0.c_2("updated_at")
    private int updatedAt;

    @s0.a_2
    @s0.c_2("users_count")
    private int usersCount;

    public void setTracks(ItemPage tracks) {
        this.tracks = tracks;
    }

    public void setTracksCount(int tracksCount) {
        this.tracksCount = tracksCount;
    }

    public void setUpdatedAt(int updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public String getId() {
        return id;
    }

    public List<String> getImages() {
        return images;
    }

    public List<String> getImages300() {
        return images300;
    }

    public boolean isCollaborative() {
        return collaborative;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public String getName() {
        return name;
    }

    public Category getOwner() {
        return owner;
    }

    public ItemPage getTracks() {
        return tracks;
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public int getUpdatedAt() {
        return updatedAt;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setGenres(List<Genre> genres) {
        this.genres = genres;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setImages300(List<String> images300) {
        this.images300 = images300;
    }

    public void setCollaborative(boolean collaborative) {
        this.collaborative = collaborative;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(Category owner) {
        this.owner = owner;
    }
}
