/*
 * Holds one entry of a channel's activity feed: a Snippet with publish time, channel, title,
 * description, thumbnails and type text, and a ContentDetails whose Upload carries a video id.
 * Nothing in these classes assigns a field, so every getter returns null until the fields are
 * filled from outside, such as by reflective deserialization.
 */
package model;

import youtube.model.BasicResource;
import youtube.model.ResourceId;
import youtube.model.ThumbnailSet;

/**
 * One event of a channel's activity list, such as an upload.
 */
public class ChannelActivity extends BasicResource {

    private Snippet snippet;
    private ContentDetails contentDetails;

    public Snippet getSnippet() {
        return snippet;
    }

    public ContentDetails getContentDetails() {
        return contentDetails;
    }

    public static class Snippet {

        private String publishedAt;
        private String channelId;
        private String channelTitle;
        private String title;
        private String description;
        private ThumbnailSet thumbnails;
        private String type;

        public String getPublishedAt() {
            return publishedAt;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getChannelTitle() {
            return channelTitle;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public ThumbnailSet getThumbnails() {
            return thumbnails;
        }

        public String getType() {
            return type;
        }
    }

    public static class ContentDetails {

        private Upload upload;

        /**
         * Reaching the video id takes getContentDetails().getUpload().getVideoId(), and any step
         * in that chain can return null.
         */
        public Upload getUpload() {
            return upload;
        }
    }

    public static class Upload {

        private String videoId;

        public String getVideoId() {
            return videoId;
        }
    }
}
