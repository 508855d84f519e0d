/*
 * Holds a set of client environment values keyed by the JSON names in each @SerializedName, such
 * as browserName, osName, userAgent and systemUID. Every flag and number uses a wrapper type, so
 * each can be null, which tells an absent key apart from false or 0. Gson fills the fields when
 * parsing. If an instance is written out with Gson's default settings, fields left null are
 * omitted from the output.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BrowserInfo {
    @Expose
    @SerializedName("applicationCache")
    private Boolean applicationCache;

    @Expose
    @SerializedName("browserName")
    private String browserName;

    /**
     * A whole number fills this field. A value such as 99.5 makes Gson reject the parse, since
     * Gson will not drop the fraction.
     */
    @Expose
    @SerializedName("browserVersion")
    private Integer browserVersion;

    @Expose
    @SerializedName("context")
    private String context;

    @Expose
    @SerializedName("cookieEnabled")
    private Boolean cookieEnabled;

    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("localStorage")
    private Boolean localStorage;

    @Expose
    @SerializedName("osName")
    private String osName;

    @Expose
    @SerializedName("platform")
    private String platform;

    /**
     * Untyped, so the Java type follows the JSON: a string stays a String, a number becomes a
     * Double, and an object becomes a Map.
     */
    @Expose
    @SerializedName("qobuzDesktopVersion")
    private Object qobuzDesktopVersion;

    @Expose
    @SerializedName("qobuzPlayerVersion")
    private String qobuzPlayerVersion;

    @Expose
    @SerializedName("remoteAddr")
    private String remoteAddr;

    @Expose
    @SerializedName("systemUID")
    private Object systemUid;

    @Expose
    @SerializedName("touchDevice")
    private Boolean touchDevice;

    @Expose
    @SerializedName("userAgent")
    private String userAgent;

    @Expose
    @SerializedName("webAudio")
    private Boolean webAudio;

    public void setQobuzPlayerVersion(String qobuzPlayerVersion) {
        this.qobuzPlayerVersion = qobuzPlayerVersion;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setSystemUid(Object systemUid) {
        this.systemUid = systemUid;
    }

    public void setTouchDevice(Boolean touchDevice) {
        this.touchDevice = touchDevice;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setWebAudio(Boolean webAudio) {
        this.webAudio = webAudio;
    }

    public Boolean getApplicationCache() {
        return applicationCache;
    }

    public String getBrowserName() {
        return browserName;
    }

    public Integer getBrowserVersion() {
        return browserVersion;
    }

    public String getContext() {
        return context;
    }

    public Boolean getCookieEnabled() {
        return cookieEnabled;
    }

    public String getLanguage() {
        return language;
    }

    public Boolean getLocalStorage() {
        return localStorage;
    }

    public String getOsName() {
        return osName;
    }

    public String getPlatform() {
        return platform;
    }

    public Object getQobuzDesktopVersion() {
        return qobuzDesktopVersion;
    }

    public String getQobuzPlayerVersion() {
        return qobuzPlayerVersion;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public Object getSystemUid() {
        return systemUid;
    }

    public Boolean getTouchDevice() {
        return touchDevice;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns null, not false, when webAudio was absent, so test it with Boolean.TRUE.equals
     * rather than unboxing it.
     */
    public Boolean getWebAudio() {
        return webAudio;
    }

    public void setApplicationCache(Boolean applicationCache) {
        this.applicationCache = applicationCache;
    }

    public void setBrowserName(String browserName) {
        this.browserName = browserName;
    }

    public void setBrowserVersion(Integer browserVersion) {
        this.browserVersion = browserVersion;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setCookieEnabled(Boolean cookieEnabled) {
        this.cookieEnabled = cookieEnabled;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocalStorage(Boolean localStorage) {
        this.localStorage = localStorage;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setQobuzDesktopVersion(Object qobuzDesktopVersion) {
        this.qobuzDesktopVersion = qobuzDesktopVersion;
    }
}
