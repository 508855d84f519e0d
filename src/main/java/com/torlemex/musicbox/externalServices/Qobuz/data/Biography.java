/*
 * Holds two text fields, content and summary, read by Gson from JSON keys of the same names;
 * either is null when its key is missing.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Biography {
    @Expose
    @SerializedName("content")
    private String content;

    @Expose
    @SerializedName("summary")
    private String summary;

    public String getContent() {
        return content;
    }

    public String getSummary() {
        return summary;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
