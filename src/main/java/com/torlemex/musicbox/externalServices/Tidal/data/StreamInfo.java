/*
 * Stream description decoded from JSON: a track id, quality and codec strings, security fields and
 * a list of URL strings. Nothing here selects, fetches or validates a URL; the fields only carry
 * what the payload sent.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StreamInfo {

    @Expose
    @SerializedName("assetPresentation")
    private String assetPresentation;
    @Expose
    @SerializedName("audioQuality")
    private String audioQuality;
    @Expose
    @SerializedName("codec")
    private String codec;
    /**
     * securityToken and securityType travel as opaque strings; this class neither reads nor checks
     * them.
     */
    @Expose
    @SerializedName("securityToken")
    private String securityToken;
    @Expose
    @SerializedName("securityType")
    private String securityType;
    /**
     * Integer wrapper, so a missing trackId is null; it is not tied to any Track object here.
     */
    @Expose
    @SerializedName("trackId")
    private Integer trackId;
    /**
     * Gson decodes the JSON array into a List of strings; a missing key leaves null, not an empty
     * list, and the getter returns this same list.
     */
    @Expose
    @SerializedName("urls")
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
