/*
 * Holds one article entry as Gson parses it from JSON: text fields such as title, author,
 * abstract, category and source, links to images and the page, and a publication time as an int.
 * Fields are filled from the keys in @SerializedName; missing keys leave strings null and
 * publishedAt 0.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Article {

    @Expose
    @SerializedName("abstract")
    private String _abstract;
    @Expose
    @SerializedName("author")
    private String author;
    @Expose
    @SerializedName("category")
    private String category;
    /**
     * Declared as a String, so Gson takes either a JSON string or a JSON number here and keeps a
     * number in its text form.
     */
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("image")
    private String image;
    /**
     * The only non-string field: it must be a whole number in int range, or Gson fails the parse;
     * an absent key reads as 0.
     */
    @Expose
    @SerializedName("published_at")
    private int publishedAt;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("source_image")
    private String sourceImage;
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("url")
    private String url;

    public String getAbstractText() {
        return _abstract;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getPublishedAt() {
        return publishedAt;
    }

    public String getSource() {
        return source;
    }

    public String getSourceImage() {
        return sourceImage;
    }

    public String getThumbnail() {
        return thumbnail;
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

    public void setAbstractText(String _abstract) {
        this._abstract = _abstract;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPublishedAt(int publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceImage(String sourceImage) {
        this.sourceImage = sourceImage;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
