package youtube.model;

/**
 * One search hit: the id of the video, channel or playlist found, and its snippet.
 */
public class YouTubeSearchResponse<T> {

    private String etag;
    private ResourceId id;
    private T snippet;

    public String getEtag() {
        return etag;
    }

    public ResourceId getId() {
        return id;
    }

    public T getSnippet() {
        return snippet;
    }
}
