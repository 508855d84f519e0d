/*
 * Holds the mutable state of one export job: output path, name and extension, tag text, media
 * type, the notification builder, a cancel flag, a progress value, an optional remote action and
 * the job's own query results. The constructor sets only the name and notification builder; every
 * other field stays null, false or zero until its setter is called. The context argument is not
 * stored.
 */
package com.torlemex.musicbox.exportAs;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction;

import java.util.ArrayList;

public class ExportOptions {
    /**
     * Job state codes in order idle, running, done and failed, as plain ints.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_FAILED = 3;

    private String name;

    private String outputPath;
    private String outputName;
    private String extension;
    private String artist;
    private String title;

    private MediaItem.MediaItemType mediaType;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Starts false; only setCancelled changes it.
     */
    private boolean cancelled;
    private ExportMediaRemoteAction remoteAction;
    /**
     * Defaults to zero; no range is enforced here.
     */
    private int progress;
    /**
     * This job's query results, so exports whose queries page at the same time keep their tracks
     * apart.
     */
    private final ArrayList<MediaItem> queryResults = new ArrayList<>();

    /**
     * Clears the cancel flag and remote action explicitly, and takes the display name and the
     * builder used for this job's notification.
     */
    public ExportOptions(Context context, String name, NotificationCompat.Builder notificationBuilder) {
        this.cancelled = false;
        this.remoteAction = null;
        this.name = name;
        this.notificationBuilder = notificationBuilder;

    }

    public String getOutputPath() {
        return outputPath;
    }
    public String getOutputName() {
        return outputName;
    }
    public String getExtension() {
        return extension;
    }
    public String getArtist() {
        return artist;
    }
    public String getName() {
        return name;
    }
    public MediaItem.MediaItemType getMediaType() {return  mediaType; }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }
    public boolean isCancelled() {
        return cancelled;
    }
    public ExportMediaRemoteAction getRemoteAction() {
        return remoteAction;
    }
    public String getTitle() {
        return title;
    }
    public int getProgress() { return progress; }
    /**
     * Returns the live list rather than a copy, so callers add and clear tracks in this job's own
     * list.
     */
    public ArrayList<MediaItem> getQueryResults() { return queryResults; }

    public void setOutputPath(String p) {
        outputPath = p;
    }
    public void setOutputName(String n) { outputName = n; }
    public void setExtension(String n) { extension = n; }
    public void setArtist(String n) {
        artist = n;
    }
    public void setName(String n) {
        name = n;
    }
    public void setMediaType(MediaItem.MediaItemType t) { mediaType = t; }
    public void setCancelled(boolean c) { cancelled = c; }
    public void setRemoteAction(ExportMediaRemoteAction remoteAction) {
        this.remoteAction = remoteAction;
    }
    public void setTitle(String t) {this.title = t; }
    public void setProgress(int v) { progress = v; }
}
