/*
 * Gson model of a bio object holding its summary and content strings, both null when the body
 * lacks them, with setters to replace either after parsing.
 */
package app.lastfm;

import com.google.gson.annotations.SerializedName;

public class Bio {

    @SerializedName("summary")
    private String summary;
    @SerializedName("content")
    private String content;

    public String getSummary() {
        return summary;
    }

    public String getContent() {
        return content;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
