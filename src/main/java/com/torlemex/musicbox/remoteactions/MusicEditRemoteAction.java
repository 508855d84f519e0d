/*
 * Describes one music edit request as a Serializable RemoteAction: GET or SAVE, the track, a
 * millisecond range, a cache directory and temp file number, replacement tag strings, and audio
 * format values. The constructor sets only the id and Op; everything else keeps its default until
 * a setter runs.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.mediaEdit.MusicEditFragment;

/**
 * RemoteAction class specific to music edit actions.
 */
public class MusicEditRemoteAction extends RemoteAction {
    private static final long serialVersionUID = 1L;

    // Types of operations.
    public enum Op {GET, SAVE}

    private Op op;                                  // Request operation.
    private String trackId = null;					// Track to edit
    /**
     * Defaults to trimming the current item, EDIT_TYPE_CURRENT of MusicEditFragment.
     */
    private int editType = MusicEditFragment.EDIT_TYPE_CURRENT;
    /**
     * startMs and endMs both start at 0, so an action sent without setting them describes an empty
     * range from 0 to 0 milliseconds.
     */
    private int startMs = 0;
    private int endMs = 0;
    private String cacheDir = null;					// Cache directory for temp files.
    /**
     * trackNo, trackTitle, discNo, artist and genre have no initializer, so they are null until
     * set. Track and disc numbers are kept as text, not parsed numbers.
     */
    private String trackNo;
    private String trackTitle;
    private String discNo;
    private String artist;
    private String genre;
    private String origPath = null;					// Path to original audio file.
    /**
     * Starts at -1 until setLastFileNo is called, the same default that lastFileNo has in
     * MusicEditResponse.
     */
    private int lastFileNo = -1;				    // Last file no of temp audio file.
    /**
     * frameRate, bitsPerSample and numChannels default to 0 and demo to false. MusicEditResponse
     * has fields with the same names and defaults.
     */
    private int frameRate = 0;
    private boolean demo = false;
    private int bitsPerSample = 0;
    private int numChannels = 0;

    /**
     * The name is always musicEdit. The id comes from the caller so the matching MusicEditResponse
     * can carry the same id.
     */
    public MusicEditRemoteAction(String id, Op op) {
        super(id, "musicEdit");

        this.op = op;
    }

    public String getArtist() {
        return artist;
    }
    public int getBitsPerSample() {
        return bitsPerSample;
    }
    public String getCacheDir() {
        return cacheDir;
    }
    public String getDiscNo() {
        return discNo;
    }
    public int getEditType() {
        return editType;
    }
    public int getEndMs() {
        return endMs;
    }
    public int getFrameRate() {
        return frameRate;
    }
    public String getGenre() {
        return genre;
    }
    public int getLastFileNo() {
        return lastFileNo;
    }
    public int getNumChannels() {
        return numChannels;
    }
    public Op getOp() { return op; }
    public String getOrigPath() {
        return origPath;
    }
    public int getStartMs() {
        return startMs;
    }
    public String getTrackId() {
        return trackId;
    }
    public String getTrackNo() {
        return trackNo;
    }
    public String getTrackTitle() {
        return trackTitle;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }
    public void setDemo(boolean demo) {
        this.demo = demo;
    }
    public void setDiscNo(String discNo) {
        this.discNo = discNo;
    }
    public void setEditType(int editType) {
        this.editType = editType;
    }
    public void setEndMs(int endMs) {
        this.endMs = endMs;
    }
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }
    public void setGenre(String genre) {
        this.genre = genre;
    }
    public void setLastFileNo(int lastFileNo) {
        this.lastFileNo = lastFileNo;
    }
    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }
    public void setOrigPath(String origPath) {
        this.origPath = origPath;
    }
    public void setStartMs(int startMs) {
        this.startMs = startMs;
    }
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }
    public void setTrackNo(String trackNo) {
        this.trackNo = trackNo;
    }
    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }
}
