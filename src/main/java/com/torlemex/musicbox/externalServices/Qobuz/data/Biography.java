package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * Two independent text fields. summary is not derived from content, and either may be null.
 */
public class Biography {
    @s0.a_2
    @s0.c_2("content")
    private String content;

    @s0.a_2
    @s0.c_2("summary")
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
