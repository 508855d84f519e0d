package com.torlemex.musicbox.externalServices.Tidal.data;

import java.util.List;

/**
 * Every field may be null; trackId is an Integer, so guard it before unboxing.
 */
public class StreamInfo {

    @s0.a_2
    @s0.c_2("assetPresentation")
    private String assetPresentation;
    @s0.a_2
    @s0.c_2("audioQuality")
    private String audioQuality;
    @s0.a_2
    @s0.c_2("codec")
    private String codec;
    @s0.a_2
    @s0.c_2("securityToken")
    private String securityToken;
    @s0.a_2
    @s0.c_2("securityType")
    private String securityType;
    @s0.a_2
    @s0.c_2("trackId")
    private Integer trackId;
    /**
     * May be null or empty, and getUrls returns the stored list itself. Check both conditions
     * before reading the first entry.
     */
    @s0.a_2
    @s0.c_2("urls")
    private List<String> urls;

    public String getAssetPresentation() {
        return assetPresentation;
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public String getCodec() {
        return codec;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getSecurityType() {
        return securityType;
    }

    public Integer getTrackId() {
        return trackId;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setAssetPresentation(String assetPresentation) {
        this.assetPresentation = assetPresentation;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public void setTrackId(Integer trackId) {
        this.trackId = trackId;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

}
