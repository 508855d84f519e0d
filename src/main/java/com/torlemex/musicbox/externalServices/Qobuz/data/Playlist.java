/*
 * Holds one playlist as Gson reads it. It carries plain values such as name, description and
 * counts, lists of genres and image strings, an owner parsed as Category, and a nested page of
 * tracks parsed as ItemPage. Gson fills each field from its @SerializedName key, and the getters
 * and setters copy values in and out with no checks. Nothing here keeps tracksCount in step with
 * the items held in tracks.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Playlist {
    /**
     * Primitive int, so an absent created_at reads as 0. A value above 2147483647 makes Gson fail
     * the whole parse rather than wrap around.
     */
    @Expose
    @SerializedName("created_at")
    private int createdAt;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("duration")
    private int duration;

    /**
     * The three list fields stay null when their keys are missing or JSON null, so check them
     * before looping.
     */
    @Expose
    @SerializedName("genres")
    private List<GenreRef> genres = null;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("images")
    private List<String> images = null;

    @Expose
    @SerializedName("images300")
    private List<String> images300 = null;

    @Expose
    @SerializedName("is_collaborative")
    private boolean collaborative;

    /**
     * The field is named isPublic while the accessors are isPublic() and setPublic. Gson ignores
     * all those names and uses is_public for both reading and writing.
     */
    @Expose
    @SerializedName("is_public")
    private boolean isPublic;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("owner")
    private Category owner;

    /**
     * Filled by ItemPage's own mapping, so its shape is whatever that class declares; it is null
     * when the playlist JSON has no tracks key.
     */
    @Expose
    @SerializedName("tracks")
    private ItemPage tracks;

    @Expose
    @SerializedName("tracks_count")
    private int tracksCount;

    @Expose
    @SerializedName("updated_at")
    private int updatedAt;

    @Expose
    @SerializedName("users_count")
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

    public List<GenreRef> getGenres() {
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

    public void setGenres(List<GenreRef> genres) {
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
