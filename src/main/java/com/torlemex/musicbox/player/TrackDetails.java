/*
 * A plain mutable holder of the playing track's format figures, filled through setters and carried
 * by TrackDetailsEvent; each long starts at 0 and the codec at null until set.
 */
package com.torlemex.musicbox.player;

/**
 * Duration (seconds), bit depth, sample rate (Hz), bitrate (kbit/s) and codec of the track that
 * plays.
 */
public class TrackDetails {

    private long duration;
    private long bitDepth;
    private long sampleRate;
    private long bitrate;
    private String codec;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(long bitDepth) {
        this.bitDepth = bitDepth;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public String getCodec() {
        return codec;
    }

    /**
     * The codec string is stored as given, with no check of its form.
     */
    public void setCodec(String codec) {
        this.codec = codec;
    }
}
