package youtube.model;

/**
 * The user's rating of a video: like, dislike or none.
 */
public class VideoRating {

    private String videoId;
    private String rating;

    public String getVideoId() {
        return videoId;
    }

    public String getRating() {
        return rating;
    }
}
