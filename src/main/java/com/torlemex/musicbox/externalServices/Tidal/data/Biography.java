package com.torlemex.musicbox.externalServices.Tidal.data;

/**
 * Every field is a nullable string. lastUpdated is not parsed, so any date handling or ordering
 * falls to the caller.
 */
public class Biography {

    @s0.a_2
    @s0.c_2("lastUpdated")
    private String lastUpdated;
    @s0.a_2
    @s0.c_2("source")
    private String source;
    @s0.a_2
    @s0.c_2("summary")
    private String summary;
    @s0.a_2
    @s0.c_2("text")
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
