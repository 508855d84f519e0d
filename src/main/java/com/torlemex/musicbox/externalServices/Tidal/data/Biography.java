/*
 * Text record with four String fields, each bound by @SerializedName to the JSON key of the same
 * name.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Biography {

    /**
     * Kept as the raw string; nothing here parses it as a date.
     */
    @Expose
    @SerializedName("lastUpdated")
    private String lastUpdated;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("summary")
    private String summary;
    /**
     * summary and text are separate fields, and nothing here derives one from the other; either
     * may be null on its own.
     */
    @Expose
    @SerializedName("text")
    private String text;

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getSource() {
        return source;
    }

    public String getSummary() {
        return summary;
    }

    public String getText() {
        return text;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setText(String text) {
        this.text = text;
    }

}
