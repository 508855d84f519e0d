package youtube.model;

/**
 * A browse folder: the path that names it, its label and an optional picture url.
 */
public class NamedImage {

    private String path;
    private String name;
    private String image;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
