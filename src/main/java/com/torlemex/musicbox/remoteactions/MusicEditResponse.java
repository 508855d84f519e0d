/*
 * Answers a MusicEditRemoteAction by repeating the request's Op. It carries an error flag and
 * message, the cache directory and original path, the span of temp file numbers, filenames for
 * saved files, the neighbouring tracks' numbers, titles and boundaries, two millisecond ranges,
 * and audio format values. Every field except op is filled through setters after construction, and
 * many share names and defaults with the request.
 */
package com.torlemex.musicbox.remoteactions;

import java.util.ArrayList;

/**
 * RemoteResponse class specific to responding to music edit requests.
 */
public class MusicEditResponse extends RemoteResponse {
    private static final long serialVersionUID = 1L;

    private MusicEditRemoteAction.Op op;		    // Type of request.
    private boolean error = false;					// Whether request encountered error.
    /**
     * Unlike the message in MetadataResponse, this starts as null, so getMessage needs a null
     * check when no message was set.
     */
    private String message = null;					// Error message.

    private String cacheDir = null;                 // Cache directory for temp audio files.
    private String origPath = null;					// Path to track audio file.
    private int firstFileNo = -1;				    // First file no of temp audio file.
    private int lastFileNo = -1;				    // Last file no of temp audio file.
    /**
     * Has no initializer, so getFilenameList returns null unless setFilenameList was called. The
     * list is kept as passed, not copied.
     */
    private ArrayList<String> filenameList;         // List of filenames for trimmed saved files
    private String prevTrackNo;
    private String prevTrackTitle;
    private String nextTrackNo;
    private String nextTrackTitle;
    /**
     * recStartMs and recEndMs default to 0 and are separate from startMs and endMs, so one
     * response can carry two millisecond ranges at once.
     */
    private int recStartMs = 0;
    private int recEndMs = 0;
    private int startMs = 0;
    private int endMs = 0;
    /**
     * prevTrackEndMs and nextTrackStartMs start at -1 rather than 0, so an unset boundary differs
     * from a real one at 0 milliseconds. Check for -1 before using either value.
     */
    private int prevTrackEndMs = -1;
    private int nextTrackStartMs = -1;
    /**
     * frameRate, bitsPerSample, numChannels and demo mirror the same-named fields of
     * MusicEditRemoteAction, with defaults of 0 and false.
     */
    private int frameRate = 0;
    private boolean demo = false;
    private int bitsPerSample = 0;
    private int numChannels = 0;


    /**
     * The id comes from the caller so it can match the answered action's id. op is fixed here and
     * has no setter.
     */
    public MusicEditResponse(String id, MusicEditRemoteAction.Op op) {
        super(id);

        this.op = op;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }
    public String getCacheDir() {
        return cacheDir;
    }
    public int getEndMs() {
        return endMs;
    }
    public ArrayList<String> getFilenameList() {
        return filenameList;
    }
    public int getFirstFileNo() {
        return firstFileNo;
    }
    public int getFrameRate() {
        return frameRate;
    }
    public int getLastFileNo() {
        return lastFileNo;
    }
    public String getMessage() {
        return message;
    }
    public String getNextTrackNo() {
        return nextTrackNo;
    }
    public int getNextTrackStartMs() {
        return nextTrackStartMs;
    }
    public String getNextTrackTitle() {
        return nextTrackTitle;
    }
    public int getNumChannels() {
        return numChannels;
    }
    public MusicEditRemoteAction.Op getOp() {
        return op;
    }
    public String getOrigPath() {
        return origPath;
    }
    public String getPrevTrackNo() {
        return prevTrackNo;
    }
    public int getPrevTrackEndMs() {
        return prevTrackEndMs;
    }
    public String getPrevTrackTitle() {
        return prevTrackTitle;
    }
    public int getRecEndMs() {
        return recEndMs;
    }
    public int getRecStartMs() {
        return recStartMs;
    }
    public int getStartMs() {
        return startMs;
    }
    public boolean isDemo() { return demo; }
    public boolean isError() {
        return error;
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
    public void setEndMs(int endMs) {
        this.endMs = endMs;
    }
    public void setError(boolean error) {
        this.error = error;
    }
    public void setFilenameList(ArrayList<String> filenameList) {
        this.filenameList = filenameList;
    }
    public void setFirstFileNo(int firstFileNo) {
        this.firstFileNo = firstFileNo;
    }
     public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }
    public void setLastFileNo(int lastFileNo) {
        this.lastFileNo = lastFileNo;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setNextTrackNo(String nextTrackNo) {
        this.nextTrackNo = nextTrackNo;
    }
    public void setNextTrackStartMs(int nextTrackStartMs) {
        this.nextTrackStartMs = nextTrackStartMs;
    }
    public void setNextTrackTitle(String nextTrackTitle) {
        this.nextTrackTitle = nextTrackTitle;
    }
    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }
    public void setOrigPath(String origPath) {
        this.origPath = origPath;
    }
    public void setPrevTrackEndMs(int prevTrackEndMs) {
        this.prevTrackEndMs = prevTrackEndMs;
    }
    public void setPrevTrackNo(String prevTrackNo) {
        this.prevTrackNo = prevTrackNo;
    }
    public void setPrevTrackTitle(String prevTrackTitle) {
        this.prevTrackTitle = prevTrackTitle;
    }
    public void setRecEndMs(int recEndMs) {
        this.recEndMs = recEndMs;
    }
    public void setRecStartMs(int recStartMs) {
        this.recStartMs = recStartMs;
    }
    public void setStartMs(int startMs) {
        this.startMs = startMs;
    }
}
