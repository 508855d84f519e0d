package youtube.model;

/**
 * What every Data API resource has: its kind, etag and id.
 */
public class BasicResource {

    private String kind;
    private String etag;
    private String id;

    public String getKind() {
        return kind;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
