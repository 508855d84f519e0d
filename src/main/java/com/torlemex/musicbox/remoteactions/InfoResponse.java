/*
 * Carries the result of an info request back to the client as a Serializable RemoteResponse. It
 * holds an int infoType and a list of InfoItem entries, plus version strings, history text, an
 * operation code and a user name that setters fill in after construction.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.info.InfoItem;

import java.util.ArrayList;

public class InfoResponse extends RemoteResponse {
    private static final long serialVersionUID = 1L;

    private int infoType;

    private ArrayList<InfoItem> infoDataList;

    private String currentVersion;
    private String latestVersion;
    private String history;

    private int operation;

    private String userName;

    public InfoResponse(int infoType, ArrayList<InfoItem> infoDataList) {
        // Every InfoResponse starts with the fixed id infoResponseId rather than one copied from a
        // request; only setId from RemoteResponse changes it.
        super("infoResponseId");

        this.infoType = infoType;
        this.infoDataList = infoDataList;

        // operation and userName start at 0 and the empty string, so their getters have defined
        // values at once. currentVersion, latestVersion and history stay null until their setters
        // run.
        operation = 0;
        userName = "";
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getHistory() {
        return history;
    }

    public ArrayList<InfoItem> getInfoDataList() {
        return infoDataList;
    }

    public int getInfoType() {
        return infoType;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public int getOperation() {
        return operation;
    }

    public String getUserName() {
        return userName;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    public void setInfoDataList(ArrayList<InfoItem> infoDataList) {
        this.infoDataList = infoDataList;
    }

    public void setInfoType(int infoType) {
        this.infoType = infoType;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
