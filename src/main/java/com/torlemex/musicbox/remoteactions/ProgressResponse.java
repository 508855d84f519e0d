package com.torlemex.musicbox.remoteactions;

import java.util.ArrayList;

/**
 * RemoteResponse indicating current progress of operations.
 */
public class ProgressResponse extends RemoteResponse {
    private static final long serialVersionUID = 1L;

    private String name;                    // Name of item being copied or imported.
    private int item;                       // Item number being copied.
    /**
     * Taken as given: nothing clamps it to 0–100, so 150 or -1 passes through.
     */
    private int progress;                   // Progress (completion percentage) of the item.
    private boolean singleShot;             // Whether attribute is a single shot UI update.
    private String progLeft = null;         // Left hand side string indicating other progress items, if any.
    private String progRight = null;        // Right hand side string indicating other progress items, if any.
    /**
     * Null until set.
     */
    private ArrayList<String> extras;

    public ProgressResponse(String id) {
        super(id);

        // These repeat the field defaults. name and extras stay null and item stays 0.
        singleShot = false;
        progress = 0;
        progLeft = null;
        progRight = null;
    }
    public ArrayList<String> getExtras() {
        return extras;
    }
    public int getItem() {
        return item;
    }
    public String getName() {
        return name;
    }
    public String getProgLeft() {
        return progLeft;
    }
    public String getProgRight() {
        return progRight;
    }
    public int getProgress() {
        return progress;
    }
    public boolean isSingleShot() {
        return singleShot;
    }

    public void setExtras(ArrayList<String> extras) {
        this.extras = extras;
    }
    public void setItem(int item) {
        this.item = item;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setProgLeft(String progLeft) { this.progLeft = progLeft; }
    public void setProgRight(String progRight) {this.progRight = progRight; }
    public void setProgress(int progress) {
        this.progress = progress;
    }
    public void setSingleShot(boolean singleShot) {
        this.singleShot = singleShot;
    }
}
