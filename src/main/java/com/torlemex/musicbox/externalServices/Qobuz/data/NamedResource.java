package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * A browse category: the path that names it, its label and an optional image url.
 */
public class NamedResource {

    private String path;
    private String name;
    private String image;

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
