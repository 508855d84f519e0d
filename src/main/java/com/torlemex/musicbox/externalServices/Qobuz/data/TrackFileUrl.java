/*
 * Gson model of the answer for a track's file: the URL to fetch, plus the format, length and audio
 * properties reported with it.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackFileUrl {

    /**
     * Null when the answer carries no url key.
     */
    @Expose
    @SerializedName("url")
    private String url;
    /**
     * Numeric fields stay 0 when their key is missing, so a 0 here cannot be told apart from an
     * absent value.
     */
    @Expose
    @SerializedName("format_id")
    private int formatId;
    @Expose
    @SerializedName("duration")
    private int duration;
    @Expose
    @SerializedName("mime_type")
    private String mimeType;
    /**
     * In kHz.
     */
    @Expose
    @SerializedName("sampling_rate")
    private double samplingRate;
    @Expose
    @SerializedName("bit_depth")
    private int bitDepth;
    @Expose
    @SerializedName("bitrate")
    private int bitrate;

    public String getUrl() {
        return url;
    }

    public int getFormatId() {
        return formatId;
    }

    public int getDuration() {
        return duration;
    }

    public String getMimeType() {
        return mimeType;
    }

    public double getSamplingRate() {
        return samplingRate;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getBitrate() {
        return bitrate;
    }
}
